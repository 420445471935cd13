/*
 * Entry point for the pre-start checks, built from Settings through createInstance. On the first
 * execution it walks every configured database, picks the validation subclass that matches the
 * deploy mode, and runs it. On any later execution no database is touched and only a message is
 * logged.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff.verification;

import java.util.Iterator;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * On this class we will verify/prepare the pre-conditions required to start as following 
 * 
 * On UPGRADE, we open the database in OPEN_MIGRATE mode
 * On ANALYZE we skip PDBs that are only mounted
 */
public class InitValidations {
	
	private final Settings settings;
	private final UpgLogger logger;
	
	private InitValidations(Settings settings) {
		this.settings=settings;
		this.logger = settings.getLogger();
	}
	public static InitValidations createInstance(Settings settings) {
		return new InitValidations(settings);
	}


	public void runBootstrapValidations() {
		// Resumed runs log JS_21 and return before any database is checked.
		if (!settings.isFirstExecution()) {
			logger.info(AppContext.lang.entxt("JS_21"));
			return; 
		}
		logger.info(AppContext.lang.entxt("JS_13"));
		logger.info(AppContext.lang.entxt("JS_14",settings.getDbs().size()));
		for (Iterator<UpgradeConfig> iterator = settings.getDbs().iterator(); iterator.hasNext();) {
			UpgradeConfig uc = iterator.next();
			logger.info(AppContext.lang.entxt("JS_23",uc.getDbName()));
			logger.info(AppContext.lang.entxt("JS_22",uc.getDbName()));
			AbstractValidations validations=getValidations(uc);
			// An exception from runValidations, such as the IllegalStateException for PDB$SEED,
			// leaves this loop. Later databases are then not checked and JS_15 is not logged.
			validations.runValidations();
		}
		logger.info(AppContext.lang.entxt("JS_15",settings.getDbs().size()));
	}
	
	private AbstractValidations getValidations(UpgradeConfig uc) {
		
		// DEPLOY and FIXUPS share FixDepValidations and receive the actual mode. Any mode not
		// listed throws IllegalArgumentException carrying the mode name.
		switch (settings.getDepMode()) {
			case UPGRADE:
				return new UpgradeValidations(DeployMode.UPGRADE, uc,logger);
			case DEPLOY:
			case FIXUPS:
				return new FixDepValidations(settings.getDepMode(),uc,settings.getLogger());
			case ANALYZE:
				return new AnalyzeValidations(DeployMode.ANALYZE, uc,settings.getLogger());
			default:
				throw new IllegalArgumentException(settings.getDepMode().name());
		}
	}
}
