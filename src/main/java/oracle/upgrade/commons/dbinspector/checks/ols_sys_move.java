/*
 * Warns when Label Security is installed and the audit table still lives in the SYSTEM schema, as
 * Label Security set it up in releases before 12.1. The table has to be moved back to SYS before
 * the upgrade. checkCode returns a PL/SQL block that prints SUCCESS when OLS is not loaded or
 * SYSTEM.AUD$ does not exist, and otherwise the number of audit rows to move. fixUpCode runs
 * olspreupgrade.sql, which moves the table; FixupParser keeps this fixup to the pre-upgrade stage.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.File;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = true, lastModified = "12/16/26")
public class ols_sys_move extends Check {

    public ols_sys_move(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "12.1";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // A failure prints 'rows#'; the row count hints at how long the move takes.
        String checkCode = engine.assemble(
                "DECLARE",
                "  tbl_count NUMBER := 0;",
                "  row_count NUMBER := 0;",
                "BEGIN",
                "  IF sys.dbms_registry.is_loaded('OLS') IS NOT NULL THEN",
                "    SELECT COUNT(*) INTO tbl_count FROM sys.dba_tables",
                "     WHERE owner = 'SYSTEM' AND table_name = 'AUD$';",
                "  END IF;",
                "  IF tbl_count = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM system.aud$' INTO row_count;",
                "    DBMS_OUTPUT.PUT_LINE(row_count||'#');",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // The script ships with the target release; building its path has no side effect, so the
        // same Action serves the log (run false) and the fixup.
        String olspreupgrade = "@@" + uc.getTargetHome() + File.separator + "rdbms" + File.separator + "admin"
                + File.separator + "olspreupgrade.sql";
        return Action.newPlSqlAction(olspreupgrade);
    }
}
