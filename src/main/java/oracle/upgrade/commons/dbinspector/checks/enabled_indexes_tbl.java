/*
 * Warns when the table SYS.ENABLED$INDEXES is present. The upgrade creates that table to note the
 * function-based indexes it disables and drops it when it ends, so a table left from an earlier,
 * interrupted run gets in the way of a new one. checkCode returns a PL/SQL block that prints
 * SUCCESS when the table is absent; fixUpCode drops it.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = true, lastModified = "12/16/26")
public class enabled_indexes_tbl extends Check {

    public enabled_indexes_tbl(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // A leftover table prints its row count, the number of indexes an earlier run noted.
        String checkCode = engine.assemble(
                "DECLARE",
                "  tbl_count NUMBER := 0;",
                "  row_count NUMBER := 0;",
                "BEGIN",
                "  SELECT COUNT(*) INTO tbl_count FROM sys.dba_tables",
                "   WHERE owner = 'SYS' AND table_name = 'ENABLED$INDEXES';",
                "  IF tbl_count = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM sys.enabled$indexes' INTO row_count;",
                "    DBMS_OUTPUT.PUT_LINE(row_count||'#');",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // A table already gone (ORA-00942) counts as fixed.
        String fixUpCode = engine.assemble(
                "BEGIN",
                "  EXECUTE IMMEDIATE 'DROP TABLE sys.enabled$indexes';",
                "EXCEPTION",
                "  WHEN OTHERS THEN",
                "    IF SQLCODE != -942 THEN RAISE; END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(fixUpCode);
    }
}
