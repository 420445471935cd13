/*
 * Warns when the XML DB resource type XDB.XDB$RESOURCE_T, the type of the XDB$RESOURCE table that
 * holds the XML DB repository, is not VALID: the XML DB upgrade alters this type and fails on an
 * invalid one. checkCode returns a PL/SQL block that reads the status of the type from DBA_OBJECTS
 * and prints SUCCESS when it is VALID or XML DB is not installed (no such type), otherwise the
 * status, e.g. 'INVALID'.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "12/16/25")
public class xdb_resource_type extends Check {

    public xdb_resource_type(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  type_status VARCHAR2(30);",
                "BEGIN",
                "  SELECT status INTO type_status FROM sys.dba_objects",
                "   WHERE owner = 'XDB' AND object_name = 'XDB$RESOURCE_T' AND object_type = 'TYPE';",
                "  IF (type_status = 'VALID') THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(type_status);",
                "  END IF;",
                "EXCEPTION",
                "  WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
