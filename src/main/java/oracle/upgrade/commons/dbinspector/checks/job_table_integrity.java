/*
 * Reports DBMS_JOB jobs whose log, privilege or schema user no longer exists. Upgrades to 19 and
 * later turn every DBMS_JOB job into a scheduler job owned by those users, and a job whose user is
 * gone can't be converted. checkCode returns a PL/SQL block over DBA_JOBS that prints SUCCESS when
 * every job's users exist and otherwise the count and the job numbers. There is no fixup: whether
 * to remove or re-create such a job is the owner's decision.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = false, lastModified = "12/16/26")
public class job_table_integrity extends Check {

    public job_table_integrity(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        // Only sources that still keep DBMS_JOB jobs in their own table, going to a target that
        // converts them.
        minIncVersion = "NONE";
        maxExcVersion = "19";
        introducedInRelease = "19";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // A failure prints 'count#job numbers', e.g. '2#41 87'.
        String checkCode = engine.assemble(
                "DECLARE",
                "  job_count NUMBER := 0;",
                "  job_list  VARCHAR2(4000);",
                "BEGIN",
                "  FOR j IN (SELECT job FROM sys.dba_jobs d",
                "             WHERE NOT EXISTS (SELECT 1 FROM sys.dba_users u WHERE u.username = d.log_user)",
                "                OR NOT EXISTS (SELECT 1 FROM sys.dba_users u WHERE u.username = d.priv_user)",
                "                OR NOT EXISTS (SELECT 1 FROM sys.dba_users u WHERE u.username = d.schema_user)",
                "             ORDER BY job) LOOP",
                "    job_count := job_count + 1;",
                "    IF NVL(LENGTH(job_list), 0) < 3900 THEN",
                "      job_list := LTRIM(job_list||' '||j.job);",
                "    END IF;",
                "  END LOOP;",
                "  IF job_count = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(job_count||'#'||job_list);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
