/*
 * Holds the mutable state that the command-line links build up while the program starts. One
 * instance is passed from link to link, and each link reads what earlier links stored and adds its
 * own results. CLIOptionsParser fills in the flags, the parsed CommandLine and the build info.
 * AutoUpgradeLocker reads the lock file path and the logs base and stores the FileLock it takes. A
 * link ends the run by calling one of the stop methods instead of handing the gear on. Nothing
 * here is synchronized, so the fields are written and read by whichever link holds the gear.
 */
package oracle.upgrade.autoupgrade.config;

import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

import org.apache.commons.cli.CommandLine;

/*
 * Everything that takes place during initialization is recorded here
 */
public final class SettingsGear {
    /**
     * Only the two stop methods set this, and both set it to true. Nothing in this class clears it
     * again.
     */
    private boolean stopExecution = false;
    /**
     * Tells an error stop from a normal stop. It only has meaning once stopExecution is true.
     */
    private boolean executionError = false;
    private boolean debug = false;
    /**
     * Stays null unless the mode option was given. toString leaves this line out while it is null.
     */
    private DeployMode deployMode = null;
    /**
     * Defaults to true. CLIOptionsParser sets it to false only when the no-console option is
     * present.
     */
    private boolean console = true;
    private boolean restoreOnFail = false;
    /**
     * The parsed command line. toString calls getOptions on it, so it must be set before toString
     * is used.
     */
    private CommandLine options = null;
    private Map<String, String> buildInfo = null;
    private boolean disableRecovery = false;

    private String logsBase = null;
    private String configFilesBase = null;
    /**
     * A separate value from logsBase. It is reached through get/setGlobalLogsBase and is not
     * printed by toString.
     */
    private String glbLogsBase = null;
    private String userConfigFile = null;
    private String internalConfigFile = null;
    private String stateFile = null;

    private UpgLogger logger = null;
    /**
     * Defaults to true and only changes through setFirstExecution.
     */
    private boolean firstExecution = true;

    /**
     * Both checksums are kept as plain strings. They are only stored here, never computed.
     */
    private String userConfigChecksum = null;
    private String internalConfigChecksum = null;

    private Map<ConfigParameter, String> globalParameters = null;
    /**
     * The only collection created eagerly, so addUserAction works without a setter being called
     * first.
     */
    private Map<ConfigParameter, UserAction> userActions = new HashMap<>();
    /**
     * Keyed by a string, with each value holding its own parameter-to-text map.
     */
    private Map<String, Map<ConfigParameter, String>> dbEntries = null;
    private Map<SysParameter, String> rawSettings = null;
    private List<String> fatalErrors = null;
    private List<UpgradeConfig> upgradeConfigs = null;

    private Settings settings = null;
    /**
     * Set by AutoUpgradeLocker only after tryLock has returned a lock.
     */
    private FileLock fileLock;
    private String lockFile = null;

    @Override
    public String toString() {
        // Builds one "name value" line per field, for example "debug false". The global logs base,
        // state file, checksums and maps are not included.
        StringBuilder sb = new StringBuilder();

        sb.append("debug").append(" ").append(this.debug).append(System.lineSeparator());

        if (this.deployMode != null) {
            sb.append("deployMode").append(" ").append(this.deployMode.name()).append(System.lineSeparator());
        }
        sb.append("console").append(" ").append(this.console).append(System.lineSeparator());
        sb.append("restoreOnFail").append(" ").append(this.restoreOnFail).append(System.lineSeparator());

        sb.append("logsBase").append(" ").append(this.logsBase).append(System.lineSeparator());
        sb.append("configFilesBase").append(" ").append(this.configFilesBase).append(System.lineSeparator());

        sb.append("userConfigFile").append(" ").append(this.userConfigFile).append(System.lineSeparator());
        sb.append("internalConfigFile").append(" ").append(this.internalConfigFile).append(System.lineSeparator());

        // Prints the parsed options as an array text, such as "[a, b]" for two options.
        sb.append("optionsList").append(" ").append(Arrays.toString(this.options.getOptions()))
                .append(System.lineSeparator());

        return sb.toString();
    }

    /**
     * Setter and Getter methods
     */

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public DeployMode getDeployMode() {
        return deployMode;
    }

    public void setDeployMode(DeployMode deployMode) {
        this.deployMode = deployMode;
    }

    public boolean isConsole() {
        return console;
    }

    public void setConsole(boolean console) {
        this.console = console;
    }

    public boolean isRestoreOnFail() {
        return restoreOnFail;
    }

    public void setRestoreOnFail(boolean restoreOnFail) {
        this.restoreOnFail = restoreOnFail;
    }

