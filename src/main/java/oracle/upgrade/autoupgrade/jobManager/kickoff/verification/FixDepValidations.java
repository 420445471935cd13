/*
 * Validation rules for FIXUPS and DEPLOY mode, run against the source database, which both modes
 * change. A root that is not OPEN in READ_WRITE is reopened that way. The PDBs follow the default
 * rules: PDB$SEED read only, any other mounted or read-only PDB opened READ_WRITE.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff.verification;

import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

class FixDepValidations extends AbstractValidations {
	private final DeployMode mode;

	FixDepValidations(DeployMode mode, UpgradeConfig uc, UpgLogger logger) {
		super(uc, logger, Database.useSource(logger, uc, Stage.SETUP.name()));
		this.mode = mode;
	}

	@Override
	void checkDB(UpgradeConfig uc, DBStatus dbStatus, DBOpenMode openMode) {
		if (!((dbStatus == DBStatus.OPEN) && (openMode == DBOpenMode.READ_WRITE))) {
			openDBinReadWrite(uc, dbStatus, openMode, mode);
		}
	}
}
