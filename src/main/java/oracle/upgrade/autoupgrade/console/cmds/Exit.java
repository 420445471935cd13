/*
 * Ends the console session. The constructor snapshots job counts from JobsReporter, and
 * requireConfirmation and question decide whether to ask before leaving and what to ask. question
 * counts restore and abort entries still PREPARING, QUEUED or IN_PROGRESS and puts warnings about
 * them before the pending-jobs prompt. execute prints and logs a summary of finished, failed and
 * pending jobs, may post TIME_TO_GO_AWAY to AutoUpgMain.cmdQueue, then force-stops every pool and
 * interrupts every live thread.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Predicate;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;

/**
 * This class represents the actions to be followed when executing the command
 * 'exit' from the console.
 */
public final class Exit extends Cmd {
    private final List<ScheduledExecutorService> pools;
    private final List<Thread> threads;
    private final boolean allJobsAreAborted;
    private final int pendingJobs;
    private final UpgLogger logger;

    private final Map<Integer, TaskState> restoreQueue;
    private final Map<Integer, TaskState> abortQueue;

    private final Settings settings;

    public Exit(List<ScheduledExecutorService> pools, List<Thread> threads, UpgLogger logger,
            Map<Integer, TaskState> restoreQueue, Map<Integer, TaskState> abortQueue, Settings settings) {
        this.pools = pools;
        this.threads = threads;
        this.logger = logger;
        this.restoreQueue = restoreQueue;
        this.abortQueue = abortQueue;
        this.settings = settings;
        final int totalJobs = JobsReporter.getAllJobs().size();
        final int abortedJobs = JobsReporter.getAbortedJobs().size();
        final int finishedWithError = JobsReporter.getFailedJobs().size();
        // Failed jobs count as pending here: with 2 pending and 1 failed job, pendingJobs is 3,
        // which drives both the confirmation and the choice between the singular and plural
        // prompt.
        this.pendingJobs = JobsReporter.getPendingJobs().size() + finishedWithError;
        // True when every job was aborted; with no jobs at all, 0 == 0 also makes it true.
        this.allJobsAreAborted = totalJobs == abortedJobs;
    }

    /*
     * Confirmation is asked when there are pending jobs in deploy mode or when
     * jobs are still running.
     */
    @Override
    public boolean requireConfirmation() {
        // Pending work only asks for confirmation in DEPLOY mode, while running jobs always do;
        // the running count is read now, not taken from the constructor snapshot.
        final boolean pendingJobsInDeployMode = pendingJobs > 0 && settings.getDepMode().equals(DeployMode.DEPLOY);
        final boolean runningJobs = JobsReporter.getRunningJobs().size() > 0;
        return pendingJobsInDeployMode || runningJobs;
    }

    /**
     * Confirmation question, preceded by warnings about restore and abort
     * operations still in progress.
     *
     * @return message to be printed inline
     */
    @Override
    public String question() {

        // Only these three states count as unfinished; restore or abort entries in any other state
        // add nothing to the warnings.
        final var predicate = (Predicate<TaskState>) taskState -> taskState == TaskState.PREPARING
                || taskState == TaskState.QUEUED || taskState == TaskState.IN_PROGRESS;

        final var state = restoreQueue.entrySet().stream()
                .filter(e -> predicate.test(e.getValue()))
                .count();

        final var abortStates = abortQueue.entrySet().stream()
                .filter(v -> predicate.test(v.getValue()))
                .count();

        var text = "";

        // A warning is added only when at least one restore entry is unfinished; for example 2
        // QUEUED and 1 IN_PROGRESS restores give CONSOLE_WARN_1 a count of 3.
        if (state > 0) {
            System.out.println();
            text += AppContext.lang.txt("CONSOLE_WARN_1", state) + System.lineSeparator();
            logger.warn(AppContext.lang.entxt("CONSOLE_WARN_1", state), AppContext.lang.txt("CONSOLE_WARN_1", state));
        }

        if (abortStates > 0) {
            System.out.println(AppContext.lang.txt("CONSOLE_WARN_2", abortStates));
            text += AppContext.lang.txt("CONSOLE_WARN_2", abortStates);
            logger.warn(AppContext.lang.entxt("CONSOLE_WARN_2", abortStates),
                    AppContext.lang.txt("CONSOLE_WARN_2", abortStates));
        }

        // Exactly one pending job picks the singular message; zero or several use the plural
        // message with the count.
        if (pendingJobs == 1) {
            return text + AppContext.lang.txt("CONSOLE_EXIT_WARN_SINGULAR");
        }

        return text + AppContext.lang.txt("CONSOLE_EXIT_WARN_PLURAL", pendingJobs);
    }

