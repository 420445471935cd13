/*
 * Runs a user-configured action before or after a job, at two scopes: per job from an
 * UpgradeConfig, and global from Settings. Each public run method returns early when the matching
 * action is undefined. Otherwise it asks a factory for an Executable, chosen by the action's type
 * and the moment, and calls execute on it. The factory reads the same action again from the same
 * configuration, so the undefined check and the type switch always see one object. Exceptions from
 * execute reach the caller, including the IllegalStateException raised for a failed critical
 * action.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

public final class ActionsExecutor {

    /**
     * Decides which configured action a factory reads and which of the before or after
     * constructors it calls on the chosen class.
     */
    private enum Moment {
        BEFORE, AFTER
    }

    /**
     * All entry points are static, and the class is never instantiated.
     */
    private ActionsExecutor() {

    }

    /**
     * Will run the before job action parameter if defined in configuration.
     *
     * @param uc            {@link UpgradeConfig}
     * @param logger        {@link UpgLogger}
     * @throws IllegalStateException
     */
    public static void runBeforeAction(UpgradeConfig uc, UpgLogger logger) throws IllegalStateException {
        // nothing to do
        if (uc.getBeforeAction().isUndefined())
            return;

        // The factory is called only after the undefined check, so newExecutable never receives an
        // undefined action.
        Executable executable = newExecutable(uc, logger, Moment.BEFORE);
        executable.execute();
    }

    /**
     * Will run the after job action parameter if defined in configuration.
     *
     * @param uc            {@link UpgradeConfig}
     * @param logger        {@link UpgLogger}
     * @throws IllegalStateException
     */
    public static void runAfterAction(UpgradeConfig uc, UpgLogger logger) throws IllegalStateException {
        // nothing to do
        if (uc.getAfterAction().isUndefined()) {
            return;
        }

        Executable executable = newExecutable(uc, logger, Moment.AFTER);
        executable.execute();
    }

    /**
     * The moment picks getBeforeAction or getAfterAction, the action type picks one of five
     * classes, and the moment then picks that class's beforeAction or afterAction. For example,
     * AFTER with a SHELL action yields SHELLAction.afterAction(uc, logger). The implementation
     * gets the whole UpgradeConfig rather than the action; SQLAction, for one, reads the action
     * back from it.
     */
    private static Executable newExecutable(UpgradeConfig uc, UpgLogger logger, Moment moment)
    {
        UserAction action;
        if (moment == Moment.BEFORE)
        {
            action = uc.getBeforeAction();
        }
        else
        {
            action = uc.getAfterAction();
        }
        switch (action.getActionType())
        {
            case CMD:
                if (moment == Moment.BEFORE)
                    return CMDAction.beforeAction(uc, logger);
                else
                    return CMDAction.afterAction(uc, logger);
            case SQL:
                if (moment == Moment.BEFORE)
                    return SQLAction.beforeAction(uc, logger);
                else
                    return SQLAction.afterAction(uc, logger);
            case BATCH:
                if (moment == Moment.BEFORE)
                    return BATCHAction.beforeAction(uc, logger);
                else
                    return BATCHAction.afterAction(uc, logger);
            case SHELL:
                if (moment == Moment.BEFORE)
                    return SHELLAction.beforeAction(uc, logger);
                else
                    return SHELLAction.afterAction(uc, logger);
            case POWERSHELL:
                if (moment == Moment.BEFORE)
                    return POWERSHELLAction.beforeAction(uc, logger);
                else
                    return POWERSHELLAction.afterAction(uc, logger);
            // Any type this switch does not list is rejected with a localized message that
            // includes the action's script.
            default:
                throw new IllegalArgumentException(AppContext.lang.txt("AE_M2", action.getScript()));
        }
    }

    /**
     * Same mapping for the global actions in Settings, but with four types only. There is no SQL
     * case, so a global SQL action reaches the default branch and throws IllegalArgumentException.
     */
    private static Executable newGlobalExecutable(Settings settings, UpgLogger logger, Moment moment)
    {
        UserAction action;
        if (moment == Moment.BEFORE)
        {
            action = settings.getBeforeAction();
        }
        else
        {
            action = settings.getAfterAction();
        }
        switch (action.getActionType())
        {
            case CMD:
                if (moment == Moment.BEFORE)
                    return CMDAction.globalBeforeAction(settings, logger);
                else
                    return CMDAction.globalAfterAction(settings, logger);
            case BATCH:
                if (moment == Moment.BEFORE)
                    return BATCHAction.globalBeforeAction(settings, logger);
                else
                    return BATCHAction.globalAfterAction(settings, logger);
            case SHELL:
                if (moment == Moment.BEFORE)
                    return SHELLAction.globalBeforeAction(settings, logger);
                else
                    return SHELLAction.globalAfterAction(settings, logger);
            case POWERSHELL:
                if (moment == Moment.BEFORE)
                    return POWERSHELLAction.globalBeforeAction(settings, logger);
                else
                    return POWERSHELLAction.globalAfterAction(settings, logger);
            default:
                throw new IllegalArgumentException(AppContext.lang.txt("AE_M1", action.getScript()));
        }
    }

    /**
     * Global counterpart of runBeforeAction, with the same undefined check and dispatch but
     * reading the action from Settings.
     */
    public static void runGlobalBeforeAction(Settings settings, UpgLogger logger) throws IllegalStateException {
        // nothing to do
        if (settings.getBeforeAction().isUndefined())
            return;

        Executable executable = newGlobalExecutable(settings, logger, Moment.BEFORE);
        executable.execute();
    }

    /**
     * Global counterpart of runAfterAction; it skips when the after action in Settings is
     * undefined.
     */
    public static void runGlobalAfterAction(Settings settings, UpgLogger logger) throws IllegalStateException {
        // nothing to do
        if (settings.getAfterAction().isUndefined())
            return;

        Executable executable = newGlobalExecutable(settings, logger, Moment.AFTER);
        executable.execute();
    }

}
