/*
 * Builds an UpgradeConfig. The values every configuration has go to the constructor, all others
 * through the chained setters; a setter given null, like a setter never called, leaves the value
 * "N/A". The "yes"/"no" values (isCDB, runUtlrp, runTimeZoneUpg, removeUnderscoreParameters,
 * restoration and the global upgrade XML flag) become booleans in the built configuration, and
 * pdbs is the comma-separated list of PDB names.
 */
package oracle.upgrade.commons.pojos;

/**
 * Holds every setting in package-private fields until build() hands the whole builder to the
 * UpgradeConfig constructor, so classes in this package, such as UpgradeConfig, can read the
 * fields directly without getters.
 */
public final class UpgradeConfigBuilder {

    /**
     * The five final fields are set only by the constructor and, unlike the setter-backed fields,
     * get no null check, so a null database name or mode stays null.
     */
    final String dbName;
    final String sid;
    final String version;
    final String compatible;
    final DeployMode deployMode;
    /**
     * "N/A" is the same text that orUnset substitutes for null, so a field that was never set and
     * one set to null look identical to the code that reads the builder.
     */
    String isCDB = "N/A";
    String pdbs = "N/A";
    String startTime = "N/A";
    String sourceHome = "N/A";
    String targetHome = "N/A";
    String sourceBase = "N/A";
    String targetBase = "N/A";
    String logDir = "N/A";
    String upgradeNode = "N/A";
    String sourceTnsAdminDir = "N/A";
    String targetTnsAdminDir = "N/A";
    String localDelDuringUpgradePFiles = "N/A";
    String localAddDuringUpgradePFiles = "N/A";
    String localDelAfterUpgradePFiles = "N/A";
    String localAddAfterUpgradePFiles = "N/A";
    String globalDelDuringUpgradePFiles = "N/A";
    String globalAddDuringUpgradePFiles = "N/A";
    String globalDelAfterUpgradePFiles = "N/A";
    String globalAddAfterUpgradePFiles = "N/A";
    String globalUpgradeXML = "N/A";
    String checkListFile = "N/A";
    String runUtlrp = "N/A";
    String runTimeZoneUpg = "N/A";
    String targetVersion = "N/A";
    String instanceName = "N/A";
    String customEnv = "N/A";
    String removeUnderscoreParameters = "N/A";
    String restoration = "N/A";
    String targetCdb = "N/A";
    /**
     * Starts as the valid empty action, but the setter stores whatever it is given, so passing
     * null here replaces that default with null.
     */
    UserAction beforeAction = UserAction.newValidEmptyUserAction();
    UserAction afterAction = UserAction.newValidEmptyUserAction();
    /**
     * Unlike the text fields, the edition has no "N/A" default and stays null unless dbEdition is
     * called.
     */
    DbEdition dbEdition = null;
    boolean nCdb20 = false;

    /**
     * Only these five values are required at construction; everything else keeps its default
     * unless a setter is called, in any order, before build.
     */
    public UpgradeConfigBuilder(String dbName, String oracleSid, String version, String compatible, DeployMode deployMode) {
        this.dbName = dbName;
        this.sid = oracleSid;
        this.version = version;
        this.compatible = compatible;
        this.deployMode = deployMode;
    }

    /**
     * Replaces only null: any non-null value is kept exactly as given, with no check of its
     * content, so "maybe" for a yes/no setting is accepted here.
     */
    private static String orUnset(String value) {
        return value == null ? "N/A" : value;
    }

    /**
     * Kept as text; the conversion to a boolean is left to the built configuration.
     */
    public UpgradeConfigBuilder isCDB(String isCDB) {
        this.isCDB = orUnset(isCDB);
        return this;
    }

    /**
     * Stored as one unsplit string, for example "PDB1,PDB2"; nothing here splits or trims it.
     */
    public UpgradeConfigBuilder pdbs(String pdbs) {
        this.pdbs = orUnset(pdbs);
        return this;
    }

    public UpgradeConfigBuilder startTime(String startTime) {
        this.startTime = orUnset(startTime);
        return this;
    }

    public UpgradeConfigBuilder sourceHome(String sourceHome) {
        this.sourceHome = orUnset(sourceHome);
        return this;
    }

    public UpgradeConfigBuilder targetHome(String targetHome) {
        this.targetHome = orUnset(targetHome);
        return this;
    }

    public UpgradeConfigBuilder sourceBase(String sourceBase) {
        this.sourceBase = orUnset(sourceBase);
        return this;
    }

    public UpgradeConfigBuilder targetBase(String targetBase) {
        this.targetBase = orUnset(targetBase);
        return this;
    }

    public UpgradeConfigBuilder logDir(String logDir) {
        this.logDir = orUnset(logDir);
        return this;
    }

    public UpgradeConfigBuilder upgradeNode(String upgradeNode) {
        this.upgradeNode = orUnset(upgradeNode);
        return this;
    }

    public UpgradeConfigBuilder sourceTnsAdminDir(String sourceTnsAdminDir) {
        this.sourceTnsAdminDir = orUnset(sourceTnsAdminDir);
        return this;
    }

