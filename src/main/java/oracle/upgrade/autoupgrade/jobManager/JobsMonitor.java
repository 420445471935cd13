/*
 * Watches upgrade jobs as an observer of BackBone updates and keeps one MonitorState per database
 * name, shared with the MonAssistant timer event. On each update it writes a checkpoint and the
 * HTML report when reporting applies, handles a job that stopped with an error, refreshes that
 * database's state, and counts down AutoUpgMain.jobsDone once per completed job. The thread's run
 * first waits until the latch count is no more than the number of jobs. It then starts an event loop
 * of MonAssistant, FilesProtector and StageStopper and blocks on the latch. When the latch opens it
 * runs the global after action, sends "exit" to the console queue, stops the loop, applies file
 * protections and removes state files once every job is finished.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.aloop.EventLoop;
import oracle.upgrade.autoupgrade.jobManager.aloop.FilesProtector;
import oracle.upgrade.autoupgrade.jobManager.aloop.MonAssistant;
import oracle.upgrade.autoupgrade.jobManager.aloop.StageStopper;
import oracle.upgrade.autoupgrade.utils.collector.state.StateKeeper;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.reports.HtmlReporter;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;
import oracle.upgrade.autoupgrade.utils.security.SetProtection;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Monitor upgrade jobs execution.
 * Report unhealthy or long running upgrade jobs
 * catches job completion event
 * <p>
 * Class implements Oberver interface to receive upgrade job event
 * whenever upgrade job is updated.
 */
public final class JobsMonitor extends Thread implements Observer {

    //MonitorState hold DB upgrade job upgrade jobs state between job updates (task eq)
    //has holds references to upgrade jobs self-healing tasks
    private final Map<String, MonitorState> dbMonitorState = new HashMap<>();

    /**
     * Shared with FilesProtector, which applies protections to running jobs on its timer, and
     * reused in closeBackupJobs to apply them to every job at shutdown.
     */
    private final SetProtection setProtection = new SetProtection();

    /**
     * Runs the periodic self-maintaining events; it is started in run and stopped during the
     * shutdown sequence.
     */
    private final EventLoop eventLoop;

    private final Settings settings;
    private final UpgLogger logger;
    private final StateKeeper watchdog;

    /**
     * Gates both the watchdog checkpoints and the HTML report; when it is false the watchdog is
     * null.
     */
    private final boolean reportingIsRequired;

    /**
     * Rewrites state.html in the autoupgrade log directory on every observed job update when
     * reporting is required.
     */
    private final HtmlReporter htmlReporter;


    /**
     * Builds one MonitorState per configured database; a repeated database name keeps only the
     * last config because the map is keyed by name. Every job seen later must have its database
     * name here, since lookups call methods on the map entry directly.
     */
    public JobsMonitor(final Settings settings) {
        setName("jobs_mon");
        // Daemon, so this thread alone does not keep the JVM running.
        setDaemon(true);
        this.settings = settings;
        this.logger = settings.getLogger();
        this.eventLoop = EventLoop.newInstance(logger);
        this.htmlReporter = new HtmlReporter(settings.getAutoUpgLogs() + File.separator + "state.html", logger);

        final boolean isDeploy = settings.getDepMode().equals(DeployMode.DEPLOY);
        final boolean isUpgrade = settings.getDepMode().equals(DeployMode.UPGRADE);
        // True when exactly one of the two checks holds, that is when the mode equals DEPLOY or
        // UPGRADE but not both.
        this.reportingIsRequired = isDeploy ^ isUpgrade;

        if (reportingIsRequired) {
            this.watchdog = StateKeeper.newInstance(AutoUpgMain.jobsTable, settings);
        } else {
            this.watchdog = null;
        }

        for (final UpgradeConfig uc : settings.getDbs()) {
            this.dbMonitorState.put(uc.getDbName(), new MonitorState(uc, logger));
        }
    }

    /**
     * Start job monitoring
     * starts self-maintaining tasks
     * and watches for upgrade jobs completion
     */
    @Override
    public void run() {
        //wait until all upgrade jobs start and properly initialised
        while (AutoUpgMain.jobsDone == null || AutoUpgMain.jobsDone.getCount() > JobsReporter.getAllJobs().size()) {
            // Polls every 500 ms until the latch exists and its count is no more than the number
            // of jobs, so the maintenance events and their DB monitors are built only after every
            // job is registered; a resumed run has already counted its finished jobs down. An
            // interrupt is logged and the wait goes on.
            try {
                Thread.sleep(500);
            } catch (final InterruptedException e) {
                logger.warn(AppContext.lang.entxt("JM_1"), e);
            }
        }

        //start self-maintaining tasks
        eventLoop.addLast(new MonAssistant(settings, dbMonitorState))
                .addLast(new FilesProtector(settings, setProtection))
                .addLast(new StageStopper(settings))
                .start();
        // Blocks this thread until every job has counted down the latch, then runs the shutdown
        // steps.
        autoShutdownSequence();
    }

