/*
 * Runs the database upgrade stage by delegating to an AutoUpgrade instance and turning its integer
 * result into success or an exception. Exceptions from the upgrade are logged with their message
 * and rethrown unchanged. A nonzero return code is reported as a kill-switch activation and raised
 * as ERROR1419. killUpgrade calls abortAutoUpgrade on the same AutoUpgrade object, so it can act
 * on a run that another ExecuteDbUpgrade wrapping that object started.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ExecuteDbUpgrade extends BackBone implements IExecFacade {

    private final UpgradeConfig uc;
    private final AutoUpgrade auto;
    private final UpgLogger logger;

    public ExecuteDbUpgrade(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgrade autoUpgrade) {
        this.setJobId(jobId);
        this.setName("UPGRADE");
        this.auto = autoUpgrade;
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStage() throws AutoUpgException {
        logger.info(AppContext.lang.entxt("STARTING_DBUPGRADE"));
        // Starts at 0, so only a nonzero value actually returned by runDBUpgrade can trigger the
        // kill-switch branch. An exception leaves the method before that branch.
        int returnStatus = 0;
        try {
            logger.info(AppContext.lang.entxt("EXECUTING_DBUPGRADE"));
            this.updateMessage("Running");
            returnStatus = auto.runDBUpgrade();
        } catch (AutoUpgException ex) {
            logger.info(AppContext.lang.entxt("DBUPGRADE_ERROR", ex.getMessage()), ex);
            throw ex;
        } catch (RuntimeException ex) {
            logger.error(AppContext.lang.entxt("DBUPGRADE_ERROR", ex.getMessage()), ex);
            throw ex;
        } catch (Exception ex) {
            logger.error(AppContext.lang.entxt("DBUPGRADE_ERROR", ex.getMessage()), ex);
            throw ex;
        }

        // Any nonzero code, for example 1, is treated as the kill switch. The failure is raised as
        // ERROR1419 so the caller cannot mistake it for success.
        if (returnStatus != 0) {
            logger.info(AppContext.lang.entxt("DBUPGRADE_ERROR", "KILLSWITCH_UPGRADE_ACTIVED"));
            throw new AutoUpgException(Constants.ERROR1419);
        }
        logger.info(AppContext.lang.entxt("FINISH_DBUPGRADE"));
    }

    public void killUpgrade() {
        this.auto.abortAutoUpgrade(null);
        logger.info(AppContext.lang.entxt("DBUPGRADE_KILLED"));
    }
}