    @Override
    public void execute() {
        /*
         * Print a summary of the finished, failed and pending jobs.
         */
        summaryInfoSection();

        /*
         * When all jobs are aborted or there are pending jobs, the cmdQueue
         * receives a TIME_TO_GO_AWAY before pools and threads are stopped.
         */
        if (allJobsAreAborted || pendingJobs > 0) {
            // If the put is interrupted, the error is only logged and the shutdown goes on anyway.
            try {
                AutoUpgMain.cmdQueue.put("TIME_TO_GO_AWAY");
            } catch (InterruptedException e) {
                logger.info(AppContext.lang.entxt("CONSOLE_IGNORABLE_ERR"), e);
            }
            System.out.println(AppContext.lang.txt("EXIT"));
            // Pools are stopped before threads are interrupted on both branches; the branches
            // differ only in the TIME_TO_GO_AWAY token and the EXIT message.
            interruptPools();
            interruptThreads();
        } else {
            interruptPools();
            interruptThreads();
        }
    }

    /**
     * summaryInfoSection prints and logs the job counts, followed by the lists of
     * finished, failed and pending jobs.
     * <p>
     * The counts are: total jobs, finished jobs, failed jobs and pending jobs.
     */
    private void summaryInfoSection() {
        final var finalSummary = new StringBuilder();
        // The four counts are fetched again here rather than taken from the constructor snapshot,
        // so they reflect the state at exit time.
        finalSummary.append(AppContext.lang.txt("FINAL_SUMMARY_INFO",
                JobsReporter.getAllJobs().size(),
                JobsReporter.getFinishedJobs().size(),
                JobsReporter.getFailedJobs().size(),
                JobsReporter.getPendingJobs().size())).append(Constants.NEW_LINE);

        if (JobsReporter.getFinishedJobs().size() > 0) {
            finalSummary.append(AppContext.lang.txt("FINAL_SUCCESSFULLY_JOBS")).append(Constants.NEW_LINE)
                    .append(summaryJobs(JobsReporter.getFinishedJobs()));
        }

        if (JobsReporter.getFailedJobs().size() > 0) {
            finalSummary.append(AppContext.lang.txt("FINAL_FAILED_JOBS")).append(Constants.NEW_LINE)
                    .append(summaryJobs(JobsReporter.getFailedJobs()));
        }

        if (JobsReporter.getPendingJobs().size() > 0) {
            finalSummary.append(AppContext.lang.txt("FINAL_PENDING_JOBS")).append(Constants.NEW_LINE)
                    .append(summaryJobs(JobsReporter.getPendingJobs()));
        }
        System.out.println(finalSummary.toString());
        logger.info(finalSummary.toString());
    }

    /**
     * Builds one line per job with its id and database name.
     *
     * @param jobs this could be all jobs or only some of the categories
     * @return the string builder object
     */
    private StringBuilder summaryJobs(java.util.List<Job> jobs) {
        StringBuilder sb = new StringBuilder();
        for (Job job : jobs) {
            // Each line reads like "Job 101 for DB1", with the localized FOR word between the job
            // id and the database name.
            sb.append("Job").append(" ").append(job.getJobId()).append(" ").append(AppContext.lang.txt("FOR"))
                    .append(" ").append(job.getDbname()).append(Constants.NEW_LINE);
        }
        return sb;
    }

    /**
     * Interrupts all threads that are currently alive.
     */
    private void interruptThreads() {
        for (Thread thread : threads) {
            // Null entries and threads that have already ended are skipped.
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
            }
        }
    }

    /**
     * Shuts down all pools that are not already shut down.
     */
    private void interruptPools() {
        for (ScheduledExecutorService pool : pools) {
            // shutdownNow drops queued tasks and interrupts running ones; null or already
            // shut-down pools are skipped.
            if (pool != null && !pool.isShutdown()) {
                pool.shutdownNow();
            }
        }
    }
}
