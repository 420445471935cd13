/*
 * Runs a PowerShell (.ps1) user action: the script is given to powershell.exe -File, with no profile and the execution policy bypassed for this run only.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

final class POWERSHELLAction extends ScriptAction {

    private POWERSHELLAction(UpgradeConfig uc, Settings settings, UpgLogger logger, boolean before) {
        super(uc, settings, logger, before);
    }

    /**
     * Job action for the before moment; settings stays null, so execute reads
     * uc.getBeforeAction().
     */
    static POWERSHELLAction beforeAction(UpgradeConfig uc, UpgLogger logger) {
        return new POWERSHELLAction(uc, null, logger, true);
    }

    static POWERSHELLAction afterAction(UpgradeConfig uc, UpgLogger logger) {
        return new POWERSHELLAction(uc, null, logger, false);
    }

    static POWERSHELLAction globalBeforeAction(Settings settings, UpgLogger logger) {
        return new POWERSHELLAction(null, settings, logger, true);
    }

    /**
     * Global after action: execute reads settings.getAfterAction() because uc is null.
     */
    static POWERSHELLAction globalAfterAction(Settings settings, UpgLogger logger) {
        return new POWERSHELLAction(null, settings, logger, false);
    }

    @Override
    List<String> command(String script) {
        // -NoProfile skips the user's profile scripts so they do not change the run,
        // -ExecutionPolicy Bypass applies to this powershell process only and lets an unsigned
        // script run, and -File comes last because PowerShell passes anything after the file path
        // to the script as its arguments.
        return Arrays.asList("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-File", script);
    }
}
