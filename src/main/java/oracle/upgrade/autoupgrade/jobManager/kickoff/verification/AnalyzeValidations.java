/*
 * Validation rules for ANALYZE mode, run against the source database without changing its state. A
 * READ_ONLY root is only logged. A PDB that is only MOUNTED is dropped from the PDB list instead
 * of being opened. Because executeModeRules is overridden, PDB$SEED and read-only PDBs are left as
 * they are.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff.verification;

import java.util.Iterator;

import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

class AnalyzeValidations extends AbstractValidations {
	private final UpgLogger logger;
	private final DeployMode mode;

	AnalyzeValidations(DeployMode mode, UpgradeConfig uc, UpgLogger logger) {
		// Database.useSource is used with the SETUP stage name, so status and open-mode reads go
		// to the source database.
		super(uc, logger, Database.useSource(logger, uc, Stage.SETUP.name()));
		this.mode = mode;
		this.logger = logger;
	}

	@Override
	public void checkDB(UpgradeConfig uc, DBStatus dbStatus,DBOpenMode openMode) {
		if (openMode == DBOpenMode.READ_ONLY) {
			logger.info(AppContext.lang.entxt("JS_35",uc.getDbName(),openMode,mode.name()));						
		}
	}

	@Override
	public void executeModeRules(Iterator<String> iteratorPdbs, String conName, DBStatus pdbStatus, DBOpenMode pdbOpenMode) {
		boolean isMounted = (pdbStatus == DBStatus.MOUNTED);
		// Only MOUNTED matters here; any other status keeps the PDB in the list untouched.
		if (isMounted) {
			removePDB(iteratorPdbs, conName, pdbOpenMode);
		}
	}

}
