/*
 * Creates a guaranteed restore point for the job's database as the GRP stage. It selects the
 * connection target, marks GRP running, delegates to Grp.createGRP, and marks GRP finished.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecuteGRP extends BackBone implements IExecFacade {

    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public ExecuteGRP(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStage() throws AutoUpgException {
        String conn;
        // A CDB always uses the root container name "CDB$ROOT", while a non-CDB uses its SID.
        if (uc.isCdb()) {
            conn = "CDB$ROOT";
        } else {
            conn = uc.getSID();
        }
        updateAllFields(Stage.GRP, Operation.EXECUTING, Status.RUNNING, "");
        // Takes the job id from the BackBone job record set in the constructor, not from a field
        // of this class.
        Grp grp = new Grp(uc, logger, this.getJob().getJobId());
        // If createGRP throws, the FINISHED update below never runs and the exception reaches the
        // caller unchanged.
        grp.createGRP(conn);
        updateAllFields(Stage.GRP, Operation.EXECUTING, Status.FINISHED, "");

    }

}
