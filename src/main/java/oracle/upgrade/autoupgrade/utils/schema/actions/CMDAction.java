/*
 * Runs a command (.cmd) user action: the script is given to cmd.exe /c.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

final class CMDAction extends ScriptAction {

    /**
     * Reached only through the four factories, each of which passes null for the scope it does not
     * use.
     */
    private CMDAction(UpgradeConfig uc, Settings settings, UpgLogger logger, boolean before) {
        super(uc, settings, logger, before);
    }

    static CMDAction beforeAction(UpgradeConfig uc, UpgLogger logger) {
        return new CMDAction(uc, null, logger, true);
    }

    /**
     * before is false, so execute reads the after action of the UpgradeConfig.
     */
    static CMDAction afterAction(UpgradeConfig uc, UpgLogger logger) {
        return new CMDAction(uc, null, logger, false);
    }

    static CMDAction globalBeforeAction(Settings settings, UpgLogger logger) {
        return new CMDAction(null, settings, logger, true);
    }

    /**
     * Settings-scoped after action: uc is null, so execute reads settings.getAfterAction().
     */
    static CMDAction globalAfterAction(Settings settings, UpgLogger logger) {
        return new CMDAction(null, settings, logger, false);
    }

    @Override
    List<String> command(String script) {
        // Same launch as a .bat file: cmd.exe /c runs the script, then closes.
        return Arrays.asList("cmd.exe", "/c", script);
    }
}
