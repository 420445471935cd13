/*
 * Holds the run configuration built by SettingsBuilder and looks up the UpgradeConfig for a
 * database or container. Every field is copied from the builder in the package-private
 * constructor. Only the logger and firstExecution can change later, through their setters. Both
 * are transient, so a deserialized copy has a null logger and firstExecution false until the
 * setters are called.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

/** 
 * Upgrade configurations valid at current point in time.
 * Apart from the logger and the first execution flag, 
 * the configuration does not change after being built.
 */
public final class Settings implements Serializable {

	/** Serializable */
	private static final long serialVersionUID = 819938340460470258L;
	/**
	 * Transient: after deserialization it is null until setLogger is called, and
	 * getDbSettings(String) needs it to log a miss.
	 */
	private          transient  UpgLogger            logger;

	private final String                            autoUpgLogs;
	private final String                            configFilePath;
	private final String                            settingsFilePath;
	private final boolean                           console;
	private final DeployMode                        depMode;
	/**
	 * Transient: it reads false after deserialization, which makes autoUpgrade take the
	 * resumed-session path unless setFirstExecution(true) is called.
	 */
	private transient boolean firstExecution;
	private final Map<String, String>               build;
	private final boolean                           debug;
	private final List<UpgradeConfig>               dbs;
	private final Map<SysParameter, String>         sysParams;
	private final boolean                           restoreOnFail;
	private final boolean                           deploy;
	private final String                            configFilesBase;
	private final String                            glbLogsBase;
	private final String                            stateFile;
	private final UserAction 						beforeAction;
	private final UserAction 						afterAction;
	private final String							userConfigChecksum;
	private final String							internalConfigChecksum;

	@Override
	public String toString() {
		// A fixed value, so logging the settings never prints paths or parameters.
		return "Initialized";
	}
	
	/**
	 * Package-private, so instances come only from code in this package such as SettingsBuilder;
	 * the fields hold whatever the builder getters return.
	 */
	Settings(final SettingsBuilder builder) {
		logger = builder.getLogger();
		autoUpgLogs = builder.getAutoUpgLogs();
		configFilePath = builder.getConfigFilePath();
		settingsFilePath = builder.getSettingsFilePath();
		console = builder.isConsole();
		depMode = builder.getDepMode();
		firstExecution = builder.isFirstExecution();
		build = builder.getBuild();
		debug = builder.isDebug();
		dbs = builder.getDbs();
		sysParams = builder.getSysParams();
		restoreOnFail = builder.isRestoreOnFail();
		deploy = builder.isDeploy();
		configFilesBase = builder.getConfigFilesBase();
		stateFile = builder.getStateFile();
		beforeAction = builder.getBeforeAction();
		afterAction = builder.getAfterAction();
		userConfigChecksum = builder.getUserConfigChecksum();
		internalConfigChecksum = builder.getInternalConfigChecksum();
		glbLogsBase = builder.getGlobalLogsBase();
	}
	
	/**
	 * Returns the first entry that matches. For a CDB entry, dbName must match and conName must be
	 * CDB$ROOT or one of its PDB names, for example ("cdb1","pdb2") when pdb2 is listed for cdb1.
	 * A non-CDB entry matches on dbName alone. conName must not be null when a CDB entry has a
	 * matching name, or compareToIgnoreCase throws NullPointerException.
	 */
	public UpgradeConfig getDbSettings(final String dbName, final String conName) {
		for (final UpgradeConfig uc : dbs) {
			if (uc.isCdb()) {
				if (uc.getDbName().compareToIgnoreCase(dbName) == 0) {
					if (conName.compareToIgnoreCase("CDB$ROOT") == 0) {
						return uc;
					} else {
						for (final String pdb : uc.getPdbNamesList()) {
							if (conName.compareToIgnoreCase(pdb) == 0) {
								return uc;
							}
						}
					}
				}
			} else {
				if (uc.getDbName().compareToIgnoreCase(dbName) == 0) {
					return uc;
				}
			}
		}
		// Unlike the one-argument overload, a miss here returns null without logging.
		return null;
	}
	
	public UpgradeConfig getDbSettings(final String dbName) {
		for (final UpgradeConfig uc : dbs) {
			// Matches on name only, ignoring case and whether the entry is a CDB, so the first
			// listed entry with that name wins.
			if (uc.getDbName().equalsIgnoreCase(dbName)) {
				return uc;
			}
		}
		// Logs through the transient logger, so this throws NullPointerException if the logger was
		// never set after deserialization.
		logger.warn(
				AppContext.lang.entxt("SETTINGS_NO_UC", dbName));
		return null;
	}

	public String getAutoUpgLogs() {
		return autoUpgLogs;
	}

	public String getConfigFilePath() {
		return configFilePath;
	}

	public String getSettingsFilePath() {
		return settingsFilePath;
	}

	public boolean isConsole() {
		return console;
	}

	public DeployMode getDepMode() {
		return depMode;
	}

	public boolean isFirstExecution() {
		return firstExecution;
	}

	public Map<String, String> getBuild() {
		return build;
	}

	public boolean isDebug() {
		return debug;
	}

	public List<UpgradeConfig> getDbs() {
		return dbs;
	}

	public String sysParam(final SysParameter parameter) {
		// Map.get returns null for a parameter that was never set.
		return sysParams.get(parameter);
	}

	public boolean isRestoreOnFail() {
		return restoreOnFail;
	}

	public UpgLogger getLogger() {
		return logger;
	}

	public boolean isDeploy() {
		return deploy;
	}

	public String getConfigFilesBase() {
		return configFilesBase;
	}

	public String getGlobalLogsBase() {
		return glbLogsBase;
	}
	
	public String getStateFile() {
		return stateFile;
	}
	
	public void setLogger(UpgLogger logger) {
		this.logger = logger;
	}
	
	public void setFirstExecution(boolean firstExecution) {
		this.firstExecution = firstExecution;
	}
	
	public UserAction getBeforeAction() {
		return beforeAction;
	}

	public UserAction getAfterAction() {
		return afterAction;
	}

	public String getUserConfigChecksum() {
		return userConfigChecksum;
	}

	public String getInternalConfigChecksum() {
		return internalConfigChecksum;
	}
}
