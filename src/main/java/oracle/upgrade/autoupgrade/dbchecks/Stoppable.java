/*
 * A check or fixup flow, or a tool box, that can be stopped from another thread while it runs.
 */
package oracle.upgrade.autoupgrade.dbchecks;

interface Stoppable {

    void stopNow();
}
