/*
 * Runs the post-upgrade stage through AutoUpgPostActions. It marks POSTUPGRADE running with the
 * database name, runs the post actions, and marks the stage finished. An AutoUpgException thrown
 * inside the try block is logged with its text and rethrown, and the success message follows only
 * after the try block completes.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.postupgrade.AutoUpgPostActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecutePostUpgrade extends BackBone implements IExecFacade {

    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public ExecutePostUpgrade(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStage() throws AutoUpgException {
        // Built outside the try block, with the job id read from the BackBone job record, so an
        // AutoUpgException from construction skips the error log below.
        AutoUpgPostActions postActions = new AutoUpgPostActions(uc, logger, this.getJob().getJobId());
        try {
            this.updateAllFields(Stage.POSTUPGRADE,
                    Operation.EXECUTING, Status.RUNNING,
                    uc.getDbName());
            logger.info(AppContext.lang.entxt("STARTING_POSTUPGRADE"));
            postActions.runPostActions();
            this.updateAllFields(Stage.POSTUPGRADE,
                    Operation.EXECUTING, Status.FINISHED,
                    uc.getDbName());
        } catch (AutoUpgException e) {
            logger.error(AppContext.lang.entxt("FINISH_POSTUPGRADE_ERROR", e.toString()), e);
            throw e;
        }
        logger.info(AppContext.lang.entxt("FINISH_POSTUPGRADE_SUCCESSFULLY"));
    }

}
