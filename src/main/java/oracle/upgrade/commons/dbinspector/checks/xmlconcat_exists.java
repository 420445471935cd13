/*
 * Warns about objects named XMLCONCAT outside SYS (a user function or a synonym, public ones
 * included): the name is that of the SQL function XMLCONCAT, and such an object can be resolved
 * in its place, also by the upgrade scripts. checkCode returns a PL/SQL block that
 * lists them from DBA_OBJECTS and prints SUCCESS when there is none, otherwise
 * 'OWNER.XMLCONCAT (TYPE)' entries joined by ', '.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "12/16/25")
public class xmlconcat_exists extends Check {

    public xmlconcat_exists(ChecksEngine engine) {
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
                "  obj_list VARCHAR2(4000) := NULL;",
                "BEGIN",
                "  FOR o IN (SELECT owner, object_type FROM sys.dba_objects",
                "             WHERE object_name = 'XMLCONCAT' AND owner <> 'SYS'",
                "             ORDER BY owner, object_type) LOOP",
                "    IF (NVL(LENGTH(obj_list), 0) < 3800) THEN",
                "      IF (obj_list IS NOT NULL) THEN",
                "        obj_list := obj_list || ', ';",
                "      END IF;",
                "      obj_list := obj_list || o.owner || '.XMLCONCAT (' || o.object_type || ')';",
                "    END IF;",
                "  END LOOP;",
                "  IF (obj_list IS NULL) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(obj_list);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
