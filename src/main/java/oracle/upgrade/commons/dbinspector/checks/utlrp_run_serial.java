/*
 * Warns that the recompilation of invalid objects after the upgrade (utlrp, which the job runs
 * unless run_utlrp is off) will run serially and take longer: the parallel recompilation works
 * through scheduler jobs, and JOB_QUEUE_PROCESSES is 0. checkCode returns a PL/SQL block that
 * reads the parameter from V$PARAMETER and prints SUCCESS unless it is 0; then it prints the value.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "12/16/25")
public class utlrp_run_serial extends Check {

    public utlrp_run_serial(ChecksEngine engine) {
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
        String checkCode = engine.assemble(
                "DECLARE",
                "  jqp_value VARCHAR2(30);",
                "BEGIN",
                "  SELECT value INTO jqp_value FROM sys.v$parameter WHERE name = 'job_queue_processes';",
                "  IF (NVL(jqp_value, '1') <> '0') THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(jqp_value);",
                "  END IF;",
                "EXCEPTION",
                "  WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
