/*
 * On a first execution, builds the final Settings object from the values earlier links left on the
 * gear and stores it there. On a resume, ContextFinder has already stored the restored Settings,
 * so this only logs a skip. It never calls nextLink, so processing of the chain ends with this
 * link.
 */
package oracle.upgrade.autoupgrade.config.links;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsBuilder;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UserAction;

public final class SettingsMaker extends CLILink {


    @Override
    public void process(final SettingsGear gear) {
        final UpgLogger logger = gear.getLogger();
        if (gear.isFirstExecution()) {
            logger.debug(this.getClass().getName());
            logger.debug("Crafting final settings object");
            // Both config checksums are copied in so ContextFinder can compare them with the files
            // when a later run reads these Settings back. The global before and after actions are
            // looked up in the user action map by their ConfigParameters keys and cast to
            // UserAction.
            final Settings settings = new SettingsBuilder()
                    .setUpgLogger(gear.getLogger())
                    .setStateFile(gear.getStateFile())
                    .setAutoUpgLogs(gear.getLogsBase())
                    .setConfigFilesBase(gear.getConfigFilesBase())
                    .setConfigFilePath(gear.getUserConfigFile())
                    .setSettingsFilePath(gear.getInternalConfigFile())
                    .setConsole(gear.isConsole())
                    .setDepMode(gear.getDeployMode())
                    .setFirstExecution(gear.isFirstExecution())
                    .setBuild(gear.getBuildInfo())
                    .setDebug(gear.isDebug())
                    .setDbs(gear.getUpgradeConfigs())
                    .addSysParams(gear.getRawSettings())
                    .setRestoreOnFail(gear.isRestoreOnFail())
                    .setAfterAction(gear.getUserActions().get(ConfigParameters.afterActionGlobal))
                    .setBeforeAction(gear.getUserActions().get(ConfigParameters.beforeActionGlobal))
                    .setUserConfigChecksum(gear.getUserConfigChecksum())
                    .setInternalConfigChecksum(gear.getInternalConfigChecksum())
                    .setGlobalLogsBase(gear.getGlobalLogsBase())
                    .create();
            gear.setSettings(settings);
        } else {
            logger.info(AppContext.lang.entxt("SKIP", this.getClass().getName()));
        }
    }
}
