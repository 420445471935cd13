/*
 * Handles the console request to resume one stopped job: the constructor takes the job number from
 * the last space-separated token of the command, then builds a JobFlowController for that number
 * and has it analyze the command at once (the job must exist, not have finished successfully, be
 * STOPPED and have no unfinished abort or restore). execute gives the job a fresh dispatcher on the
 * jobs scheduler, the way ReExecutionFlow re-queues the jobs of an earlier run; the dispatcher goes
 * on from the stage the job stopped in.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This class represents the actions to be followed when executing the command
 * 'resume -job [job id]' from the console.
 */
public final class Resume extends Cmd {
    private final int jobNo;
    private final UpgLogger logger;
    private final ScheduledExecutorService scheduler;
    private final Map<String, AutoUpgDispatcher> dispatchersTable;
    private final JobFlowController jobFlowController;

    public Resume(String cmd, UpgLogger logger, ScheduledExecutorService scheduler,
                  Map<String, AutoUpgDispatcher> dispatchersTable) {
        jobNo = Integer.valueOf(cmd.substring(cmd.lastIndexOf(" ") + 1));
        this.logger = logger;
        this.scheduler = scheduler;
        this.dispatchersTable = dispatchersTable;
        this.jobFlowController = new JobFlowController(jobNo, logger, this);
        this.jobFlowController.analyzeCommand();
    }

    /**
     * Prints the synchronous part of the command output to the console.
     */
    @Override
    public void synchronous() {
        jobFlowController.printSyncMsgToConsole();
    }

    /**
     * If the job can be resumed, schedules a new dispatcher for it; otherwise prints the error
     * message.
     */
    @Override
    protected void execute() {
        if (!jobFlowController.canContinue()) {
            jobFlowController.printErrorMsgToConsole();
            return;
        }
        final Job job = jobFlowController.getJob();
        final UpgradeConfig uc = AutoUpgMain.settings.getDbSettings(job.getDbname());
        if (uc == null) {
            System.err.println(AppContext.lang.txt("JM_ERR_RESUMING", jobNo, job.getDbname(), jobNo));
            logger.warn(AppContext.lang.entxt("JM_ERR_RESUMING", jobNo, job.getDbname(), jobNo),
                    AppContext.lang.txt("JM_ERR_RESUMING", jobNo, job.getDbname(), jobNo));
            return;
        }
        final AutoUpgDispatcher dispatcher = new AutoUpgDispatcher(uc, jobNo,
                Utilities.createLogger(job, uc), AutoUpgMain.settings);
        // Same key as the launch flows, so abort finds the new dispatcher.
        dispatchersTable.put(uc.getDbName().toLowerCase(), dispatcher);
        scheduler.submit(dispatcher);
        logger.info(AppContext.lang.entxt("JM_JOB_RESUMED", uc.getSID(), jobNo));
    }

    /*
     * The command is detached only when the job can be resumed.
     */
    @Override
    public boolean detach() {
        return jobFlowController != null && jobFlowController.canContinue();
    }
}
