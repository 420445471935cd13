/*
 * Warns when no fast recovery area is configured, that is when db_recovery_file_dest is empty or
 * db_recovery_file_dest_size is zero. The guaranteed restore point taken before the upgrade, which
 * makes a restore possible, lives in that area. checkCode returns a PL/SQL block over V$PARAMETER
 * that prints SUCCESS when both are set and otherwise the two current values. There is no fixup:
 * the location and size are the DBA's choice.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = false, lastModified = "12/16/26")
public class flash_recovery_area_setup extends Check {

    public flash_recovery_area_setup(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // A failure prints 'destination#size in bytes'; an unset destination prints as empty.
        String checkCode = engine.assemble(
                "DECLARE",
                "  fra_dest VARCHAR2(4000);",
                "  fra_size NUMBER := 0;",
                "BEGIN",
                "  SELECT value INTO fra_dest FROM v$parameter WHERE name = 'db_recovery_file_dest';",
                "  SELECT NVL(TO_NUMBER(value), 0) INTO fra_size FROM v$parameter",
                "   WHERE name = 'db_recovery_file_dest_size';",
                "  IF fra_dest IS NOT NULL AND fra_size > 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(fra_dest||'#'||fra_size);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
