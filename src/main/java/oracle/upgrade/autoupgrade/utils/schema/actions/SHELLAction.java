/*
 * Runs a shell (.sh) user action: the script is given to /bin/sh.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

final class SHELLAction extends ScriptAction {

    private SHELLAction(UpgradeConfig uc, Settings settings, UpgLogger logger, boolean before) {
        super(uc, settings, logger, before);
    }

    /**
     * Job before action; execute reads its script from uc.getBeforeAction().
     */
    static SHELLAction beforeAction(UpgradeConfig uc, UpgLogger logger) {
        return new SHELLAction(uc, null, logger, true);
    }

    static SHELLAction afterAction(UpgradeConfig uc, UpgLogger logger) {
        return new SHELLAction(uc, null, logger, false);
    }

    static SHELLAction globalBeforeAction(Settings settings, UpgLogger logger) {
        return new SHELLAction(null, settings, logger, true);
    }

    /**
     * Global after action, read from settings.getAfterAction().
     */
    static SHELLAction globalAfterAction(Settings settings, UpgLogger logger) {
        return new SHELLAction(null, settings, logger, false);
    }

    @Override
    List<String> command(String script) {
        // The script is passed to sh as a file to read, so it needs no execute permission and its
        // #! line is only a comment: the script always runs under /bin/sh.
        return Arrays.asList("/bin/sh", script);
    }
}
