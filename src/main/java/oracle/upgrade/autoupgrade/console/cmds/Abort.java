/*
 * Handles the console request to abort one job: the constructor takes the job number from the last
 * space-separated token of the command, then builds a JobFlowController for that number and has it
 * analyze the command at once. detach, requireConfirmation and question all depend on the
 * controller's canContinue answer, while synchronous prints the controller's immediate message.
 * execute marks the job QUEUED in the shared AutoUpgMain.abortQueue before handing the work to
 * AbortJob.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.AbortJob;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.TaskState;

/**
 * This class represents the actions to be followed when executing the command
 * 'abort [job id]' from the console.
 */
public final class Abort extends Cmd {
    private final int jobNo;
    private final UpgLogger logger;
    private final Map<String, AutoUpgDispatcher> dispatchersTable;
    private final JobFlowController jobFlowController;

    public Abort(String cmd, UpgLogger logger, Map<String, AutoUpgDispatcher> dispatchersTable) {
        // Takes everything after the last space, so "abort 105" yields "105"; a command with no
        // space yields the whole string, and a non-numeric token makes Integer.valueOf throw
        // NumberFormatException.
        final String jobNoStr = cmd.substring(cmd.lastIndexOf(" ") + 1);
        jobNo = Integer.valueOf(jobNoStr);
        this.logger = logger;
        this.dispatchersTable = dispatchersTable;
        this.jobFlowController = new JobFlowController(jobNo, logger, this);
        // Analysis runs here in the constructor, before any other method of this command can be
        // called.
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
     * If the job can be aborted, puts the job number in the global abortQueue as
     * queued and starts aborting it; otherwise prints the error message.
     */
    @Override
    public void execute() {
        if (!jobFlowController.canContinue()) {
            jobFlowController.printErrorMsgToConsole();
            return;
        }
        // The QUEUED entry goes into the shared queue before AbortJob starts, so the lsa listing
        // already shows this job while the abort is under way.
        AutoUpgMain.abortQueue.put(jobNo, TaskState.QUEUED);
        AbortJob aborter = new AbortJob(jobNo, dispatchersTable, logger);
        aborter.abortJobNo();
    }

    /*
     * The command is detached only when the job can be aborted.
     */
    @Override
    public boolean detach() {
        return jobFlowController != null && jobFlowController.canContinue();
    }

    /*
     * Confirmation is asked only when the job can be aborted.
     */
    @Override
    public boolean requireConfirmation() {
        return jobFlowController != null && jobFlowController.canContinue();
    }

    /**
     * Confirmation question
     *
     * @return message to be printed inline
     */
    @Override
    public String question() {
        return AppContext.lang.txt("A_1", jobNo);
    }
}
