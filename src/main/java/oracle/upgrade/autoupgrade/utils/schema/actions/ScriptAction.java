/*
 * Shared part of the script actions (shell, batch, cmd, PowerShell). A job action reads its script
 * from the UpgradeConfig, a global action from the Settings; ScriptRunner then runs the command the
 * subclass builds for the script and copies its output to the action log of that scope and moment.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.util.List;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

abstract class ScriptAction implements Executable {

    /**
     * Null for a global action.
     */
    private final UpgradeConfig uc;
    /**
     * Null for a job action.
     */
    private final Settings settings;
    private final UpgLogger logger;
    private final boolean before;

    ScriptAction(UpgradeConfig uc, Settings settings, UpgLogger logger, boolean before) {
        this.uc = uc;
        this.settings = settings;
        this.logger = logger;
        this.before = before;
    }

    /**
     * @param script path of the user's script
     * @return the program and its arguments that run the script
     */
    abstract List<String> command(String script);

    @Override
    public void execute() {
        if (uc != null) {
            String script = (before ? uc.getBeforeAction() : uc.getAfterAction()).getScript();
            ScriptRunner.runScript(logger, before, uc, command(script));
        } else {
            String script = (before ? settings.getBeforeAction() : settings.getAfterAction()).getScript();
            ScriptRunner.runScript(logger, before, settings, command(script));
        }
    }
}
