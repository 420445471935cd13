/*
 * A user action ready to run. A failed critical action ends in IllegalStateException.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

interface Executable {

    void execute();
}
