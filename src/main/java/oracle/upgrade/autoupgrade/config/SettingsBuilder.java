/*
 * Collects the values of a run for Settings; every setter returns the builder, and create hands it
 * to the Settings constructor, which copies each value through the getters. Whether the run
 * deploys follows from the mode: every mode but ANALYZE changes the database.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * Mutable holder with no synchronization, meant to be filled by one thread and then turned into
 * Settings. Any value never set keeps the Java default: null for references and false for
 * booleans.
 */
public final class SettingsBuilder {
    private UpgLogger logger;
    private String stateFile;
    private String autoUpgLogs;
    private String configFilesBase;
    private String configFilePath;
    private String settingsFilePath;
    private boolean console;
    private DeployMode depMode;
    private boolean firstExecution;
    private Map<String, String> build;
    private boolean debug;
    private List<UpgradeConfig> dbs;
    /**
     * Created empty and final, so getSysParams never returns null even when addSysParams is never
     * called.
     */
    private final Map<SysParameter, String> sysParams = new HashMap<>();
    private boolean restoreOnFail;
    private UserAction beforeAction;
    private UserAction afterAction;
    private String userConfigChecksum;
    private String internalConfigChecksum;
    private String glbLogsBase;

    /**
     * Each setter overwrites the earlier value and returns this, so a run's values can be set in
     * one chain such as new SettingsBuilder().setDebug(true).setDepMode(mode).create().
     */
    public SettingsBuilder setUpgLogger(final UpgLogger logger) { this.logger = logger; return this; }
    public SettingsBuilder setStateFile(final String stateFile) { this.stateFile = stateFile; return this; }
    public SettingsBuilder setAutoUpgLogs(final String autoUpgLogs) { this.autoUpgLogs = autoUpgLogs; return this; }
    public SettingsBuilder setConfigFilesBase(final String configFilesBase) { this.configFilesBase = configFilesBase; return this; }
    public SettingsBuilder setConfigFilePath(final String configFilePath) { this.configFilePath = configFilePath; return this; }
    public SettingsBuilder setSettingsFilePath(final String settingsFilePath) { this.settingsFilePath = settingsFilePath; return this; }
    public SettingsBuilder setConsole(final boolean console) { this.console = console; return this; }
    /**
     * Left null when never set; isDeploy compares null with ANALYZE, finds them different and
     * reports true.
     */
    public SettingsBuilder setDepMode(final DeployMode depMode) { this.depMode = depMode; return this; }
    public SettingsBuilder setFirstExecution(final boolean firstExecution) { this.firstExecution = firstExecution; return this; }
    /**
     * Keeps the caller's map reference as given, so later changes the caller makes to that map
     * show through the getter.
     */
    public SettingsBuilder setBuild(final Map<String, String> build) { this.build = build; return this; }
    public SettingsBuilder setDebug(final boolean debug) { this.debug = debug; return this; }
    /**
     * Keeps the list reference as given; a null list is stored as null.
     */
    public SettingsBuilder setDbs(final List<UpgradeConfig> dbs) { this.dbs = dbs; return this; }
    /**
     * Merges instead of replacing: a key given in a later call overwrites the value from an
     * earlier call, and keys from earlier calls stay. A null argument makes HashMap.putAll throw
     * NullPointerException.
     */
    public SettingsBuilder addSysParams(final Map<SysParameter, String> sysParams) { this.sysParams.putAll(sysParams); return this; }
    public SettingsBuilder setRestoreOnFail(final boolean restoreOnFail) { this.restoreOnFail = restoreOnFail; return this; }
    public SettingsBuilder setBeforeAction(final UserAction beforeAction) { this.beforeAction = beforeAction; return this; }
    public SettingsBuilder setAfterAction(final UserAction afterAction) { this.afterAction = afterAction; return this; }
    public SettingsBuilder setUserConfigChecksum(final String checksum) { this.userConfigChecksum = checksum; return this; }
    public SettingsBuilder setInternalConfigChecksum(final String checksum) { this.internalConfigChecksum = checksum; return this; }
    public SettingsBuilder setGlobalLogsBase(final String glbLogsBase) { this.glbLogsBase = glbLogsBase; return this; }

    /**
     * Each call builds a new Settings from the builder's current values, so the builder can be
     * changed and create called again for another object.
     */
    public Settings create() {
        return new Settings(this);
    }

    /**
     * Package-private getters, so only classes in this package can read the collected values.
     */
    UpgLogger getLogger() { return logger; }
    String getStateFile() { return stateFile; }
    String getAutoUpgLogs() { return autoUpgLogs; }
    String getConfigFilesBase() { return configFilesBase; }
    String getConfigFilePath() { return configFilePath; }
    String getSettingsFilePath() { return settingsFilePath; }
    boolean isConsole() { return console; }
    DeployMode getDepMode() { return depMode; }
    boolean isFirstExecution() { return firstExecution; }
    Map<String, String> getBuild() { return build; }
    boolean isDebug() { return debug; }
    List<UpgradeConfig> getDbs() { return dbs; }
    /**
     * Returns the builder's own map, not a copy, so a caller that changes it changes the builder.
     */
    Map<SysParameter, String> getSysParams() { return sysParams; }
    boolean isRestoreOnFail() { return restoreOnFail; }
    /** Every mode but ANALYZE changes the database. */
    boolean isDeploy() { return depMode != DeployMode.ANALYZE; }
    UserAction getBeforeAction() { return beforeAction; }
    UserAction getAfterAction() { return afterAction; }
    String getUserConfigChecksum() { return userConfigChecksum; }
    String getInternalConfigChecksum() { return internalConfigChecksum; }
    String getGlobalLogsBase() { return glbLogsBase; }
}
