/*
 * Recommends gathering dictionary statistics when DBMS_STATS.GATHER_DICTIONARY_STATS has not
 * completed within the last 30 days (per DBA_OPTSTAT_OPERATIONS). Current dictionary statistics
 * shorten the upgrade. The fixup gathers them, which records the operation the check looks for.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev2", fixable = true, lastModified = "03/12/19")
public class dictionary_stats extends Check {

    public dictionary_stats(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.RECOMMEND;
    }

    /**
     * Prints the date of the last completed gathering (or NONE) when it is older than 30 days.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  last_gather DATE;",
                "BEGIN",
                "  SELECT MAX(CAST(end_time AS DATE)) INTO last_gather",
                "    FROM sys.dba_optstat_operations",
                "   WHERE operation = 'gather_dictionary_stats' AND end_time IS NOT NULL;",
                "  IF last_gather IS NOT NULL AND last_gather >= SYSDATE - 30 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(NVL(TO_CHAR(last_gather, 'YYYY-MM-DD'), 'NONE'));",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        String fixUpCode = engine.assemble(
                "BEGIN",
                "  SYS.DBMS_STATS.GATHER_DICTIONARY_STATS;",
                "END;",
                "/");
        return Action.newPlSqlAction(fixUpCode);
    }
}
