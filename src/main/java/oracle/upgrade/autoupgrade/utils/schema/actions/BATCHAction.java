/*
 * Runs a batch (.bat) user action: the script is given to cmd.exe /c.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Each factory below sets exactly one of UpgradeConfig and Settings, and ScriptAction.execute
 * takes the job script when the UpgradeConfig is there and the global one otherwise.
 */
final class BATCHAction extends ScriptAction {

    private BATCHAction(UpgradeConfig uc, Settings settings, UpgLogger logger, boolean before) {
        super(uc, settings, logger, before);
    }

    /**
     * Job action for the before moment: execute reads its script from uc.getBeforeAction().
     */
    static BATCHAction beforeAction(UpgradeConfig uc, UpgLogger logger) {
        return new BATCHAction(uc, null, logger, true);
    }

    static BATCHAction afterAction(UpgradeConfig uc, UpgLogger logger) {
        return new BATCHAction(uc, null, logger, false);
    }

    /**
     * Global action: with uc null, execute reads settings.getBeforeAction() instead.
     */
    static BATCHAction globalBeforeAction(Settings settings, UpgLogger logger) {
        return new BATCHAction(null, settings, logger, true);
    }

    static BATCHAction globalAfterAction(Settings settings, UpgLogger logger) {
        return new BATCHAction(null, settings, logger, false);
    }

    @Override
    List<String> command(String script) {
        // The /c switch makes cmd.exe run the script and then end, so the action ends when the
        // script does.
        return Arrays.asList("cmd.exe", "/c", script);
    }
}