    public UpgradeConfigBuilder targetTnsAdminDir(String targetTnsAdminDir) {
        this.targetTnsAdminDir = orUnset(targetTnsAdminDir);
        return this;
    }

    public UpgradeConfigBuilder localDelDuringUpgradePFiles(String localDelDuringUpgradePFiles) {
        this.localDelDuringUpgradePFiles = orUnset(localDelDuringUpgradePFiles);
        return this;
    }

    public UpgradeConfigBuilder localAddDuringUpgradePFiles(String localAddDuringUpgradePFiles) {
        this.localAddDuringUpgradePFiles = orUnset(localAddDuringUpgradePFiles);
        return this;
    }

    public UpgradeConfigBuilder localDelAfterUpgradePFiles(String localDelAfterUpgradePFiles) {
        this.localDelAfterUpgradePFiles = orUnset(localDelAfterUpgradePFiles);
        return this;
    }

    public UpgradeConfigBuilder localAddAfterUpgradePFiles(String localAddAfterUpgradePFiles) {
        this.localAddAfterUpgradePFiles = orUnset(localAddAfterUpgradePFiles);
        return this;
    }

    public UpgradeConfigBuilder globalDelDuringUpgradePFiles(String globalDelDuringUpgradePFiles) {
        this.globalDelDuringUpgradePFiles = orUnset(globalDelDuringUpgradePFiles);
        return this;
    }

    public UpgradeConfigBuilder globalAddDuringUpgradePFiles(String globalAddDuringUpgradePFiles) {
        this.globalAddDuringUpgradePFiles = orUnset(globalAddDuringUpgradePFiles);
        return this;
    }

    public UpgradeConfigBuilder globalDelAfterUpgradePFiles(String globalDelAfterUpgradePFiles) {
        this.globalDelAfterUpgradePFiles = orUnset(globalDelAfterUpgradePFiles);
        return this;
    }

    public UpgradeConfigBuilder globalAddAfterUpgradePFiles(String globalAddAfterUpgradePFiles) {
        this.globalAddAfterUpgradePFiles = orUnset(globalAddAfterUpgradePFiles);
        return this;
    }

    /**
     * Same null handling as the other text setters, despite the set prefix.
     */
    public UpgradeConfigBuilder setGlobalUpgradeXML(String globalUpgradeXML) {
        this.globalUpgradeXML = orUnset(globalUpgradeXML);
        return this;
    }

    public UpgradeConfigBuilder checkListFile(String checkListFile) {
        this.checkListFile = orUnset(checkListFile);
        return this;
    }

    public UpgradeConfigBuilder runUtlrp(String runUtlrp) {
        this.runUtlrp = orUnset(runUtlrp);
        return this;
    }

    public UpgradeConfigBuilder runTimeZoneUpg(String runTimeZoneUpg) {
        this.runTimeZoneUpg = orUnset(runTimeZoneUpg);
        return this;
    }

    public UpgradeConfigBuilder targetVersion(String targetVersion) {
        this.targetVersion = orUnset(targetVersion);
        return this;
    }

    public UpgradeConfigBuilder instanceName(String instanceName) {
        this.instanceName = orUnset(instanceName);
        return this;
    }

    public UpgradeConfigBuilder customEnv(String customEnv) {
        this.customEnv = orUnset(customEnv);
        return this;
    }

    /**
     * Takes the text value despite the is prefix; a null argument leaves "N/A".
     */
    public UpgradeConfigBuilder isRemoveUnderscoreParameters(String removeUnderscoreParameters) {
        this.removeUnderscoreParameters = orUnset(removeUnderscoreParameters);
        return this;
    }

    public UpgradeConfigBuilder isRestoration(String restoration) {
        this.restoration = orUnset(restoration);
        return this;
    }

    public UpgradeConfigBuilder targetCdb(String targetCdb) {
        this.targetCdb = orUnset(targetCdb);
        return this;
    }

    /**
     * Does not go through orUnset, so null is stored as null rather than falling back to the empty
     * action.
     */
    public UpgradeConfigBuilder beforeAction(UserAction beforeAction) {
        this.beforeAction = beforeAction;
        return this;
    }

    public UpgradeConfigBuilder afterAction(UserAction afterAction) {
        this.afterAction = afterAction;
        return this;
    }

    /**
     * Null is stored as given and is also the default.
     */
    public UpgradeConfigBuilder dbEdition(DbEdition dbEdition) {
        this.dbEdition = dbEdition;
        return this;
    }

    /**
     * @param nCdb20 whether the non-CDB goes into a CDB of release 20 or later
     */
    public UpgradeConfigBuilder setNCdb20(boolean nCdb20) {
        // A primitive, so it cannot be null; it stays false unless this setter is called.
        this.nCdb20 = nCdb20;
        return this;
    }

    public UpgradeConfig build() {
        // Each call creates a new UpgradeConfig from the builder's current field values, so build
        // can be called more than once, and later setter calls affect only later builds.
        return new UpgradeConfig(this);
    }
}
