/*
 * Decides whether a console abort, restore or resume command may proceed for one job, and prepares
 * the text to show the user. The job is looked up once in AutoUpgMain.jobsTable at construction;
 * analyzeCommand then runs the checks for the command's type against the job's operation and stage
 * and the shared abortQueue and restoreQueue. The first failing check stores an error in both
 * lang.entxt and lang.txt form, logs it and stops, which turns canContinue false. Callers then
 * print either the error or the sync message; commands of any other type pass with no messages.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.util.Objects;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.cmds.Abort;
import oracle.upgrade.autoupgrade.console.cmds.Restore;
import oracle.upgrade.autoupgrade.console.cmds.Resume;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class JobFlowController {
    private final Cmd cmd;
    private final UpgLogger logger;
    private final Job job;
    private final int jobId;

    /**
     * Each text is kept as a pair: the lang.entxt form is the log's first argument and the console
     * sync line, the lang.txt form is the log's second argument and the console error line. A
     * non-null errorMsg is what blocks the command.
     */
    private String syncMsg = null, syncMsgloc = null, errorMsg = null, errorMsgLoc = null;

    public JobFlowController(int jobId, UpgLogger logger, Cmd cmd) {
        this.jobId = jobId;
        // May be null when jobId is unknown; each analyze method checks this first.
        this.job = AutoUpgMain.jobsTable.get(jobId);
        this.logger = logger;
        this.cmd = cmd;
    }

    
    /**
     * Only the first matching type is analyzed; any other command leaves errorMsg null, so
     * canContinue returns true.
     */
    public void analyzeCommand(){
        if (cmd instanceof Abort)
            analyzeAbort();
        else if (cmd instanceof Restore)
            analyzeRestore();
        else if (cmd instanceof Resume)
            analyzeResume();

    }


    private void analyzeAbort(){
        if (job == null) {
            errorMsg = AppContext.lang.entxt("JOB_NOT_EXISTS", this.jobId, "abort");
            errorMsgLoc = AppContext.lang.txt("JOB_NOT_EXISTS", this.jobId, "abort");
            logErrorMsg();
            return;
        }

        if (job.getOperation() == Operation.STOPPED) {
            errorMsg = AppContext.lang.entxt("JF_ALREADY_STOPPED", this.jobId);
            errorMsgLoc = AppContext.lang.txt("JF_ALREADY_STOPPED", this.jobId);
            logErrorMsg();
            return;
        }
        // A restore entry in any state but FINISHED blocks the abort, FAILED included.
        if (AutoUpgMain.restoreQueue.containsKey(this.jobId) && AutoUpgMain.restoreQueue.get(this.jobId) != TaskState.FINISHED) {
            errorMsg = AppContext.lang.entxt("JF_BEING_RESTORED", this.jobId);
            errorMsgLoc = AppContext.lang.txt("JF_BEING_RESTORED", this.jobId);
            logErrorMsg();
            return;
        }


        // The abort queue states written by AbortJob decide the outcome: QUEUED, PREPARING or
        // IN_PROGRESS mean an abort is running, while FINISHED and FAILED mean one already ended;
        // each of these refuses a new abort.
        TaskState state = AutoUpgMain.abortQueue.get(this.jobId);
        if (state != null && (state.equals(TaskState.QUEUED) || state.equals(TaskState.PREPARING) || state.equals(TaskState.IN_PROGRESS))) {
            errorMsg = AppContext.lang.entxt("ABORT_IN_PROGRESS", this.jobId, state.name());
            errorMsgLoc = AppContext.lang.txt("ABORT_IN_PROGRESS", this.jobId, state.name());
            logErrorMsg();
            return;
        }

        if (state != null && state.equals(TaskState.FINISHED)) {
            errorMsg = AppContext.lang.txt("ABORT_DONE", this.jobId, state.name());
            errorMsgLoc = AppContext.lang.txt("ABORT_DONE", this.jobId, state.name());
            logErrorMsg();
            return;
        }

        if (state != null && state.equals(TaskState.FAILED)) {
            errorMsg = AppContext.lang.entxt("ABORT_FAILED", this.jobId, state.name());
            errorMsgLoc = AppContext.lang.txt("ABORT_FAILED", this.jobId, state.name());
            logErrorMsg();
            return;
        }

        // The abort message is prepared only when the job has no queue entry at all; an entry in a
        // state not checked above lets the abort go on without one.
        if (!AutoUpgMain.abortQueue.containsKey(this.jobId)) {
            syncMsg = AppContext.lang.entxt("ABORT_JOB", this.jobId, job.getDbname());
            syncMsgloc = AppContext.lang.txt("ABORT_JOB", this.jobId, job.getDbname());
        }

    }

    private void analyzeRestore(){
        if (job == null) {
            errorMsg = AppContext.lang.txt("RJ_JOB_NOT_EXIST", this.jobId);
            errorMsgLoc = AppContext.lang.txt("RJ_JOB_NOT_EXIST", this.jobId);
            logErrorMsg();
            return;
        }

        if (job.getOperation() != Operation.STOPPED) {
            errorMsg = AppContext.lang.entxt("JF_NOT_STOPPED", this.jobId);
            errorMsgLoc = AppContext.lang.txt("JF_NOT_STOPPED", this.jobId);
            logErrorMsg();
            return;
        }

        // Any abort entry that is not FINISHED blocks restore, so a FAILED abort also prevents it.
        if (AutoUpgMain.abortQueue.containsKey(this.jobId) && AutoUpgMain.abortQueue.get(this.jobId) != TaskState.FINISHED) {
            errorMsg = AppContext.lang.entxt("JF_BEING_ABORTED", this.jobId);
            errorMsgLoc = AppContext.lang.txt("JF_BEING_ABORTED", this.jobId);
            logErrorMsg();
            return;
        }

        if (Restore.restoreInProgress(job)) {
            errorMsg = AppContext.lang.entxt("JF_BEING_RESTORED", this.jobId);
            errorMsgLoc = AppContext.lang.txt("JF_BEING_RESTORED", this.jobId);
            logErrorMsg();
            return;
        }

        // Settings for the job's database must exist; otherwise requireNonNull throws
        // NullPointerException instead of setting a message.
        UpgradeConfig uc = Objects.requireNonNull(AutoUpgMain.settings.getDbSettings(job.getDbname()));
        if (uc.getDbEdition() == DbEdition.SE_EDITION) {
            errorMsg = AppContext.lang.entxt("RJ_JOB_DB_IS_SE", uc.getDbName());
            errorMsgLoc = AppContext.lang.txt("RJ_JOB_DB_IS_SE", uc.getDbName());
            logErrorMsg();
            return;
        }

        if (!uc.isRestoration()) {
            errorMsg = AppContext.lang.entxt("RJ_JOB_DB_NO_BACKUP", uc.getDbName());
            errorMsgLoc = AppContext.lang.txt("RJ_JOB_DB_NO_BACKUP", uc.getDbName());
            logErrorMsg();
            return;
        }

        // Stages are compared by getVal; a job that has not reached GRP cannot be restored.
        if (job.getStage().getVal() < Stage.GRP.getVal()) {
            errorMsg = AppContext.lang.entxt("JF_WRONG_STAGE", this.jobId);
            errorMsgLoc = AppContext.lang.txt("JF_WRONG_STAGE", this.jobId);
            logErrorMsg();
            return;
        }

        // A permitted restore prints no sync message; both fields are cleared so
        // printSyncMsgToConsole does nothing.
        this.syncMsg = null;
        this.syncMsgloc = null;
    }


    private void analyzeResume(){
        if (this.job == null) {
            this.errorMsg = AppContext.lang.entxt("JOB_NOT_EXISTS", this.jobId, "resume");
            this.errorMsgLoc = AppContext.lang.txt("JOB_NOT_EXISTS", this.jobId, "resume");
            logErrorMsg();
            return;
        }

        // A job that already completed successfully cannot be resumed, even if it is stopped.
        if (JobsMonitor.checkForSuccessfulJob(this.job)) {
            this.errorMsg = AppContext.lang.txt("JOB_FINISHED", this.jobId, "resume");
            this.errorMsgLoc = AppContext.lang.txt("JOB_FINISHED", this.jobId, "resume");
            logErrorMsg();
            return;
        }

        if (this.job.getOperation() != Operation.STOPPED) {
            this.errorMsg = AppContext.lang.entxt("JF_NOT_STOPPED", this.jobId);
            this.errorMsgLoc = AppContext.lang.txt("JF_NOT_STOPPED", this.jobId);
            logErrorMsg();
            return;
        }

        // The queue checks follow the same rule as restore: any entry not FINISHED blocks, FAILED
        // included.
        if (AutoUpgMain.abortQueue.containsKey(this.jobId) && AutoUpgMain.abortQueue.get(this.jobId) != TaskState.FINISHED) {
            this.errorMsg = AppContext.lang.entxt("JF_BEING_ABORTED", this.jobId);
            this.errorMsgLoc = AppContext.lang.txt("JF_BEING_ABORTED", this.jobId);
            logErrorMsg();
            return;
        }

        if (AutoUpgMain.restoreQueue.containsKey(this.jobId) && AutoUpgMain.restoreQueue.get(this.jobId) != TaskState.FINISHED) {
            this.errorMsg = AppContext.lang.entxt("JF_BEING_RESTORED", this.jobId);
            this.errorMsgLoc = AppContext.lang.txt("JF_BEING_RESTORED", this.jobId);
            logErrorMsg();
            return;
        }

        this.syncMsg = AppContext.lang.entxt("RESUME_JOB", this.jobId, job.getDbname());
        this.syncMsgloc = AppContext.lang.txt("RESUME_JOB", this.jobId, job.getDbname());
    }


    public Job getJob() {
        // Throws NullPointerException when jobId had no job; for the three handled commands that
        // case already made canContinue false, so check that first.
        return Objects.requireNonNull(job);
    }


    private void logErrorMsg(){
        // Logs only when both forms are set, which every check in this class does.
        if (errorMsg != null && errorMsgLoc != null)
            logger.warn(errorMsg, errorMsgLoc);
    }

    public void printErrorMsgToConsole(){
        if (errorMsgLoc != null)
            System.err.println(errorMsgLoc);
    }

    public void printSyncMsgToConsole(){
        // Logged in both forms, but only the lang.entxt text goes to stdout.
        if (syncMsg != null) {
            logger.info(syncMsg, syncMsgloc);
            System.out.println(syncMsg);
        }
    }

    /**
     * True when no check failed or when the command type was not analyzed.
     */
    public boolean canContinue(){
        return errorMsg == null;
    }



}
