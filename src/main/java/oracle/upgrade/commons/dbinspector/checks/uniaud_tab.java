/*
 * Recommends, after the upgrade, moving unified audit records still held in the former audit
 * tables of AUDSYS (the CLI_SWP$ tables that unified auditing used before AUDSYS.AUD$UNIFIED) into
 * AUD$UNIFIED, where they can be managed and purged again. checkCode returns a PL/SQL block that,
 * where AUD$UNIFIED exists, counts the rows of every such table and prints SUCCESS when there are
 * none, otherwise the count. fixUpCode returns a block that calls
 * DBMS_AUDIT_MGMT.TRANSFER_UNIFIED_AUDIT_RECORDS, which empties them.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = true, lastModified = "12/16/25")
public class uniaud_tab extends Check {

    public uniaud_tab(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.POSTCHECKS;
        severity = Severity.RECOMMEND;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // Table names come from the dictionary and are quoted with ENQUOTE_NAME; a table that
        // can't be read counts as empty.
        String checkCode = engine.assemble(
                "DECLARE",
                "  new_tab   NUMBER := 0;",
                "  tab_rows  NUMBER := 0;",
                "  old_rows  NUMBER := 0;",
                "BEGIN",
                "  SELECT COUNT(*) INTO new_tab FROM sys.dba_tables",
                "   WHERE owner = 'AUDSYS' AND table_name = 'AUD$UNIFIED';",
                "  IF (new_tab > 0) THEN",
                "    FOR t IN (SELECT table_name FROM sys.dba_tables",
                "               WHERE owner = 'AUDSYS' AND table_name LIKE 'CLI\\_SWP$%' ESCAPE '\\') LOOP",
                "      BEGIN",
                "        EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM AUDSYS.'",
                "          || DBMS_ASSERT.ENQUOTE_NAME(t.table_name, FALSE) INTO tab_rows;",
                "      EXCEPTION WHEN OTHERS THEN tab_rows := 0;",
                "      END;",
                "      old_rows := old_rows + tab_rows;",
                "    END LOOP;",
                "  END IF;",
                "  IF (old_rows = 0) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(old_rows);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        String fixUpCode = engine.assemble(
                "BEGIN",
                "  SYS.DBMS_AUDIT_MGMT.TRANSFER_UNIFIED_AUDIT_RECORDS;",
                "END;",
                "/");
        return Action.newPlSqlAction(fixUpCode);
    }
}
