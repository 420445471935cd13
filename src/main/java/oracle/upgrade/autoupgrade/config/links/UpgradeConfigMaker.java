/*
 * Validates the parsed global and per-database settings once and turns each database entry into an
 * UpgradeConfig. The SettingsGear carries the shared state: it supplies the deploy mode, global
 * parameters and database entries, and receives the global user actions, the finished configs or
 * the stop flag. Global pfiles and the global before and after actions are checked first. Then
 * each entry is resolved against the globals and checked by UpgradeConfigValidator in a fixed
 * order before its config is built. The next link runs only if nothing set the stop flag.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * One link in a CLILink chain: process either hands the gear to nextLink or sets the gear's stop
 * flag and returns without calling it, so later links run only after a clean pass.
 */
public final class UpgradeConfigMaker
        extends CLILink {

    /**
     * Set at the start of process and also read by checkPfiles, so checkPfiles may only run after
     * process has assigned it.
     */
    private UpgLogger logger = null;

    @Override
    public void process(SettingsGear gear) {
        this.logger = gear.getLogger();
        // On any run after the first, all validation is skipped and the gear goes straight to the
        // next link, so the configs already stored on the gear stay as they are.
        if (!gear.isFirstExecution()) {
            this.logger.info(AppContext.lang.entxt("SKIP", this.getClass().getName()));
            nextLink(gear);
            return;
        }
        this.logger.debug(this.getClass().getName());
        /// cache deploy-mode
        DeployMode deployMode = gear.getDeployMode();
        /// create UpgradeConfigValidator to run further validations
        UpgradeConfigValidator ucv = new UpgradeConfigValidator(logger, deployMode);
        /// container of final UpgradeConfigs
        List<UpgradeConfig> upgradeConfigs = new ArrayList<UpgradeConfig>();
        // Chooses which home the database checks use and whether source-side checks and
        // source_base derivation run: in UPGRADE mode they are skipped and the target home is used
        // instead.
        boolean isUpgrade = gear.getDeployMode().equals(DeployMode.UPGRADE);
        /// global parameters
        String removeUnderParamGlobal = gear.getGlobalParameters().get(ConfigParameters.removeUnderscoreParametersGlobal);
        String restorationGlobal = gear.getGlobalParameters().get(ConfigParameters.restorationGlobal);
        /// extract pfiles from globals
        Map<ConfigParameter, String> gParams = gear.getGlobalParameters();
        // These global values are copied into every built config unchanged; each database gets its
        // own local pfile values on top.
        String gDelDuringUpgradePfile = gParams.get(ConfigParameters.delDuringUpgGlobal);
        String gAddDuringUpgradePfile = gParams.get(ConfigParameters.addDuringUpgGlobal);
        String gDelAfterUpgradePfile = gParams.get(ConfigParameters.delAfterUpgGlobal);
        String gAddAfterUpgradePfile = gParams.get(ConfigParameters.addAfterUpgGlobal);
        String gUpgradeXML = gParams.get(ConfigParameters.upgradeXML);
        String gTargetVersion = gParams.get(ConfigParameters.targetVersion);
        String gTargetHome = gParams.get(ConfigParameters.targetHome);
        String gTargetBase = gParams.get(ConfigParameters.targetBase);
        // Keyed by file value, not by parameter, so equal values collapse into one entry: if the
        // del-during and add-after files are the same string, that file is checked once, against
        // the add-after reference, which the later put replaced. Insertion order still sets the
        // order of the checks.
        Map<String, String> globalPfiles = new LinkedHashMap<>();
        globalPfiles.put(gDelDuringUpgradePfile, ConfigParameters.delDuringUpgGlobal.getFullKey()); // del-during
        globalPfiles.put(gAddDuringUpgradePfile, ConfigParameters.addDuringUpgGlobal.getFullKey()); // add-during
        globalPfiles.put(gDelAfterUpgradePfile, ConfigParameters.delAfterUpgGlobal.getFullKey()); // del-after
        globalPfiles.put(gAddAfterUpgradePfile, ConfigParameters.addAfterUpgGlobal.getFullKey()); // add-after
        this.logger.debug("validating global pfiles");
        // A global failure returns at once, without the UCM_6 summary logged after the loop,
        // because no database entry has been looked at yet.
        if (!this.checkPfiles(globalPfiles)) {
            gear.stopExecutionWithError();
            return;
        }
        this.logger.debug("validating global user-defined before action");
        UserAction beforeActionGlobal = ucv.validateAction(gear.getGlobalParameters().get(ConfigParameters.beforeActionGlobal));
        if (!beforeActionGlobal.isValid()) {
            System.err.println(AppContext.lang.txt("UCM_1", beforeActionGlobal.getScript()));
            gear.stopExecutionWithError();
            return;
        }
        // A global action must validate and must also not be of SQL type; the per-database actions
        // below are only checked for validity, so SQL is accepted there.
        if (beforeActionGlobal.getActionType() == UserAction.Type.SQL) {
            System.err.println(AppContext.lang.txt("UCM_7", beforeActionGlobal.getScript()));
            gear.stopExecutionWithError();
            return;
        }
        // The validated global actions are stored on the gear, not in each UpgradeConfig, which
        // only carries the local before and after actions.
        gear.addUserAction(ConfigParameters.beforeActionGlobal, beforeActionGlobal);
        this.logger.debug("validating global user-defined before action");
        UserAction afterActionGlobal = ucv.validateAction(gear.getGlobalParameters().get(ConfigParameters.afterActionGlobal));
        if (!afterActionGlobal.isValid()) {
            System.err.println(AppContext.lang.txt("UCM_3", afterActionGlobal.getScript()));
            gear.stopExecutionWithError();
            return;
        }
        if (afterActionGlobal.getActionType() == UserAction.Type.SQL) {
            System.err.println(AppContext.lang.txt("UCM_2", afterActionGlobal.getScript()));
            gear.stopExecutionWithError();
            return;
        }
        gear.addUserAction(ConfigParameters.afterActionGlobal, afterActionGlobal);
        Map<String, Map<ConfigParameter, String>> dbEntries = gear.getDbEntries();
        // Entries are handled in the map's iteration order, and the configs are added in that
        // order. Each failed check sets the stop flag and breaks out of the loop, so the remaining
        // entries are not processed and no configs are handed on.
        for (Map.Entry<String, Map<ConfigParameter, String>> entry : dbEntries.entrySet()) {
            String prefix = entry.getKey();
            Map<ConfigParameter, String> dbEntry = entry.getValue();
            this.logger.info(AppContext.lang.txt("UCM_4", prefix));
            this.logger.debug("dbEntry " + prefix);
            // final db parameters
            String dbName = dbEntry.get(ConfigParameters.dbName);
            String oracleSid = dbEntry.get(ConfigParameters.sid);
            String sourceHome = dbEntry.get(ConfigParameters.sourceHome);
            String startTime = dbEntry.get(ConfigParameters.startTime);
            String rawPdbs = dbEntry.get(ConfigParameters.pdbs);
            String logDir = dbEntry.get(ConfigParameters.logDir);
            String checklist = dbEntry.get(ConfigParameters.checkList);
            String upgradeNode = dbEntry.get(ConfigParameters.upgradeNode);
            String sourceTnsAdminDir = dbEntry.get(ConfigParameters.sourceTnsAdminDir);
            String targetTnsAdminDir = dbEntry.get(ConfigParameters.targetTnsAdminDir);
            String rawRunUtlrp = dbEntry.get(ConfigParameters.runUtlrp);
            String rawTimezoneUpg = dbEntry.get(ConfigParameters.timezoneUpg);
            ///// get PFiles /////
            String delDuringUpgradePfile = dbEntry.get(ConfigParameters.delDuringUpgLocal);
            String addDuringUpgradePfile = dbEntry.get(ConfigParameters.addDuringUpgLocal);
            String delAfterUpgradePfile = dbEntry.get(ConfigParameters.delAfterUpgLocal);
            String addAfterUpgradePfile = dbEntry.get(ConfigParameters.addAfterUpgLocal);
            ///// get User-Actions /////
            String rawBeforeAction = dbEntry.get(ConfigParameters.beforeActionLocal);
            String rawAfterAction = dbEntry.get(ConfigParameters.afterActionLocal);
            ///// get customEnv /////
            String customEnv = dbEntry.get(ConfigParameters.env);
            ///// target cdb param /////
            String targetCdb = dbEntry.get(ConfigParameters.targetCdbLocal);
            // Stays unassigned only on paths that break, so it always holds a value when the
            // builder reads it.
            String sourceBase;
            // Outside UPGRADE mode the source side must be checked: source_home must be a
            // directory and must match the SID, ORACLE_BASE is derived from them, and the source
            // TNS directory is validated.
            if (!isUpgrade) {
                this.logger.debug("validating directories[" + prefix + "]");
                /// validate source_home
                if (!Utilities.validateDirectory(sourceHome, "source_home", logger)) {
                    gear.stopExecutionWithError();
                    break;
                }
                /// validate oracle_sid
                this.logger.debug("validating oracle_home and oracle_sid [" + prefix + "]");
                if (!ucv.validateOHSid(sourceHome, oracleSid, false)) {
                    gear.stopExecutionWithError();
                    break;
                }
                /// deriving ORACLE_BASE
                this.logger.debug("deriving oracle_base [" + prefix + "]");
                sourceBase = ucv.getOracleBase(sourceHome, oracleSid, false);
                // The validator signals a failed derivation with the string "N/A" rather than
                // null, so that exact value stops execution.
                if (sourceBase.equals("N/A")) {
                    gear.stopExecutionWithError();
                    break;
                }
                if (!Utilities.validateDirectory(sourceBase, "source_base", logger)) {
                    gear.stopExecutionWithError();
                    break;
                }
                if (!ucv.validateTNSFile(sourceTnsAdminDir, "source_tns_admin_dir")) {
                    gear.stopExecutionWithError();
                    break;
                }
            } else {
                // In UPGRADE mode no source base is derived; the placeholder "N/A" is what goes
                // into the config.
                sourceBase = "N/A";
            }
            this.logger.debug("looking for target_home [" + prefix + "]");
            String targetHome;
            // Calls equals directly on the entry's value, so every entry must carry a value for
            // target_home. "N/A" there means the global target_home is used. The same fallback
            // rule applies below to remove_underscore_parameters, target_base, target_version and
            // restoration.
            if (dbEntry.get(ConfigParameters.targetHome).equals("N/A")) {
                targetHome = gTargetHome;
            } else {
                targetHome = dbEntry.get(ConfigParameters.targetHome);
            }
            // Every database query below (SID check, availability, edition, version, compatible,
            // CDB, instance name, PDB list) runs against this home: the target home in UPGRADE
            // mode and the source home otherwise.
            String oracleHome = isUpgrade ? targetHome : sourceHome;
            this.logger.debug("looking for remove_underscore_parameters [" + prefix + "]");
            String rawRemoveUnderParam;
            if (dbEntry.get(ConfigParameters.removeUnderscoreParametersLocal).equals("N/A")) {
                rawRemoveUnderParam = removeUnderParamGlobal;
            } else {
                rawRemoveUnderParam = dbEntry.get(ConfigParameters.removeUnderscoreParametersLocal);
            }
            // The third argument is the fallback passed to the validator: "no" here, whereas
            // restoration below passes "yes".
            String removeUnderParam = ucv.validateYesNoValue(ConfigParameters.removeUnderscoreParametersLocal.getFullKey(), rawRemoveUnderParam, "no");
            this.logger.debug("looking for target_base [" + prefix + "]");
            String rawTargetBase;
            if (dbEntry.get(ConfigParameters.targetBase).equals("N/A")) {
                rawTargetBase = gTargetBase;
            } else {
                rawTargetBase = dbEntry.get(ConfigParameters.targetBase);
            }
            this.logger.debug("looking for target_version [" + prefix + "]");
            String rawTargetVersion;
            if (dbEntry.get(ConfigParameters.targetVersion).equals("N/A")) {
                rawTargetVersion = gTargetVersion;
            } else {
                rawTargetVersion = dbEntry.get(ConfigParameters.targetVersion);
            }
            this.logger.debug("looking for before_upgrade action[" + prefix + "]");
            UserAction beforeAction = ucv.validateAction(rawBeforeAction);
            if (!beforeAction.isValid()) {
                gear.stopExecutionWithError();
                break;
            }
            this.logger.debug("looking for after_upgrade action[" + prefix + "]");
            UserAction afterAction = ucv.validateAction(rawAfterAction);
            if (!afterAction.isValid()) {
                gear.stopExecutionWithError();
                break;
            }
            Map<String, String> pfiles = new LinkedHashMap<>();
            pfiles.put(delDuringUpgradePfile, ConfigParameters.delDuringUpgLocal.getName()); // del-during
            pfiles.put(addDuringUpgradePfile, ConfigParameters.addDuringUpgLocal.getName()); // add-during
            pfiles.put(delAfterUpgradePfile, ConfigParameters.delAfterUpgLocal.getName()); // del-after
            pfiles.put(addAfterUpgradePfile, ConfigParameters.addAfterUpgLocal.getName()); // add-after

            this.logger.debug("validating oracle_home and oracle_sid [" + prefix + "]");
            // Runs for every mode and passes isUpgrade as the last argument, unlike the earlier
            // source-side call, which always passes false.
            if (!ucv.validateOHSid(oracleHome, oracleSid, isUpgrade)) {
                gear.stopExecutionWithError();
                break;
            }
            this.logger.debug("looking for database available [" + prefix + "]");
            if (!ucv.isDbUp(oracleHome, oracleSid)) {
                gear.stopExecutionWithError();
                break;
            }
            this.logger.debug("Getting Database Edition [" + prefix + "]");
            DbEdition dbEdition = ucv.getDbEdition(dbName, oracleHome, oracleSid);
            // An XE edition database stops execution, so no config is ever built for it.
            if (dbEdition == DbEdition.XE_EDITION) {
                gear.stopExecutionWithError();
                break;
            }
            String restoration;
            // For SE edition restoration is fixed to "no" and any local or global restoration
            // setting is ignored. Other editions resolve it from the local value, then the global
            // value, then the default "yes".
            if (dbEdition == DbEdition.SE_EDITION) {
                restoration = "no";
            } else {
                this.logger.debug("looking for restoration [" + prefix + "]");
                String rawRestoration;
                if (dbEntry.get(ConfigParameters.restorationLocal).equals("N/A")) {
                    rawRestoration = restorationGlobal;
                } else {
                    rawRestoration = dbEntry.get(ConfigParameters.restorationLocal);
                }
                restoration = ucv.validateYesNoValue(ConfigParameters.restorationLocal.getFullKey(), rawRestoration, "yes");
            }
            this.logger.debug("validating database name [" + prefix + "]");
            if (!ucv.validateDbName(oracleHome, oracleSid, dbName)) {
                gear.stopExecutionWithError();
                break;
            }
            this.logger.debug("finding database version [" + prefix + "]");
            // Each find call below reports failure by returning null, and any null stops
            // execution. The version lookup also receives the deploy mode.
            String version = ucv.findDBVersion(oracleHome, oracleSid, dbName, gear.getDeployMode());
            if (version == null) {
                gear.stopExecutionWithError();
                break;
            }
            this.logger.debug("finding database compatible [" + prefix + "]");
            String compatible = ucv.findDBCompatible(oracleHome, oracleSid, dbName);
            if (compatible == null) {
                gear.stopExecutionWithError();
                break;
            }
            this.logger.debug("finding database cdb value [" + prefix + "]");
            String isCDB = ucv.findCDBValue(version, oracleHome, oracleSid, dbName);
            if (isCDB == null) {
                gear.stopExecutionWithError();
                break;
            }
            this.logger.debug("finding instance name [" + prefix + "]");
            String instanceName = ucv.findInstanceName(oracleHome, oracleSid, dbName);
            if (instanceName == null) {
                gear.stopExecutionWithError();
                break;
            }
            this.logger.debug("deriving target home oracle_base [" + prefix + "]");
            // The target base is derived from the target home and the resolved raw value; it is
            // not taken as given.
            String targetBase = ucv.findTargetBase(targetHome, oracleSid, rawTargetBase, dbName);
            if (targetBase == null) {
                gear.stopExecutionWithError();
                break;
            }
            this.logger.debug("double checking target version [" + prefix + "]");
            // The resolved raw version is checked against the target home and then validated. The
            // major version taken from it drives the rule below.
            String targetVersion = ucv.findTargetVersion(rawTargetVersion, targetHome, oracleSid);
            if (targetVersion == null) {
                gear.stopExecutionWithError();
                break;
            }
            this.logger.debug("validating final target version [" + prefix + "]");
            if (!ucv.validateTargetVersion(targetVersion)) {
                gear.stopExecutionWithError();
                break;
            }
            this.logger.debug("validating ncdb20 [" + prefix + "]");
            int majorVersion = ucv.getMajorVersion(targetVersion);
            // In DEPLOY mode a target whose major version is 20 or higher needs a local
            // target_cdb. For example, a resolved target version of 21 gives majorVersion 21 ≥ 20,
            // so a target_cdb of "N/A" logs UCM_16 and stops.
            if (deployMode == DeployMode.DEPLOY
                    && majorVersion >= 20 && targetCdb.equals("N/A")) {
                this.logger.error(AppContext.lang.entxt("UCM_16", oracleSid), AppContext.lang.txt("UCM_16", oracleSid));
                System.err.println(AppContext.lang.txt("UCM_16", oracleSid));
                gear.stopExecutionWithError();
                break;
            }
            boolean ncdb20 = ucv.isNCdb20(targetVersion, targetCdb);
            ///// generate inclusion list /////
            this.logger.debug("getting inclusion list [" + prefix + "]");
            String pdbs = ucv.generatePdbList(rawPdbs, oracleHome, oracleSid, isCDB, ncdb20);
            // A null PDB list only stops execution when the source is a CDB (isCDB "yes", compared
            // case-insensitively). For a non-CDB, null is passed to the builder as is.
            if (isCDB.equalsIgnoreCase("yes") && pdbs == null) {
                gear.stopExecutionWithError();
                break;
            }
            this.logger.debug("validating start time [" + prefix + "]");
            if (!ucv.validateStartTime(startTime)) {
                gear.stopExecutionWithError();
                break;
            }
            // Target home, target base and the target TNS directory are only checked as
            // directories in DEPLOY or UPGRADE mode. Other modes never read them from disk here,
            // though they are still stored in the config.
            if (deployMode.equals(DeployMode.DEPLOY) || deployMode.equals(DeployMode.UPGRADE)) {
                this.logger.debug("validating upgrade-deploy directories[" + prefix + "]");
                /// validate targetHome
                if (!Utilities.validateDirectory(targetHome, "target_home", logger)) {
                    gear.stopExecutionWithError();
                    break;
                }

                /// validate targetBase
                if (!Utilities.validateDirectory(targetBase, "target_base", logger)) {
                    gear.stopExecutionWithError();
                    break;
                }
                if (!ucv.validateTNSFile(targetTnsAdminDir, "target_tns_admin_dir")) {
                    gear.stopExecutionWithError();
                    break;
                }
            }
            this.logger.debug("validating checklist file [" + prefix + "]");
            if (!ucv.validateCheckListFile(checklist)) {
                gear.stopExecutionWithError();
                break;
            }
            this.logger.debug("validating local pfiles [" + prefix + "]");
            // Local pfiles are checked only after the database checks have passed. The reference
            // label is the parameter's short name, where the global check used the full key.
            if (!this.checkPfiles(pfiles)) {
                gear.stopExecutionWithError();
                break;
            }
            this.logger.debug("validating utlrp run flag [" + prefix + "]");
            // This two-argument form passes no default, unlike the remove_underscore and
            // restoration checks above.
            String runUtlrp = ucv.validateYesNoValue(ConfigParameters.runUtlrp.getFullKey(), rawRunUtlrp);
            this.logger.debug("validating time zone upgrade run flag [" + prefix + "]");
            String timeZoneUpg = ucv.validateYesNoValue(ConfigParameters.timezoneUpg.getFullKey(), rawTimezoneUpg);
            this.logger.debug("validating custom environment [" + prefix + "]");
            if (!ucv.validateCustomEnv(customEnv)) {
                gear.stopExecutionWithError();
                break;
            }
            this.logger.debug("creating UpgradeConfig object for [" + prefix + "]");
            // Required values go to the builder's constructor and all others through chained
            // setters. Both the global and the local pfile values are stored, so each config
            // carries both sets.
            UpgradeConfig uc
                    = new UpgradeConfigBuilder(dbName, oracleSid, version, compatible, deployMode)
                            .isCDB(isCDB)
                            .pdbs(pdbs)
                            .startTime(startTime)
                            .sourceHome(sourceHome)
                            .targetHome(targetHome)
                            .sourceBase(sourceBase)
                            .targetBase(targetBase)
                            .logDir(logDir)
                            .upgradeNode(upgradeNode)
                            .sourceTnsAdminDir(sourceTnsAdminDir)
                            .targetTnsAdminDir(targetTnsAdminDir)
                            .localDelDuringUpgradePFiles(delDuringUpgradePfile)
                            .localAddDuringUpgradePFiles(addDuringUpgradePfile)
                            .localDelAfterUpgradePFiles(delAfterUpgradePfile)
                            .localAddAfterUpgradePFiles(addAfterUpgradePfile)
                            .globalDelDuringUpgradePFiles(gDelDuringUpgradePfile)
                            .globalAddDuringUpgradePFiles(gAddDuringUpgradePfile)
                            .globalDelAfterUpgradePFiles(gDelAfterUpgradePfile)
                            .globalAddAfterUpgradePFiles(gAddAfterUpgradePfile)
                            .setGlobalUpgradeXML(gUpgradeXML)
                            .checkListFile(checklist)
                            .runUtlrp(runUtlrp)
                            .runTimeZoneUpg(timeZoneUpg)
                            .targetVersion(targetVersion)
                            .instanceName(instanceName)
                            .afterAction(afterAction)
                            .beforeAction(beforeAction)
                            .customEnv(customEnv)
                            .isRemoveUnderscoreParameters(removeUnderParam)
                            .isRestoration(restoration)
                            .dbEdition(dbEdition)
                            .targetCdb(targetCdb)
                            .setNCdb20(ncdb20)
                            .build();
            this.logger.debug(dbName + " was successfully created");
            // Reached only when every check for this entry passed, so the list holds only fully
            // validated configs.
            upgradeConfigs.add(uc);
            this.logger.info(AppContext.lang.entxt("UCM_8", dbName, uc));
            this.logger.info(AppContext.lang.entxt("UCM_5", prefix), AppContext.lang.txt("UCM_5", prefix));
        }
        // Any break above, or a stop flag already set before this link, ends up here. The summary
        // error is logged, and the collected configs are discarded rather than stored on the gear.
        if (gear.isStopExecution()) {
            logger.error(AppContext.lang.entxt("UCM_6"), AppContext.lang.txt("UCM_6"));
        } else {
            gear.setUpgradeConfigs(upgradeConfigs);
            nextLink(gear);
        }
    }

    /**
     * Checks the files in the map's insertion order and returns false at the first failing file,
     * so later files are never checked. An empty map returns true.
     */
    private boolean checkPfiles(Map<String, String> map) {
        for (Map.Entry<String, String> e : map.entrySet()) {
            String pfile = e.getKey();
            String reference = e.getValue();
            // Each key is a file value and each value is the label passed to checkFile along with
            // it; the logger is the field that process set.
            boolean result = Utilities.checkFile(pfile, reference, this.logger);
            if (!result) {
                return false;
            }
        }
        return true;
    }
}
