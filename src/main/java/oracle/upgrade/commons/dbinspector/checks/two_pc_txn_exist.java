/*
 * Reports in-doubt distributed transactions. checkCode returns a PL/SQL block that counts the rows
 * of DBA_2PC_PENDING and prints SUCCESS when there are none, otherwise the count and the local
 * transaction ids (up to 4000 characters), e.g. '2#1.21.17, 1.22.3'. There is no fixup: each
 * transaction must be committed, rolled back or purged by the user.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "12/16/25")
public class two_pc_txn_exist extends Check {

    public two_pc_txn_exist(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The list stops growing once it would pass 4000 characters; the count stays exact.
        String checkCode = engine.assemble(
                "DECLARE",
                "  txn_count NUMBER := 0;",
                "  txn_list  VARCHAR2(4000) := '';",
                "BEGIN",
                "  FOR t IN (SELECT local_tran_id FROM sys.dba_2pc_pending ORDER BY local_tran_id) LOOP",
                "    txn_count := txn_count + 1;",
                "    IF (NVL(LENGTH(txn_list), 0) + LENGTH(t.local_tran_id) + 2 <= 4000) THEN",
                "      IF (txn_count > 1) THEN",
                "        txn_list := txn_list || ', ';",
                "      END IF;",
                "      txn_list := txn_list || t.local_tran_id;",
                "    END IF;",
                "  END LOOP;",
                "  IF (txn_count = 0) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(txn_count || '#' || txn_list);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
