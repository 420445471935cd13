/*
 * Runs the database checks for one job as a tracked stage. It first marks the given stage as
 * preparing, names the job after the database, and then calls the shared AutoUpgChecks object with
 * that stage. Only when that call returns normally does it record the executing/finished state.
 * The four-argument constructor leaves the stage null, so setStage must run before executeStage.
 * killThread calls killSwitch on the same AutoUpgChecks instance that executeStage used.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecuteDbChecks extends BackBone implements IExecFacade {

    private UpgradeConfig uc;
    private AutoUpgChecks upgChecks;
    private UpgLogger logger;
    private Stage stage;

    public ExecuteDbChecks(UpgradeConfig uc, AutoUpgChecks autoUpgChecks, int jobId, UpgLogger logger, Stage stage) {
        this.setJobId(jobId);
        this.upgChecks = autoUpgChecks;
        this.uc = uc;
        this.logger = logger;
        this.stage = stage;
    }

    public ExecuteDbChecks(UpgradeConfig uc, AutoUpgChecks autoUpgChecks, int jobId, UpgLogger logger) {
        this.setJobId(jobId);
        this.upgChecks = autoUpgChecks;
        this.uc = uc;
        this.logger = logger;
        // Null until setStage is called, and executeStage passes this field unchecked to both
        // updateAllFields and runDBChecks.
        this.stage = null;
    }

    @Override
    public void executeStage() throws AutoUpgException {
        this.updateAllFields(this.stage,
                Operation.PREPARING, Status.FINISHED,
                AppContext.lang.txt("CHECKS"));
        // The name is derived, for example dbName "ORCL" gives "ORCL DB CHECKS".
        this.setName(uc.getDbName() + " DB CHECKS");
        logger.info(AppContext.lang.entxt("REQUEST_EXECUTE_DBS"));
        try {
            logger.info(AppContext.lang.entxt("RUNNING_DB_CHECKS"));
            upgChecks.runDBChecks(this.stage);
        } catch (AutoUpgException ex) {
            logger.error(AppContext.lang.entxt("DBCHECKS_ENDED_UNSUCCESSFULLY"));
            throw ex;
        } catch (Exception ex) {
            logger.error(AppContext.lang.entxt("DBCHECKS_ENDED_UNSUCCESSFULLY_DUE_TO", ex.getMessage()));
            // Rethrowing a catch parameter of type Exception compiles through Java's precise
            // rethrow, because the try body only declares AutoUpgException, which is caught above.
            // Only unchecked exceptions therefore reach this block.
            throw ex;
        }
        this.updateOperationAndStatusAndMessage(Operation.EXECUTING, Status.FINISHED, AppContext.lang.entxt("ENDED_CHECKS"));
        logger.info(AppContext.lang.entxt("DBCHECKS_EXECUTED_SUCCESSFULLY"));
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Works on the same AutoUpgChecks object given to the constructor, which is why
     * ExecutionWrapper keeps a single ExecuteDbChecks and reuses it for killing.
     */
    public void killThread() {
        this.upgChecks.killSwitch();
    }

}
