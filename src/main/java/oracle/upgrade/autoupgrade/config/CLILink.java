/*
 * One link of the start-up chain. Each link reads and fills the SettingsGear in process and hands
 * the gear on through nextLink; a link that returns without calling nextLink ends the chain. The
 * successor is set by CLIProcessor when it builds the chain, and nextLink on the last link does
 * nothing.
 */
package oracle.upgrade.autoupgrade.config;

public abstract class CLILink {

    /** The link that runs after this one; null for the last link. */
    private CLILink next = null;

    /**
     * Sets the link that runs after this one and returns it, so a chain is built in one statement.
     */
    public CLILink linkWith(final CLILink next) {
        this.next = next;
        return next;
    }

    public abstract void process(SettingsGear gear);

    /** Hands the gear to the next link, if there is one. */
    protected void nextLink(final SettingsGear gear) {
        if (next != null) {
            next.process(gear);
        }
    }
}
