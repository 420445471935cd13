/*
 * Validation rules for UPGRADE mode, run against the target database. The root is brought to
 * OPEN_MIGRATE in READ_WRITE unless it is already there. Every PDB not already in OPEN_MIGRATE,
 * PDB$SEED included, is opened for upgrade. A PDB other than PDB$SEED that fails to open is
 * dropped from the list instead of failing the database.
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

class UpgradeValidations extends AbstractValidations {
	private final UpgLogger logger;
	/**
	 * A second Database instance from its own useTarget call; this class's overrides use it, while
	 * the base class's PDB reads use the instance passed to super.
	 */
	private final Database database;
	private final DeployMode mode;
	
	public UpgradeValidations(DeployMode mode,UpgradeConfig uc, UpgLogger logger) {
		super(uc, logger, Database.useTarget(logger, uc, Stage.SETUP.name()));
		this.mode = mode;
		this.logger = logger;
		this.database = Database.useTarget(logger, uc, Stage.SETUP.name());
	}

	@Override
	void checkDB(UpgradeConfig uc, DBStatus dbStatus, DBOpenMode openMode) {
		// Both conditions must hold to skip. For example, status OPEN with READ_WRITE still
		// reopens the database as OPEN_MIGRATE.
		if (!((dbStatus == DBStatus.OPEN_MIGRATE) && (openMode == DBOpenMode.READ_WRITE))) {
			logger.info(AppContext.lang.entxt("JS_25",uc.getDbName(),
						dbStatus.name(),mode.name()),
					    AppContext.lang.txt("JS_25",uc.getDbName(),
										  dbStatus.name(),mode.name()));
			System.out.println(AppContext.lang.txt("JS_25",uc.getDbName(),
					  dbStatus.name(),mode.name()));
			database.openDB(DBStatus.OPEN_MIGRATE, DBOpenMode.READ_WRITE, uc);
		}
	}
	
	@Override
	public void executeModeRules(Iterator<String> iteratorPdbs, String conName, DBStatus pdbStatus, DBOpenMode pdbOpenMode) {
		boolean isMigrate = (pdbStatus == DBStatus.OPEN_MIGRATE);
		boolean isPdbSeed = conName.equalsIgnoreCase("PDB$SEED");
		// PDB$SEED is opened here outside any try, so a failure for it propagates. The block below
		// then also applies to it, since it is not in migrate.
		if (isPdbSeed && !isMigrate) {
			database.dbOpenPdbForUpgrade("PDB$SEED");
		}
		if (!isMigrate) {
			logger.info(AppContext.lang.entxt("JS_36", uc.getDbName(), conName, pdbStatus.name()));
			try {
				// Failure drops the PDB from the list; the exception itself is not logged here.
				database.dbOpenPdbForUpgrade(conName);
			} catch (Exception e) {
				removePDB(iteratorPdbs, conName, pdbOpenMode);
			}
		}
	}

}
