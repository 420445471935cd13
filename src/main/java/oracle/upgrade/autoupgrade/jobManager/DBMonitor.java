/*
 * Watches the fast recovery area of the database a job is working on and raises a warning on the
 * job when its space use gets high. The constructor checks once whether the database runs in
 * ARCHIVELOG mode; if not, every later check returns at once. Each call to runDBMonitors picks the
 * source or target database from the job's current stage, fetches a limit#used pair and compares
 * used/limit with a 0.9 threshold. The instance remembers whether it raised the warning and the
 * exact detail text it wrote, so it can clear only its own message and details once usage drops
 * again.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

public class DBMonitor {
    private final Job job;
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    /**
     * Stages in which no recovery check runs.
     */
    private static final List<Stage> stagesToIgnore = Arrays.asList(Stage.SETUP, Stage.PREUPGRADE, Stage.GRP, Stage.DRAIN, Stage.NONCDBTOPDB);
    /**
     * Usage ratio above which the warning is raised; a ratio of exactly 0.9 does not trigger it.
     */
    private static final float RECOVERY_REPORT_THRESHOLD = 0.9f;

    private final boolean isRecoveryMonitorEnabled;
    /**
     * Set while this monitor's warning is on the job; lets the else branch in analyzeData clear it
     * once.
     */
    private boolean isRecoveryFlagged = false;
    /**
     * The detail text last written here, compared later so details set by other code are not
     * wiped.
     */
    private String oldRecoveryDetailMsg = "";


    public DBMonitor(Job job, UpgradeConfig uc, DeployMode depMode, UpgLogger logger){
        this.job = job;
        this.uc = uc;
        this.logger = logger;

        ExecuteSql sql;
        // Any mode other than UPGRADE queries the source database; UPGRADE queries the target.
        if (depMode != DeployMode.UPGRADE){
            sql = ExecuteSql.execFromSource(logger, uc);
        } else {
            sql = ExecuteSql.execFromTarget(logger, uc);
        }
        String queryResult = sql.simpleQueryNoError("SELECT LOG_MODE from v$database;");
        // A null result disables monitoring for the life of this instance; the comparison ignores
        // case and surrounding spaces.
        this.isRecoveryMonitorEnabled = queryResult != null && queryResult.trim().equalsIgnoreCase("ARCHIVELOG");
    }


    public void runDBMonitors(){
        // Here we can add more monitoring functionality
        recovery_info_check();
    }


    private void recovery_info_check(){
        if (!this.isRecoveryMonitorEnabled) return;
        if (stagesToIgnore.contains(job.getStage())) return;

        ExecutionEnv.SelectDB selectDB;
        // Stages are ordered by getVal: anything before DBUPGRADE reads the source database,
        // DBUPGRADE and later read the target.
        if(job.getStage().getVal() < Stage.DBUPGRADE.getVal()) selectDB = ExecutionEnv.SelectDB.SOURCE;
        else selectDB = ExecutionEnv.SelectDB.TARGET;

        String info = flashbackSpaceInfo(uc, selectDB);
        if (info == null) return;
        // Expected form is limit#used, for example 100#95; a missing or extra part skips this
        // round silently.
        String[] part = info.split("#");
        if (part.length != 2) return;

        analyzeData(part[0], part[1]);
    }


    private String flashbackSpaceInfo(UpgradeConfig uc, ExecutionEnv.SelectDB selectDB){
        try {
            // SQL and upgrade errors are swallowed and turned into null, which recovery_info_check
            // treats as no data.
            return Utilities.getFlashbackSpaceInfo(uc, logger, selectDB);
        } catch (SQLException | UpgException ignored){}

        return null;
    }

    private void analyzeData(String spaceLimit, String spaceUsed){
        try {
            double space_limit = Double.parseDouble(spaceLimit);
            double space_used = Double.parseDouble(spaceUsed);

            // Example: limit 100 and used 95 give 0.95, which exceeds 0.9 and raises the warning;
            // a later reading of 50 gives 0.5 and, because the flag is set, clears it.
            double currentUsage = recoveryDiskSpaceRemaining(space_used, space_limit);
            if (currentUsage > RECOVERY_REPORT_THRESHOLD) {
                isRecoveryFlagged = true;
                //update oldRecoveryDetailMsg var
                oldRecoveryDetailMsg = AppContext.lang.txt("DBMONITOR_RECOVERY_SPACE_LOW", job.getJobId(), job.getDbname(), space_limit, space_used);
                logger.warn(AppContext.lang.entxt("DBMONITOR_RECOVERY_SPACE_LOW", job.getJobId(), job.getDbname(), space_limit, space_used), oldRecoveryDetailMsg);

                job.setMessage(AppContext.lang.txt("DBMONITOR_RECOVERY_SPACE_LOW_MSG"));
                job.setDetails(oldRecoveryDetailMsg);
            } else if (isRecoveryFlagged) {
                isRecoveryFlagged = false;
                // Message and details are blanked only if they still hold what this monitor wrote,
                // so text set meanwhile by other code survives.
                if (job.getMessage().equals(AppContext.lang.txt("DBMONITOR_RECOVERY_SPACE_LOW_MSG")))
                    job.setMessage("");
                if(job.getDetails().equals(oldRecoveryDetailMsg))
                    job.setDetails("");
            }

        } catch (Exception e) {
            // Number parsing and other failures are logged as ignorable and leave the flag as it
            // was.
            logger.warn(AppContext.lang.entxt("UNEXPECTED_IGNORABLE_ERR"), e);
        }
    }


    private double recoveryDiskSpaceRemaining(double space_used, double space_limit){
        // Returns the fraction of the limit already used.
        return space_used/space_limit;
    }

}