    /**
     * A monitoring service runs in automatic mode.
     * It is self-shutdown sequence.
     * This means monitor will shutdown autoupgrade with regards
     * to autoupgrade state.
     */
    private void autoShutdownSequence() {
        logger.info(AppContext.lang.entxt("START"));

        // Steps run in a fixed order after the latch opens: global after action, console exit
        // command, event loop stop, protections and cleanup, then a log of the threads still alive.
        try {
            //wait until all jobs are done
            AutoUpgMain.jobsDone.await();
            //the run ends with the global after action; a failed critical one must not stop the shutdown
            try {
                ActionsExecutor.runGlobalAfterAction(settings, logger);
            } catch (final IllegalStateException e) {
                logger.error(e.getMessage(), e);
            }
            //close console thread
            AutoUpgMain.cmdQueue.put("exit");
            //stop the event loop
            eventLoop.stop();
            //remove leftovers from backup jobs
            closeBackupJobs();
            //log, if any, daemons left hanging
            Thread.getAllStackTraces().keySet().forEach((thread) -> {

                // Threads outside the "system" group are logged with their daemon flag; a thread
                // with no group, as a terminated thread has, is logged as well.
                final boolean threadGroup = thread.getThreadGroup() != null;

                if (threadGroup) {
                    if (!thread.getThreadGroup().getName().equalsIgnoreCase("system")) {
                        logger.info(AppContext.lang.entxt("JM_2", thread.getName(), thread.isDaemon()));
                    }
                } else {
                    logger.info(AppContext.lang.entxt("JM_2", thread.getName(), thread.isDaemon()));
                }

            });
        } catch (final InterruptedException e) {
            // Restores the interrupt flag; the steps after the interrupted call are skipped, but
            // the close message below is still logged.
            logger.error(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }

        logger.info(AppContext.lang.entxt("CLOSE")); // exiting autoupgrade prompt
    }

    /**
     * Sets protections for all jobs and, once all jobs are finished
     * (or in console mode), deletes the state files
     * except the jobs index
     */
    private void closeBackupJobs() {
        // Applies protections to every job, not only running ones.
        for (final Job job : JobsReporter.getAllJobs()) {
            this.setProtection.setProtections(job, settings, logger);
        }

        //do not stop state keeper until jobs are resumed
        if (!settings.isConsole() && JobsReporter.getFinishedJobs().size() != JobsReporter.getAllJobs().size()) {
            if (reportingIsRequired) {
                this.watchdog.createCheckpoint();
            }
            return;
        }

        logger.info(AppContext.lang.entxt("JM_3"));
        final File stateFiles = new File(settings.getConfigFilesBase());
        // A missing or non-directory base path means there is nothing to clean.
        if (!stateFiles.exists() || !stateFiles.isDirectory())
            return;// no temp files for this dir

        //kind of paranoia
        final File[] files = stateFiles.listFiles();
        // listFiles returns null on an I/O error even for an existing directory.
        if (files == null) {
            logger.warn(AppContext.lang.entxt("JM_4"));
            return;
        }

        // The watchdog is null when reporting isn't required, so it is stopped only when it was
        // created.
        if (watchdog != null) {
            watchdog.stop();
        }

        // Only top-level entries are handled, and any name containing the JOBS_INDEX value is
        // kept. A non-empty subdirectory fails File.delete and is logged as a warning without
        // stopping the loop.
        for (final File file : files) {
            if (file.getName().contains(Parameters.JOBS_INDEX.val())) {
                continue;
            }
            if (!file.delete()) {
                logger.warn(AppContext.lang.entxt("JM_ERR_ON_CLEAN", file.getAbsoluteFile()));
            }
        }
    }

    /**
     * Runs for the job that has reached
     * adverse state. When restore on fail is enabled and the
     * database supports restoration, a restore is requested
     * through the console thread; otherwise the error is
     * reported to the user once
     *
     * @param job - Runs for jobs, that returned with errors
     */
    private void reportSickJob(final Job job) {
        this.logger.info(AppContext.lang.entxt("JM_SICKJOB", job.getDbname()));
        // The user log path is the job directory plus autoupgrade_<log extension>_user.log.
        final UpgradeConfig uc = this.dbMonitorState.get(job.getDbname()).getUpgradeConfig();
        final String logUSer = "autoupgrade_" + job.getLogExtension() + "_user.log";
        final String logs = uc.path(Directories.JOB_DIRECTORY.name()) + File.separator + logUSer;

        // Automatic restore needs both the global restore-on-fail setting and the database's own
        // restoration support; otherwise the one-time error report below runs.
        final boolean isRestoration = uc.isRestoration();
        final boolean isRestoreOnFail = settings.isRestoreOnFail();

        if (isRestoreOnFail && isRestoration) {
            //check if database is already restoring
            if (this.dbMonitorState.get(job.getDbname()).isRestoring()) {
                // This runs before the update is stored, so the flags reflect the previous
                // snapshot. Example: the first STOPPED/ERROR update queues "restore -job 7" and
                // sets the request flag. A repeat of that update finds it set, clears it and
                // queues nothing.
                this.dbMonitorState.get(job.getDbname()).setRestoreInitiated(false);
                return;
            }
            try {
                System.err.print(AppContext.lang.txt("JM_AUTO_RESTORE_MESSAGE", job.getDbname(), job.getStageName(), logs));
                logger.error(AppContext.lang.entxt("JM_AUTO_RESTORE_MESSAGE", job.getDbname(), job.getStageName(), logs));
                //logic for automatic restore
                /*
                 * forward request to console thread
                 * if already restoring should have been filtered out elsewhere
                 */
                this.dbMonitorState.get(job.getDbname()).setRestoreInitiated(true);
                // The flag is set before queuing, so isRestoring is already true when
                // checkForJobCompletion runs for this update and the failed job is not counted as
                // done.
                AutoUpgMain.cmdQueue.put("restore -job " + job.getJobId());
            } catch (final InterruptedException e) {
                // If queuing is interrupted no restore is pending, so the flag is cleared and the
                // completion check may count the job as done.
                this.dbMonitorState.get(job.getDbname()).setRestoreInitiated(false);
                logger.warn(AppContext.lang.entxt("JM_6", job.getJobId()));
            }
        } else {
            // The error is printed once. MonitorState.update clears the flag when a later update
            // has a non-error status, so a new failure after recovery is reported again.
            if (!this.dbMonitorState.get(job.getDbname()).isErrorReported()) {
                System.err.print(AppContext.lang.txt("JM_SICKJOB_REPORT", job.getDbname(), job.getStageName(), job.getOperationName(), job.getStatusName(), job.getErrorDetails(), logs));
                logger.error(AppContext.lang.entxt("JM_SICKJOB_REPORT", job.getDbname(), job.getStageName(), job.getOperationName(), job.getStatusName(), job.getErrorDetails(), logs));
                this.dbMonitorState.get(job.getDbname()).setErrorReported();
            }
        }
    }

    /**
     * Called for each BackBone change; the observable must be a BackBone or the cast fails. A
     * failed job is handled before its state is stored and marked unmonitored, so FilesProtector
     * and MonAssistant skip it. The refreshed state then feeds the completion check.
     */
    @Override
    public void update(final Observable observable, final Object arg) {

        // The watchdog is non-null whenever this flag is true.
        if (reportingIsRequired) {
            this.watchdog.createCheckpoint();
            this.htmlReporter.updateReport();
        }

        final BackBone update = (BackBone) observable;

        final Job job = update.getJob();

        if (job.getOperation() == Operation.STOPPED && job.getStatus() == Status.ERROR) {
            reportSickJob(job);
            job.setMonitored(false);
        }

        //update state of job within last job snapshot
        this.dbMonitorState.get(job.getDbname()).update(job);

        checkForJobCompletion(job);
    }

    /**
     * Job is completed, either successfully or not.
     * A job is completed when, in automatic mode, its operation
     * is STOPPED and it is not restoring, or when it finished
     * successfully. The latch is decremented only once per job.
     *
     * @param job upgrade job candidate for completion check
     */
    private void checkForJobCompletion(final Job job) {
        // A job completes in one of two ways. In automatic mode, a STOPPED job with no restore
        // running or requested completes whatever its status. In any mode, a successful finish
        // completes it. Example: a job STOPPED with ERROR and no restore counts as done in
        // automatic mode but not in console mode.
        boolean jobDone = false;

        if (!AutoUpgMain.settings.isConsole() &&                                // in automatic mode
                job.getOperation() == Operation.STOPPED &&                    // operation is completed
                !this.dbMonitorState.get(job.getDbname()).isRestoring()  // restore is already over
        ) {
            jobDone = true;
        }

        if (checkForSuccessfulJob(job)) {
            jobDone = true;
        }

        // The per-database flag keeps jobsDone from being counted down more than once for a
        // database, as updates keep arriving after completion.
        if (this.dbMonitorState.get(job.getDbname()).isLatchDecremented()) {
            jobDone = false;
        }

        if (jobDone) {
            logger.info(
                    AppContext.lang.entxt("JOB_COMPLETED", job.getJobId()),
                    AppContext.lang.txt("JOB_COMPLETED", job.getJobId())
            );

            System.out.println(AppContext.lang.entxt("JOB_COMPLETED", job.getJobId()));

            logger.info(AppContext.lang.entxt("JM_COUNTDOWN", job.getJobId()));
            // Each countdown brings autoShutdownSequence closer to leaving await; the flag is set
            // right after so later updates are ignored.
            AutoUpgMain.jobsDone.countDown();
            this.dbMonitorState.get(job.getDbname()).setLatchDecremented();
        }

    }

    /**
     * Checks whether the job in question is in finished state
     * with a successful result
     *
     * @param job job to check for successful completion
     * @return true/false, depending whether job successfully finished or not
     */
    public static boolean checkForSuccessfulJob(final Job job) {
        // No end time means the job has not finished, so it is not a success even if the other
        // fields match.
        if (job.getEndTime() == null) {
            return false;
        }
        // The final stage is computed from the trimmed database name; stage, FINISHED status and
        // STOPPED operation must all match.
        return job.getStage() == JobsReporter.calculateFinalStage(job.getDbname().trim())
                && job.getStatus() == Status.FINISHED
                && job.getOperation() == Operation.STOPPED;
    }
}
