/*
 * Whether a queued stage still has to run in DeployExecuteHelper.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

public enum StageStatus {
    NOT_STARTED,
    FINISHED
}