    public String getInternalConfigFile() {
        return internalConfigFile;
    }

    public void setInternalConfigFile(String internalConfigFile) {
        this.internalConfigFile = internalConfigFile;
    }

    public String getUserConfigFile() {
        return userConfigFile;
    }

    public void setUserConfigFile(String userConfigFile) {
        this.userConfigFile = userConfigFile;
    }

    public CommandLine getOptionsList() {
        return options;
    }

    public void setOptionsList(CommandLine options) {
        this.options = options;
    }

    public String getGlobalLogsBase() {
        return this.glbLogsBase;
    }

    public void setGlobalLogsBase(String base) {
        this.glbLogsBase = base;
    }

    public String getLogsBase() {
        return logsBase;
    }

    public void setLogsBase(String logsBase) {
        this.logsBase = logsBase;
    }

    public String getConfigFilesBase() {
        return configFilesBase;
    }

    public void setConfigFilesBase(String configFilesBase) {
        this.configFilesBase = configFilesBase;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public void setLogger(UpgLogger logger) {
        this.logger = logger;
    }

    public boolean isStopExecution() {
        return stopExecution;
    }

    /**
     * Sets both flags together, so executionError always reflects the most recent stop.
     */
    public void stopExecutionInNormalMode() {
        this.stopExecution = true;
        this.executionError = false;
    }

    public void stopExecutionWithError() {
        this.stopExecution = true;
        this.executionError = true;
    }

    public Map<ConfigParameter, String> getGlobalParameters() {
        return globalParameters;
    }

    /**
     * Keeps the caller's map itself rather than a copy, so later changes the caller makes to it
     * show up here.
     */
    public void setGlobalParameters(Map<ConfigParameter, String> overwriteParams) {
        this.globalParameters = overwriteParams;
    }

    public Map<String, Map<ConfigParameter, String>> getDbEntries() {
        return dbEntries;
    }

    public void setDbEntries(Map<String, Map<ConfigParameter, String>> dbEntries) {
        this.dbEntries = dbEntries;
    }

    public Map<SysParameter, String> getRawSettings() {
        return rawSettings;
    }

    public void setRawSettings(Map<SysParameter, String> rawSettings) {
        this.rawSettings = rawSettings;
    }

    public List<UpgradeConfig> getUpgradeConfigs() {
        return upgradeConfigs;
    }

    public void setUpgradeConfigs(List<UpgradeConfig> upgradeConfigs) {
        this.upgradeConfigs = upgradeConfigs;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public Map<String, String> getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(Map<String, String> buildInfo) {
        this.buildInfo = buildInfo;
    }

    public void setUpgFatalErrors(List<String> fatalErrors) {
        this.fatalErrors = fatalErrors;
    }

    public List<String> getUpgFatalErrors() {
        return this.fatalErrors;
    }

    public boolean isFirstExecution() {
        return firstExecution;
    }

    public void setFirstExecution(boolean firstExecution) {
        this.firstExecution = firstExecution;
    }

    public void setStateFile(String stateFile) {
        this.stateFile = stateFile;
    }

    public String getStateFile() {
        return stateFile;
    }

    public boolean isExecutionError() {
        return executionError;
    }

    /**
     * Returns the live map, so callers can see and change the stored actions directly.
     */
    public Map<ConfigParameter, UserAction> getUserActions() {
        return userActions;
    }

    /**
     * Adding a second action for the same parameter replaces the first one.
     */
    public void addUserAction(ConfigParameter param, UserAction userAction) {
        this.userActions.put(param, userAction);
    }

    public void setFileLock(FileLock fileLock) {
        this.fileLock = fileLock;
    }

    public FileLock getFileLock() {
        return fileLock;
    }

    public void setLockFile(String lockFile) {
        this.lockFile = lockFile;
    }

    public String getLockFile() {
        return lockFile;
    }

    public String getUserConfigChecksum() {
        return userConfigChecksum;
    }

    public void setUserConfigChecksum(String userConfigChecksum) {
        this.userConfigChecksum = userConfigChecksum;
    }

    public String getInternalConfigChecksum() {
        return internalConfigChecksum;
    }

    public void setInternalConfigChecksum(String internalConfigChecksum) {
        this.internalConfigChecksum = internalConfigChecksum;
    }

    /**
     * The value comes from the clear-recovery-data option in CLIOptionsParser.
     */
    public void setDisableRecovery(boolean clearRecoveryData) {
        this.disableRecovery = clearRecoveryData;
    }

    public boolean isDisableRecovery() {
        return disableRecovery;
    }
}
