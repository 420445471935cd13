/*
 * Launch flow for a first run. It checks every configured database, then creates, registers and
 * schedules one dispatcher per database. Checking happens first over all databases; any failure
 * sets the completion latch to zero and launches nothing. Otherwise each database gets a new job
 * ID, paths, job record and directories in that order. Its dispatcher is then scheduled after a
 * computed delay, and the job ID is persisted. The settings are saved after the loop.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.helpers.PreBootDBHealth;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

class FirstExecutionFlow extends AbstractFlow {
    /**
     * Owned by the caller and filled here, keyed by lower-cased database name.
     */
    private final Map<String, AutoUpgDispatcher> jobs;
    private final ScheduledExecutorService scheduler;
    private final ManageStatus manageStatus;
    private final UpgLogger logger;

    FirstExecutionFlow(final UpgLogger logger,
                       final ScheduledExecutorService scheduler,
                       final Map<String, AutoUpgDispatcher> jobs) {
        super(logger);
        this.logger = logger;
        this.scheduler = scheduler;
        this.jobs = jobs;
        this.manageStatus = ManageStatus.getInstance();
    }

    @Override
    void executeWorkFlow() {
        // verify each configured database before launching any job
        boolean exitFlag = false;
        // The loop does not stop at the first failure, so every invalid database is reported. The
        // check is skipped entirely in UPGRADE mode.
        for (final UpgradeConfig uc : AutoUpgMain.settings.getDbs()) {
            this.logger.info(AppContext.lang.entxt("JS_19", uc.getDbName()));
            final PreBootDBHealth dbHealth = new PreBootDBHealth(uc, this.logger, AutoUpgMain.settings.getDepMode());
            final boolean canWeQuery = !AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE);
            if (canWeQuery && !dbHealth.verifyDatabases()) {
                exitFlag = true;
                final String data = String.join(",", dbHealth.getInvDatabases());
                final String msg1 = AppContext.lang.entxt("JOBS_DBNOTMPTS", data);
                final String msg2 = AppContext.lang.txt("JOBS_DBNOTMPTS", data);
                System.err.println(msg2);
                this.logger.error(msg1, msg2);
            }
        }
        if (exitFlag) {
            this.logger.warn(AppContext.lang.entxt("JS_1"));
            // A zero-count latch means nothing waiting on it blocks, since no job will count it
            // down.
            AutoUpgMain.jobsDone = new CountDownLatch(0);
        } else {
            // One count per configured database.
            AutoUpgMain.jobsDone = new CountDownLatch(AutoUpgMain.settings.getDbs().size());
            final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
            // Spacing in seconds between "now" jobs: 4 normally, 80 in DEPLOY.
            long timeDistance = 4;
            if (AutoUpgMain.settings.getDepMode().equals(DeployMode.DEPLOY)) {
                timeDistance *= 20; // space job launches further apart in DEPLOY mode
            }

            try {
                // Starting at minus one spacing makes the first "now" job's delay 0 + 1 = 1
                // second. The next ones get 5, 9, and so on, or 1, 81, 161 in DEPLOY.
                long globalDelay = -1 * timeDistance;
                for (final UpgradeConfig uc : AutoUpgMain.settings.getDbs()) {
                    this.logger.info(AppContext.lang.entxt("JS_20", uc.getDbName()));
                    // Each ID is computed from the index that `saveJobId` rewrote at the end of
                    // the previous iteration, so IDs within one run increase by one.
                    final int jobId = this.calculateJobId();
                    this.manageStatus.setJobNo(uc.getDbName(), jobId);
                    this.addPaths(uc, jobId);
                    this.manageStatus.getStatus().setLogDirectory(uc.getDbName(), uc.path(Directories.JOB_DIRECTORY.name()));
                    this.saveJobData(jobId, uc);
                    this.createDirTree(uc);
                    LocalDateTime nowTime = LocalDateTime.now();
                    LocalDateTime jobStartTime = nowTime;
                    long seconds = 1;
                    // An unset start time ("N/A") means now, as the config validator accepts it.
                    final boolean startsNow = uc.getStartTime().equalsIgnoreCase("now") || uc.getStartTime().equals("N/A");
                    try {
                        if (startsNow) {
                            globalDelay += timeDistance;
                        } else {
                            // A scheduled time that fails to parse lands in the catch with
                            // `seconds` still 1. A time already past leaves `seconds` zero or
                            // negative and the start at now; the scheduler treats a negative delay
                            // as zero. A scheduled job's delay is its seconds ahead; only "now"
                            // jobs add and advance `globalDelay`.
                            final LocalDateTime jobTime = LocalDateTime.parse(uc.getStartTime(), formatter);
                            seconds = ChronoUnit.SECONDS.between(nowTime, jobTime);
                            if (seconds > 0) {
                                jobStartTime = jobTime;
                                this.logger.info(
                                        AppContext.lang.entxt("JS_2", AutoUpgMain.settings.getDepMode().name(), uc.getDbName(), uc.getStartTime(), nowTime, seconds),
                                        AppContext.lang.txt("JS_2", AutoUpgMain.settings.getDepMode().name(), uc.getDbName(), uc.getStartTime(), nowTime, seconds));
                            }
                        }
                    } catch (final Exception e) {
                        this.logger.warn(
                                AppContext.lang.entxt("JS_3", jobId, uc.getDbName(), uc.getStartTime(), nowTime),
                                AppContext.lang.txt("JS_3", jobId, uc.getDbName(), uc.getStartTime(), nowTime));
                    } finally {
                        // Runs even after a parse failure, so every database that reaches this
                        // point is scheduled.
                        final long delay = startsNow ? globalDelay + seconds : seconds;
                        final Job cJob = AutoUpgMain.jobsTable.get(jobId);
                        if (startsNow) {
                            // Only "now" jobs shift their displayed start by the staggered delay;
                            // scheduled jobs already hold their parsed time.
                            jobStartTime = jobStartTime.plus(delay, ChronoUnit.SECONDS);
                        }

                        // Converting to the system zone and back yields the same local date-time.
                        cJob.setStartTime(jobStartTime.atZone(ZoneId.systemDefault()).toLocalDateTime());
                        cJob.setDetails(AppContext.lang.txt("JS_4", jobStartTime));
                        final UpgLogger xlogger = Utilities.createLogger(cJob, uc);
                        final AutoUpgDispatcher dispatcher = new AutoUpgDispatcher(uc,
                                jobId, xlogger, AutoUpgMain.settings);
                        this.scheduler.schedule(dispatcher, delay, TimeUnit.SECONDS);
                        this.logger.info(AppContext.lang.entxt("JS_24", uc.getDbName(), jobId));
                        this.jobs.put(uc.getDbName().toLowerCase(), dispatcher);
                    }

                    this.logger.info(AppContext.lang.entxt("JOBMANAGER_JOB_LAUNCHED", uc.getSID(), jobId));
                    // Runs only after the dispatcher was scheduled in the finally block.
                    this.saveJobId(jobId); /*we only save jobs that are launched*/
                }
                this.logger.info(AppContext.lang.entxt("JS_5"));
                this.saveSettings();
            } catch (final Exception e) {
                this.logger.error(AppContext.lang.entxt("JS_6"), e);
                throw new IllegalStateException(AppContext.lang.txt("JS_32"));
            }
        }
    }
}
