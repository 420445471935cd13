/*
 * Aborts one running upgrade job by tripping the kill switch of the dispatcher that serves its
 * database, and records each step in AutoUpgMain.abortQueue so other code can see how far the
 * abort has got. The constructor must run first: it samples whether the job was already ABORTED
 * and, if not, marks the queue entry PREPARING. abortJobNo then moves the entry to IN_PROGRESS and
 * finally to FINISHED or FAILED, writes the outcome into the job's details, and drops the
 * dispatcher from the shared table keyed by lower-cased database name. JobFlowController reads
 * those same queue states to refuse a second abort, a restore or a resume while one is pending.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.tracing.Status;

public final class AbortJob {
    private final int jobNo;
    private final UpgLogger logger;
    private final Map<String, AutoUpgDispatcher> dispatchersTable;
    /**
     * Captured once at construction, so a job that turns ABORTED after that is still processed by
     * abortJobNo.
     */
    private final boolean alreadyAborted;

    public AbortJob(int jobNo, Map<String, AutoUpgDispatcher> dispatchersTable, UpgLogger logger) {
        this.jobNo = jobNo;
        this.logger = logger;
        this.dispatchersTable = dispatchersTable;
        // The status is read here rather than in abortJobNo, so the PREPARING mark below is only
        // set for a job that was not yet ABORTED when this instance was built.
        this.alreadyAborted = AutoUpgMain.jobsTable.get(jobNo).getStatus() == Status.ABORTED;

        if (!alreadyAborted) {
            AutoUpgMain.abortQueue.put(jobNo, TaskState.PREPARING);
        }
    }

    public void abortJobNo() {
        Job job = AutoUpgMain.jobsTable.get(jobNo);

        // A job that was already ABORTED is only warned about; its queue entry and its dispatcher
        // entry are left untouched.
        if (alreadyAborted) {
            logger.warn(AppContext.lang.entxt("JOB_ABORT_DOUBLE", job.getJobId(), job.getDbname(), job.getStatusName()),
                AppContext.lang.txt("JOB_ABORT_DOUBLE", job.getJobId(), job.getDbname(), job.getStatusName()));
            return;
        }

        AutoUpgDispatcher dispatcher;
        // Dispatchers are keyed by the lower-cased database name, and the same key is used for the
        // removal at the end.
        dispatcher = dispatchersTable.get(job.getDbname().toLowerCase());
        boolean cleanKill = true;

        //creating killswitch
        try {
            logger.warn(AppContext.lang.entxt("JOB_KILL_SWITCH", jobNo, job.getDbname()),
                    AppContext.lang.txt("JOB_KILL_SWITCH", jobNo, job.getDbname()));
            // IN_PROGRESS is set before the kill switch runs, so JobFlowController refuses another
            // abort, a restore or a resume while the dispatcher is being stopped.
            AutoUpgMain.abortQueue.put(jobNo, TaskState.IN_PROGRESS);
            // killSwitch reports whether the dispatcher stopped cleanly; false leads to the FAILED
            // state below just as an exception does.
            cleanKill = dispatcher.killSwitch();
            logger.warn(AppContext.lang.entxt("JOB_THREAD_CLEAN", jobNo, job.getDbname()),
                    AppContext.lang.txt("JOB_THREAD_CLEAN", jobNo, job.getDbname()));
        } catch (Exception e) {
            // A message containing Constants.ERROR1605 is reported as a stage at which abort is
            // unsupported and is also echoed to stderr; any other exception is logged as a thread
            // error with its stack trace. Both paths put the text in the job's details.
            if (e.getMessage() == null || !e.getMessage().contains(Constants.ERROR1605)) {
                logger.error(AppContext.lang.entxt("JOB_THREAD_ERR", jobNo, job.getDbname(), e.getMessage()), e,
                        AppContext.lang.txt("JOB_THREAD_ERR", jobNo, job.getDbname(), e.getMessage()));
                job.setDetails(AppContext.lang.txt("JOB_THREAD_ERR", jobNo, job.getDbname(), e.getMessage()));
            } else {
                logger.warn(AppContext.lang.entxt("JOB_UNSUPPORTED_STAGE", jobNo, job.getStageName()),
                        AppContext.lang.txt("JOB_UNSUPPORTED_STAGE", jobNo, job.getStageName()));
                job.setDetails(AppContext.lang.txt("JOB_UNSUPPORTED_STAGE", jobNo, job.getStageName()));
                System.err.println(AppContext.lang.txt("JOB_UNSUPPORTED_STAGE", jobNo, job.getStageName()));
            }
            cleanKill = false;
        }
        if (cleanKill) {
            AutoUpgMain.abortQueue.put(jobNo, TaskState.FINISHED);
            job.setDetails(AppContext.lang.txt("JOB_THREAD_DONE", jobNo, job.getDbname()));
            logger.info(AppContext.lang.entxt("JOB_THREAD_DONE", jobNo, job.getDbname()),
                    AppContext.lang.txt("JOB_THREAD_DONE", jobNo, job.getDbname()));
        } else {
            AutoUpgMain.abortQueue.put(jobNo, TaskState.FAILED);
        }

        // Runs whatever the outcome, so a failed abort also loses its dispatcher entry.
        dispatchersTable.remove(job.getDbname().toLowerCase());
    }
}
