/*
 * A user script to run before or after the upgrade, as validated from the configuration. An
 * unset value ("N/A") gives the valid empty action, which is undefined and runs nothing. A value
 * that fails validation gives an invalid action. Otherwise the action holds the script path, its
 * type taken from the file extension and whether a failure of the script is critical. Kept in the
 * serialized settings and configs, so it is Serializable.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;

public final class UserAction implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Script types, one per supported extension (.sql, .sh, .ps1, .bat, .cmd). */
    public enum Type {
        SQL, SHELL, POWERSHELL, BATCH, CMD
    }

    private final boolean valid;
    private final boolean undefined;
    /** Path of the script; "N/A" when the action is empty or invalid. */
    private final String script;
    /** Null when the action is empty or invalid. */
    private final Type actionType;
    private final boolean critical;

    private UserAction(boolean valid, boolean undefined, String script, Type actionType, boolean critical) {
        this.valid = valid;
        this.undefined = undefined;
        this.script = script;
        this.actionType = actionType;
        this.critical = critical;
    }

    /**
     * @return the action of an unset value: valid, with nothing to run
     */
    public static UserAction newValidEmptyUserAction() {
        return new UserAction(true, true, "N/A", null, false);
    }

    /**
     * @return an action that failed validation; it is neither valid nor runnable
     */
    public static UserAction newInvalidUserAction() {
        return new UserAction(false, true, "N/A", null, false);
    }

    /**
     * @param path       script to run
     * @param type       script type taken from the extension
     * @param isCritical whether a failure of the script stops the job
     * @return a valid, defined action
     */
    public static UserAction newUserAction(String path, Type type, boolean isCritical) {
        return new UserAction(true, false, path, type, isCritical);
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * @return true when there is no script to run
     */
    public boolean isUndefined() {
        return undefined;
    }

    public String getScript() {
        return script;
    }

    public Type getActionType() {
        return actionType;
    }

    public boolean isCritical() {
        return critical;
    }

    /**
     * The script path, or "N/A" for an empty action, as the job status prints it.
     */
    @Override
    public String toString() {
        return script;
    }
}
