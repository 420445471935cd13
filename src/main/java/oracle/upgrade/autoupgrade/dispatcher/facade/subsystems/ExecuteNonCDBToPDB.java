/*
 * Runs the stage that converts a non-CDB into a PDB through NonCDBToPDB. It marks NONCDBTOPDB
 * running with the database name, runs the conversion, and marks it finished. An AutoUpgException
 * from the conversion or a status update is logged with its text and rethrown, and the success
 * message is logged only after the try block completes.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDB;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecuteNonCDBToPDB extends BackBone implements IExecFacade {

    private UpgradeConfig uc;
    private UpgLogger logger;
    /**
     * A copy of the constructor's job id, kept alongside the one in BackBone and passed to
     * NonCDBToPDB.
     */
    private int jobId;

    public ExecuteNonCDBToPDB(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
    }

    @Override
    public void executeStage() throws AutoUpgException {
        // Built outside the try block, so an AutoUpgException from this constructor escapes
        // without the FINISH_NONCDB_ERROR log.
        NonCDBToPDB nonCDBToPDB = new NonCDBToPDB(uc, logger, jobId);
        try {
            this.updateAllFields(Stage.NONCDBTOPDB,
                    Operation.EXECUTING, Status.RUNNING,
                    uc.getDbName());
            logger.info(AppContext.lang.entxt("STARTING_NONCDB"));
            nonCDBToPDB.executeNonCDBToPDB();
            this.updateAllFields(Stage.NONCDBTOPDB,
                    Operation.EXECUTING, Status.FINISHED,
                    uc.getDbName());
        } catch (AutoUpgException e) {
            logger.error(AppContext.lang.entxt("FINISH_NONCDB_ERROR", e.toString()), e);
            throw e;
        }
        logger.info(AppContext.lang.entxt("FINISH_NONCDB_SUCCESSFULLY"));
    }

}
