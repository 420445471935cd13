/*
 * Warns when a sequence owned by SYS or SYSTEM that does not cycle has used more than 90 percent of
 * its range (last number within the last tenth before its limit). The dictionary keeps drawing
 * numbers from these sequences during and after the upgrade, and one that runs out fails with
 * ORA-08004.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev4", fixable = false, lastModified = "03/12/19")
public class cycle_number extends Check {

    public cycle_number(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Prints the 'OWNER.SEQUENCE' names joined by commas, or SUCCESS. Ascending sequences are
     * measured against MAX_VALUE, descending ones against MIN_VALUE.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  seqs VARCHAR2(4000);",
                "BEGIN",
                "  FOR s IN (SELECT sequence_owner || '.' || sequence_name seq",
                "              FROM sys.dba_sequences",
                "             WHERE sequence_owner IN ('SYS', 'SYSTEM')",
                "               AND cycle_flag = 'N'",
                "               AND ((increment_by > 0 AND last_number > max_value - (max_value - min_value) / 10)",
                "                 OR (increment_by < 0 AND last_number < min_value + (max_value - min_value) / 10))",
                "             ORDER BY 1) LOOP",
                "    IF seqs IS NOT NULL THEN",
                "      seqs := seqs || ', ';",
                "    END IF;",
                "    seqs := SUBSTR(seqs || s.seq, 1, 3900);",
                "  END LOOP;",
                "  IF seqs IS NULL THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(seqs);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
