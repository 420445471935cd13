/*
 * Mode the program runs in, given upper-cased on the command line.
 */
package oracle.upgrade.commons.pojos;

public enum DeployMode {
    ANALYZE,
    FIXUPS,
    DEPLOY,
    UPGRADE
}
