/*
 * Timer event that inspects each running, monitored job. It flags a job as hung when its last
 * update is at least the heartbeat-retries number of minutes old, then runs the DBMonitor built
 * for that job id. DBMonitors are created once in the constructor for every job known at that
 * time; JobsMonitor builds this event only after all jobs are registered. The hanging flag lives
 * in the MonitorState map shared with JobsMonitor, whose updates clear it.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.DBMonitor;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.jobManager.MonitorState;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Assistant to monitor service
 * responsible for checking upgrade jobs progress
 */
public class MonAssistant extends TimerEvent {

    private final UpgLogger logger;
    /**
     * Keyed by job id; a job missing here at construction time gets no DBMonitor run.
     */
    private final Map<Integer, DBMonitor> dbMonitors = new HashMap<>();
    /**
     * Parsed once at construction, and Integer.parseInt throws if the parameter is not an integer.
     * It is compared against whole minutes in checkForHungJob.
     */
    private final int JOB_TIMEOUT_THRESHOLD = Integer.parseInt(
            AutoUpgMain.settings.sysParam(SysParameter.HEARTBEAT_HEARTBEAT_RETRIES));
    private final Map<String, MonitorState> dbMonitorState;
    private final Settings settings;

    public MonAssistant(Settings settings, Map<String, MonitorState> dbMonitorState) {
        this.logger = settings.getLogger();
        this.dbMonitorState = dbMonitorState;
        this.settings = settings;
        logger.info(AppContext.lang.entxt("START"));

        /*
         * Here create a new db monitors for upgrade jobs
         * monitors are paired with upgrade jobs using unique job id
         */
        for (Job job : JobsReporter.getAllJobs()) {
            dbMonitors.put(job.getJobId(),
                    new DBMonitor(job,
                            settings.getDbSettings(job.getDbname()),
                            settings.getDepMode(),
                            logger));
        }
    }

    @Override
    public int timer() {
        // Read and parsed on every call, while EventLoop fixes its sleep interval from this value
        // at start.
        return Integer.parseInt(AutoUpgMain.settings.sysParam(SysParameter.HEARTBEAT_HEARTBEAT_SLEEP));
    }

    @Override
    public int initialDelay() {
        // With this delay, the first run is due 60 seconds plus the heartbeat sleep after the
        // event is added.
        return 60;
    }


    @Override
    public void run() {
        List<Job> runningJobs = JobsReporter.getRunningJobs();

        for (Job job : runningJobs) {
            logger.info(AppContext.lang.entxt("JM_START", job.getJobId(), job.getDbname()));

            // Jobs that JobsMonitor stopped monitoring after a failure get neither the hang check
            // nor DB monitoring.
            if (!job.isMonitored()) {
                logger.info(AppContext.lang.entxt("JM_SKIP", job.getJobId(), job.getDbname()));
                continue;
            }

            checkForHungJob(job);

            DBMonitor monitor;

            if ((monitor = dbMonitors.get(job.getJobId())) != null) {
                monitor.runDBMonitors();
            }
        }
    }

    /**
     * Checks whether the job has not been updated
     * for at least the configured number of minutes
     * and reports it as hung
     *
     * @param job - upgrade job
     */
    private void checkForHungJob(Job job) {
        LocalDateTime lastUpdate = job.getLastUpdate();
        LocalDateTime cTime = LocalDateTime.now();
        // Counts whole minutes only: a last update at 10:00:30 and now at 10:05:10 give 4, so with
        // a threshold of 5 the job is not yet hung.
        long minutesPassed = lastUpdate.until(cTime, ChronoUnit.MINUTES);
        logger.info(AppContext.lang.entxt("JM_JOB_INSPECTION", job.getJobId(), job.getDbname(),
                cTime, lastUpdate, minutesPassed));

        if (minutesPassed >= JOB_TIMEOUT_THRESHOLD) {
            reportHungJob(job);
        }
    }

    private void reportHungJob(Job job) {
        // Reported once per stall; the flag stays set until the next job update clears it in
        // MonitorState.update.
        if (dbMonitorState.get(job.getDbname()).isHanging()) {
            return;
        }
        logger.info(AppContext.lang.entxt("JM_HUNGJOB", job.getDbname()));
        // requireNonNull throws if the database has no settings, before the report path is built
        // from them.
        UpgradeConfig uc = Objects.requireNonNull(settings.getDbSettings(job.getDbname()));

        System.err.print(AppContext.lang.txt("JM_HUNGJOB_REPORT",
                job.getJobId(), job.getDbname(),
                job.getStageName(), job.getOperationName(), job.getStatusName(), job.getMessage(),
                uc.path(Directories.JOB_DIRECTORY.name())));

        logger.warn(AppContext.lang.entxt("JM_HUNGJOB_REPORT",
                job.getJobId(), job.getDbname(),
                job.getStageName(), job.getOperationName(), job.getStatusName(), job.getMessage(),
                uc.path(Directories.JOB_DIRECTORY.name())));
        dbMonitorState.get(job.getDbname()).setHanging();
    }
}
