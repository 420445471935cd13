/*
 * Base of the console commands. Core builds one object per command line and then drives it in a
 * fixed order: synchronous prints what the user sees at once, requireConfirmation and question
 * drive the y/n prompt of a command typed at the console, and execute does the work, on Core's
 * command pool when detach says so and on the console thread otherwise.
 */
package oracle.upgrade.autoupgrade.console;

/**
 * A command issued from the console or put on AutoUpgMain.cmdQueue by the tool itself.
 */
public abstract class Cmd {

    /**
     * Does the work of the command.
     */
    protected abstract void execute();

    /**
     * Prints the immediate part of the command output; nothing by default.
     */
    public void synchronous() {
    }

    /**
     * @return true when execute must run apart from the console thread, on the command pool.
     */
    public boolean detach() {
        return false;
    }

    /**
     * @return true when the user must confirm the command before it runs.
     */
    public boolean requireConfirmation() {
        return false;
    }

    /**
     * @return the confirmation question, printed inline; null when there is none.
     */
    public String question() {
        return null;
    }
}
