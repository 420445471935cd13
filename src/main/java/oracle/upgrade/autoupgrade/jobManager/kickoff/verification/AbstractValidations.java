/*
 * Shared frame for the pre-start checks of one database. runValidations hands the root's (or
 * non-CDB's) status and open mode to the subclass's checkDB. For a CDB it then walks the
 * configured PDB names, reads each PDB's open mode and status, and applies executeModeRules. A PDB
 * whose state cannot be read, or that cannot be opened, is removed through the iterator from the
 * list returned by getPdbNamesList, so it is left out of further processing. Subclasses supply
 * checkDB and may replace executeModeRules. The final helpers removePDB and openDBinReadWrite are
 * available to them.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff.verification;

import java.util.Iterator;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

abstract class AbstractValidations {
	
	private final UpgLogger logger;
	protected final UpgradeConfig uc;
	protected final Database database;
	
	AbstractValidations(UpgradeConfig uc, UpgLogger logger, Database database) {
		this.database = database;
		this.logger = logger;
		this.uc = uc;
	}
	
	/**
	 * Final so every mode keeps the same order: the root is checked before any PDB is touched.
	 */
	final void runValidations() {
		if (uc.isCdb()) {
			processCDB(uc,database);
		} else {
			processNonCDB(uc,database);
		}
	}
	
	private void processNonCDB(UpgradeConfig uc, Database database) {
		DBStatus dbStatus = database.getDbStatus();
		DBOpenMode openMode = database.getDbOpenMode();
		checkDB(uc,dbStatus,openMode);
	}

	private void processCDB(UpgradeConfig uc, Database database) {
		DBStatus rootDbStatus = database.getDbStatus();
		DBOpenMode rootOpenMode = database.getDbOpenMode();
		checkDB(uc,rootDbStatus,rootOpenMode);
		processPDBs(uc);
	}

	private void processPDBs(UpgradeConfig uc) {
		logger.info(AppContext.lang.entxt("JS_38",uc.getDbName()));						
		Iterator<String> iteratorPdbs = uc.getPdbNamesList().iterator();
		while (iteratorPdbs.hasNext()) {
			String conName = iteratorPdbs.next();
			// A failed read removes the current name and returns null, and the null check below
			// then skips the mode rules for that PDB.
			DBOpenMode pdbOpenMode = getDBOpenMode(iteratorPdbs, conName);
			DBStatus pdbStatus = (pdbOpenMode != null) ? getDBStatus(iteratorPdbs, conName) : null;
			if ((pdbOpenMode != null) && (pdbStatus != null)) {
				executeModeRules(iteratorPdbs, conName, pdbStatus, pdbOpenMode);
			}
		}
	}

	/**
	 * Default rules: PDB$SEED must be read only and is switched to read only if it is not. A
	 * failure there is fatal and surfaces as IllegalStateException. Any other PDB that is MOUNTED
	 * or READ_ONLY is opened READ_WRITE. If that open fails, the PDB is dropped with a warning
	 * instead of failing the database; for example, a MOUNTED PDB that cannot open is removed from
	 * the list.
	 */
	void executeModeRules(Iterator<String> iteratorPdbs, String conName, DBStatus pdbStatus, DBOpenMode pdbOpenMode) {
		boolean containerReadOnly = (pdbOpenMode == DBOpenMode.READ_ONLY);
		boolean isMounted = (pdbStatus == DBStatus.MOUNTED);
		boolean isPdbSeed = conName.equalsIgnoreCase("PDB$SEED");
		if (isPdbSeed) {
			if (!containerReadOnly) {
				try {
					database.setPdbSeedReadOnly();
				} catch (AutoUpgException e) {
					logger.error(AppContext.lang.entxt("JS_37",uc.getDbName(),e.getMessage()), e);
					throw new IllegalStateException("Error preparing PDB$SEED");
				}
			}
			return;
		}
		if (isMounted || containerReadOnly) {
			logger.info(AppContext.lang.entxt("JS_36", uc.getDbName(), conName, pdbStatus.name()));
			try {
				database.dbOpenPDB(DBOpenMode.READ_WRITE, conName);
			} catch (Exception e) {
				removePDB(iteratorPdbs, conName, pdbOpenMode);
			}
		}
	}

	/**
	 * Receives the root's status and open mode; implementations decide whether to log only or to
	 * reopen the database.
	 */
	abstract void checkDB(UpgradeConfig uc, DBStatus dbStatus,DBOpenMode openMode);
	private DBStatus getDBStatus(Iterator<String> iteratorPdbs, String conName) {
		try {
			return database.getDbStatus(conName);
		} catch (AutoUpgException e) {
			operationError(iteratorPdbs, conName);
		}
		return null;
	}
	
	
	private DBOpenMode getDBOpenMode(Iterator<String> iteratorPdbs, String conName) {
		try {
			return database.getDbOpenMode(conName);
		} catch (AutoUpgException e) {
			operationError(iteratorPdbs, conName);
		}
		return null;
	}

	/**
	 * Removes the element last returned by next(), then reports the PDB on the console and in the
	 * log.
	 */
	private void operationError(Iterator<String> iteratorPdbs, String conName) {
		iteratorPdbs.remove();
		System.out.println(AppContext.lang.txt("JS_INIT_ERR", uc.getDbName(),conName));						
		logger.error(AppContext.lang.entxt("JS_INIT_ERR", uc.getDbName(),conName),
					AppContext.lang.txt("JS_INIT_ERR", uc.getDbName(),conName));
	}
	/**
	 * Drops the current PDB from the list and warns on the console and in the log, including the
	 * open mode it was found in.
	 */
	final void removePDB(Iterator<String> iteratorPdbs, String conName, DBOpenMode pdbOpenMode) {
		iteratorPdbs.remove();
		System.out.println(AppContext.lang.txt("JS_PDB_NOT_AVAILABLE",
				conName, uc.getDbName(), pdbOpenMode));						
		logger.warn(AppContext.lang.entxt("JS_PDB_NOT_AVAILABLE",
				conName, uc.getDbName(), pdbOpenMode),
				AppContext.lang.txt("JS_PDB_NOT_AVAILABLE",
						conName, uc.getDbName(), pdbOpenMode));
	}
	/**
	 * Logs and prints the current status and deploy mode, then asks Database to open the database
	 * with status OPEN in READ_WRITE mode.
	 */
	final void openDBinReadWrite(UpgradeConfig uc, DBStatus dbStatus,DBOpenMode openMode,DeployMode mode) {
		logger.info(AppContext.lang.entxt("JS_25", uc.getDbName(),dbStatus.name(), mode.name()),
					    AppContext.lang.txt("JS_25", uc.getDbName(),dbStatus.name(), mode.name()));
		System.out.println(AppContext.lang.txt("JS_25", uc.getDbName(),
				dbStatus.name(), 
				mode.name()));
		database.openDB(DBStatus.OPEN, DBOpenMode.READ_WRITE, uc);
	}

}
