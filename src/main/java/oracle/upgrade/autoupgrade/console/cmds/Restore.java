/*
 * Console command that restores either one job given by id or every job left stopped with an
 * error, by handing each job to a GrpRestorer on the shared command pool. The constructor parses
 * the command text and picks candidate jobs from AutoUpgMain.jobsTable. It then drops any
 * candidate whose JobFlowController refuses to continue. Next, synchronous reports those
 * rejections, question and requireConfirmation drive the confirmation prompt, and execute queues
 * the jobs that remain. Restore state lives in the shared AutoUpgMain.restoreQueue, which the
 * static restoreInProgress and restoreFailed helpers read.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.autoupgrade.utils.rollback.GrpRestorer;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;

public final class Restore extends Cmd {

    private final boolean allFailedOption;
    /**
     * True when exactly one job was picked before rejections, so a single rejected job still
     * counts as a single restore.
     */
    private final boolean singleRestore;
    private final int removedJobs;

    /**
     * One controller per candidate in candidate order, rejected ones included; index 0 is the job
     * whenever singleRestore holds.
     */
    private final List<JobFlowController> jobControllers = new ArrayList<>();
    /**
     * Ids to restore; after construction it holds only jobs whose controller allowed continuing.
     */
    private final List<Integer> failedJobs = new ArrayList<>();
    private final UpgLogger logger;
    private final ScheduledExecutorService commandPool;
    private final Map<String, AutoUpgDispatcher> dispatchersTable;

    public Restore(final String cmd,
                   final UpgLogger logger,
                   final ScheduledExecutorService commandPool,
                   final Map<String, AutoUpgDispatcher> dispatchersTable) {

        // Strips the verb and the -job flag so only the argument remains: "restore -job 105"
        // leaves "105", and "restore all_failed" leaves "all_failed".
        String clean = cmd.replace("restore", "").trim();
        clean = clean.replace("-job", "").trim();
        Pattern allFailedPattern = Pattern.compile("all_failed");
        Pattern jobIdPattern = Pattern.compile("(\\d+)");

        boolean allFailedOption = false;
        Matcher matcher = allFailedPattern.matcher(clean);
        if (matcher.find())
            allFailedOption = true;

        // Stays -1 when no digits are found, which matches no key in jobsTable, so nothing is
        // selected.
        int jobId = -1;
        if (!allFailedOption) {
            matcher = jobIdPattern.matcher(clean);
            // Only the first run of digits counts: "restore -job 12 34" picks 12.
            if (matcher.find()) {
                jobId = Integer.parseInt(matcher.group(1));
            }
        }

        // all_failed selects every job whose status is ERROR and whose operation is STOPPED, and
        // ignores any id.
        if (allFailedOption) {
            failedJobs.addAll(AutoUpgMain.jobsTable.entrySet().stream()
                    .filter(e -> e.getValue().getStatus() == oracle.upgrade.commons.pojos.tracing.Status.ERROR
                            && e.getValue().getOperation() == Operation.STOPPED)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList()));
        }
        else {
            // An unknown id leaves the list empty instead of failing.
            if (AutoUpgMain.jobsTable.containsKey(jobId))
                failedJobs.add(jobId);
        }

        this.allFailedOption = allFailedOption;
        this.logger = logger;
        this.commandPool = commandPool;
        this.dispatchersTable = dispatchersTable;
        // Computed before the rejection loop, so it reflects the requested count, not what is left
        // to restore.
        this.singleRestore = failedJobs.size() == 1;

        int removedJobs = 0;
        // Removing through the iterator lets rejected ids leave failedJobs during the walk without
        // a ConcurrentModificationException.
        for (Iterator<Integer> i = failedJobs.iterator(); i.hasNext(); ) {
            final int id = i.next();
            final JobFlowController jobFlowController = new JobFlowController(id, logger, this);
            jobControllers.add(jobFlowController);
            // analyzeCommand runs first so that canContinue has a verdict to report.
            jobFlowController.analyzeCommand();

            if (!jobFlowController.canContinue()) {
                i.remove();
                removedJobs++;
                updateFailedJob(id);
            }
        }

        this.removedJobs = removedJobs;
    }

    @Override
    public void synchronous() {
        // A lone rejected job gets its controller's own error message instead of the generic
        // count.
        if (singleRestore && removedJobs == 1) {
            jobControllers.get(0).printErrorMsgToConsole();
            return;
        }
        // With several candidates only the number rejected is reported, to both the log and
        // stderr.
        if (!singleRestore && removedJobs > 0) {
            logger.info(AppContext.lang.txt("RJ_JOB_WRONG_STATE", removedJobs));
            System.err.println(AppContext.lang.txt("RJ_JOB_WRONG_STATE", removedJobs));
        }
        // all_failed with nothing left, because none matched or all were rejected, is reported as
        // no such jobs.
        if (allFailedOption && failedJobs.size() == 0) {
            logger.info(AppContext.lang.txt("RJ_JOBs_NOT_EXIST"));
            System.err.println(AppContext.lang.txt("RJ_JOBs_NOT_EXIST"));
        }
    }

    @Override
    protected void execute() {
        // Each remaining id is queued and submitted asynchronously; an empty list does nothing.
        failedJobs.forEach(this::restoreJob);
    }

    @Override
    public boolean detach() {
        return true;
    }

    @Override
    public boolean requireConfirmation() {
        // Uses the size after rejection, so a single rejected job gets no confirmation, while a
        // restore of one or of several surviving jobs does.
        return !failedJobs.isEmpty();
    }

    @Override
    public String question() {
        // The wording for a single job depends on whether restoreQueue already records a failed
        // restore for it.
        if (singleRestore) {
            final Job job = jobControllers.get(0).getJob();
            if (restoreFailed(job))
                return AppContext.lang.txt("SR_CONFIRM", job.getJobId(), TaskState.FAILED.name());

            return AppContext.lang.txt("RJ_NON_ERR_ABORT_QUESTION",
                    job.getJobId(), job.getDbname(), job.getStageName(), job.getStatusName());
        }
        return AppContext.lang.txt("R_1");
    }

    private void restoreJob(int jobId) {
        // Fails at once with NullPointerException if the job's database has no settings entry.
        UpgradeConfig uc = Objects.requireNonNull(AutoUpgMain.settings.getDbSettings(AutoUpgMain.jobsTable.get(jobId).getDbname()));

        // A job already in restoreQueue keeps its recorded state, so a repeated restore continues
        // instead of being reset to QUEUED.
        if (AutoUpgMain.restoreQueue.containsKey(jobId))
            logger.info(AppContext.lang.entxt("SR_REST_CONTINUE", jobId, uc.getDbName()));
        else {
            logger.info(AppContext.lang.entxt("SR_QUEUEING", jobId, uc.getDbName()));
            AutoUpgMain.restoreQueue.put(jobId, TaskState.QUEUED);
        }
        // The restorer runs on the command pool and gets the same queue the static helpers read.
        commandPool.submit(new GrpRestorer(uc, jobId, AutoUpgMain.restoreQueue, logger));
    }

    private void updateFailedJob(int jobId) {
        // The rejected job is marked STOPPED with ERROR status only when restore on failure is
        // enabled and the run is not in console mode.
        if (AutoUpgMain.settings.isRestoreOnFail() && !AutoUpgMain.settings.isConsole())
            new BackBone(){
                void update() {
                    setJobId(jobId);
                    updateOperationAndStatus(Operation.STOPPED, oracle.upgrade.commons.pojos.tracing.Status.ERROR);
                }
            }.update();
    }

    /**
     * QUEUED, PREPARING and IN_PROGRESS count as in progress; a job absent from the queue or in
     * any other state does not.
     */
    public static boolean restoreInProgress(final Job job) {
        int jobId = job.getJobId();
        boolean jobInQueue = false;
        boolean jobInProgress = false;
        boolean jobIsPreparing= false;
        if (AutoUpgMain.restoreQueue.containsKey(jobId)) {
            TaskState jobRestoreState = AutoUpgMain.restoreQueue.get(jobId);
            jobInQueue = jobRestoreState.equals(TaskState.QUEUED);
            jobInProgress = jobRestoreState.equals(TaskState.IN_PROGRESS);
            jobIsPreparing = jobRestoreState.equals(TaskState.PREPARING);
        }
        return jobIsPreparing || jobInQueue || jobInProgress;
    }

    /**
     * True only when the queue holds FAILED for the job; a job absent from the queue returns
     * false.
     */
    public static boolean restoreFailed(Job job) {
        int jobId = job.getJobId();
        boolean jobFailed = false;
        if (AutoUpgMain.restoreQueue.containsKey(jobId))
            jobFailed = AutoUpgMain.restoreQueue.get(jobId).equals(TaskState.FAILED);
        return jobFailed;
    }
}
