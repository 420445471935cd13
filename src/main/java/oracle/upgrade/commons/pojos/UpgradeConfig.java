/*
 * The configuration of one database: the values given in the user configuration and the ones read
 * from the database when the configuration was validated, and the table of the job's folders
 * (path/addPath). Only UpgradeConfigBuilder creates it. A value that was not set is "N/A". The
 * "yes"/"no" settings are kept as booleans. Written to disk with the settings, so it is
 * Serializable.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UpgradeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dbName;
    private final String sid;
    private final String sourceVersion;
    private final String compatible;
    private final DeployMode deployMode;
    private final boolean cdb;
    /**
     * Returned as is by getPdbNamesList, so a PDB that a caller removes through the list's
     * iterator is left out of all further work.
     */
    private final ArrayList<String> pdbNamesList;
    private final String startTime;
    private final String sourceHome;
    private final String targetHome;
    private final String sourceBase;
    private final String targetBase;
    private final String logDir;
    private final String upgradeNode;
    private final String sourceTnsAdminDir;
    private final String targetTnsAdminDir;
    private final String localDelDuringUpgradePFile;
    private final String localAddDuringUpgradePFile;
    private final String localDelAfterUpgradePFile;
    private final String localAddAfterUpgradePFile;
    private final String globalDelDuringUpgradePFile;
    private final String globalAddDuringUpgradePFile;
    private final String globalDelAfterUpgradePFile;
    private final String globalAddAfterUpgradePFile;
    private final boolean globalUpgradeXML;
    private final String checkListFile;
    private final boolean runUtlrp;
    private final boolean runTimeZoneUpg;
    private final String targetVersion;
    private final String instanceName;
    private final UserAction beforeAction;
    private final UserAction afterAction;
    private final String customEnv;
    private final boolean removeUnderscoreParameters;
    private final boolean restoration;
    private final DbEdition dbEdition;
    private final String targetCdb;
    private final boolean nCdb20;
    /** Folder of each kind, keyed by the Directories constant name; filled when the job is set up. */
    private final Map<String, String> paths = new ConcurrentHashMap<>();

    UpgradeConfig(UpgradeConfigBuilder b) {
        dbName = b.dbName;
        sid = b.sid;
        sourceVersion = b.version;
        compatible = b.compatible;
        deployMode = b.deployMode;
        cdb = isYes(b.isCDB);
        pdbNamesList = new ArrayList<>();
        if (b.pdbs != null && !b.pdbs.equals("N/A")) {
            for (String pdb : b.pdbs.split(",")) {
                if (!pdb.trim().isEmpty()) {
                    pdbNamesList.add(pdb.trim());
                }
            }
        }
        startTime = b.startTime;
        sourceHome = b.sourceHome;
        targetHome = b.targetHome;
        sourceBase = b.sourceBase;
        targetBase = b.targetBase;
        logDir = b.logDir;
        upgradeNode = b.upgradeNode;
        sourceTnsAdminDir = b.sourceTnsAdminDir;
        targetTnsAdminDir = b.targetTnsAdminDir;
        localDelDuringUpgradePFile = b.localDelDuringUpgradePFiles;
        localAddDuringUpgradePFile = b.localAddDuringUpgradePFiles;
        localDelAfterUpgradePFile = b.localDelAfterUpgradePFiles;
        localAddAfterUpgradePFile = b.localAddAfterUpgradePFiles;
        globalDelDuringUpgradePFile = b.globalDelDuringUpgradePFiles;
        globalAddDuringUpgradePFile = b.globalAddDuringUpgradePFiles;
        globalDelAfterUpgradePFile = b.globalDelAfterUpgradePFiles;
        globalAddAfterUpgradePFile = b.globalAddAfterUpgradePFiles;
        globalUpgradeXML = isYes(b.globalUpgradeXML);
        checkListFile = b.checkListFile;
        runUtlrp = isYes(b.runUtlrp);
        runTimeZoneUpg = isYes(b.runTimeZoneUpg);
        targetVersion = b.targetVersion;
        instanceName = b.instanceName;
        beforeAction = b.beforeAction;
        afterAction = b.afterAction;
        customEnv = b.customEnv;
        removeUnderscoreParameters = isYes(b.removeUnderscoreParameters);
        restoration = isYes(b.restoration);
        dbEdition = b.dbEdition;
        targetCdb = b.targetCdb;
        nCdb20 = b.nCdb20;
    }

    private static boolean isYes(String value) {
        return "yes".equalsIgnoreCase(value);
    }

    public String getDbName() {
        return dbName;
    }

    public String getSID() {
        return sid;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public boolean isCdb() {
        return cdb;
    }

    /**
     * @return the PDBs to work on, in configured order, PDB$SEED included; empty for a non-CDB
     */
    public List<String> getPdbNamesList() {
        return pdbNamesList;
    }

    /**
     * The root is CDB$ROOT in any case; a null container (how non-CDB work is addressed) and the
     * database name of a non-CDB also mean the root.
     */
    public boolean isContainerRoot(String conName) {
        if (conName == null || conName.equalsIgnoreCase("CDB$ROOT")) {
            return true;
        }
        return !cdb && conName.equalsIgnoreCase(dbName);
    }

    /**
     * @return whether conName is one of the PDBs of this configuration, in any case
     */
    public boolean isContainerPDB(String conName) {
        for (String pdb : pdbNamesList) {
            if (pdb.equalsIgnoreCase(conName)) {
                return true;
            }
        }
        return false;
    }

    public String getTargetCdb() {
        return targetCdb;
    }

    public DbEdition getDbEdition() {
        return dbEdition;
    }

    public String getSourceHome() {
        return sourceHome;
    }

    public String getTargetHome() {
        return targetHome;
    }

    public String getSourceVersion() {
        return sourceVersion;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public String getSourceBase() {
        return sourceBase;
    }

    public String getTargetBase() {
        return targetBase;
    }

    public String getSourceTnsAdminDir() {
        return sourceTnsAdminDir;
    }

    public String getTargetTnsAdminDir() {
        return targetTnsAdminDir;
    }

    public String getCustomEnv() {
        return customEnv;
    }

    public String getUpgradeNode() {
        return upgradeNode;
    }

    public String getLogDir() {
        return logDir;
    }

    /**
     * @param key  a Directories constant name
     * @param path the folder
     */
    public void addPath(String key, String path) {
        paths.put(key, path);
    }

    /**
     * @param key a Directories constant name
     * @return the folder, or null before the job's folders were added
     */
    public String path(String key) {
        return paths.get(key);
    }

    public String getCheckListFile() {
        return checkListFile;
    }

    /**
     * @return "now", "N/A" or a time as dd/MM/yyyy HH:mm:ss
     */
    public String getStartTime() {
        return startTime;
    }

    public boolean isRestoration() {
        return restoration;
    }

    public boolean isRunUtlrp() {
        return runUtlrp;
    }

    public boolean isRunTimeZoneUpg() {
        return runTimeZoneUpg;
    }

    public boolean isRemoveUnderscoreParameters() {
        return removeUnderscoreParameters;
    }

    public boolean isGlobalUpgradeXML() {
        return globalUpgradeXML;
    }

    public UserAction getBeforeAction() {
        return beforeAction;
    }

    public UserAction getAfterAction() {
        return afterAction;
    }

    public String getGlobalDelDuringUpgradePFile() {
        return globalDelDuringUpgradePFile;
    }

    public String getGlobalAddDuringUpgradePFile() {
        return globalAddDuringUpgradePFile;
    }

    public String getLocalDelDuringUpgradePFile() {
        return localDelDuringUpgradePFile;
    }

    public String getLocalAddDuringUpgradePFile() {
        return localAddDuringUpgradePFile;
    }

    public String getGlobalDelAfterUpgradePFile() {
        return globalDelAfterUpgradePFile;
    }

    public String getGlobalAddAfterUpgradePFile() {
        return globalAddAfterUpgradePFile;
    }

    public String getLocalDelAfterUpgradePFile() {
        return localDelAfterUpgradePFile;
    }

    public String getLocalAddAfterUpgradePFile() {
        return localAddAfterUpgradePFile;
    }

    /**
     * The configuration as it is logged once built.
     */
    @Override
    public String toString() {
        return "dbname=" + dbName + ", sid=" + sid + ", instance=" + instanceName + ", mode=" + deployMode
                + ", version=" + sourceVersion + ", compatible=" + compatible + ", edition="
                + (dbEdition == null ? "N/A" : dbEdition.getVal()) + ", cdb=" + cdb + ", pdbs=" + pdbNamesList
                + ", source_home=" + sourceHome + ", source_base=" + sourceBase + ", target_home=" + targetHome
                + ", target_base=" + targetBase + ", target_version=" + targetVersion + ", target_cdb=" + targetCdb
                + ", ncdb20=" + nCdb20 + ", log_dir=" + logDir + ", start_time=" + startTime
                + ", upgrade_node=" + upgradeNode + ", source_tns_admin_dir=" + sourceTnsAdminDir
                + ", target_tns_admin_dir=" + targetTnsAdminDir + ", checklist=" + checkListFile
                + ", run_utlrp=" + runUtlrp + ", timezone_upg=" + runTimeZoneUpg
                + ", remove_underscore_parameters=" + removeUnderscoreParameters + ", restoration=" + restoration
                + ", upgradexml=" + globalUpgradeXML + ", before_action=" + beforeAction
                + ", after_action=" + afterAction + ", env=" + customEnv;
    }
}
