/*
 * Runs the PREUPGRADE stage through AutoUpgPreActions, which runs the database's before action. It
 * marks PREUPGRADE running with the database name, runs the pre actions and marks the stage
 * finished. An AutoUpgException from the actions is logged and rethrown.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.preupgrade.AutoUpgPreActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecutePreupgrade extends BackBone implements IExecFacade {

    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public ExecutePreupgrade(int jobId, UpgradeConfig uc, UpgLogger logger) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStage() throws AutoUpgException {
        try {
            this.updateAllFields(Stage.PREUPGRADE, Operation.EXECUTING, Status.RUNNING, uc.getDbName());
            logger.info(AppContext.lang.entxt("STARTING_PREUPGRADE"));
            AutoUpgPreActions.newInstance(uc, logger, this.getJob().getJobId()).runPreActions();
            this.updateAllFields(Stage.PREUPGRADE, Operation.EXECUTING, Status.FINISHED, uc.getDbName());
        } catch (AutoUpgException e) {
            logger.error(AppContext.lang.entxt("FINISH_PREUPGRADE_ERROR", e.toString()), e);
            throw e;
        }
        logger.info(AppContext.lang.entxt("FINISH_PREUPGRADE_SUCCESSFULLY"));
    }
}
