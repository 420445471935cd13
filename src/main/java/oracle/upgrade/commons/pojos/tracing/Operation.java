/*
 * What a job is doing in its current stage.
 */
package oracle.upgrade.commons.pojos.tracing;

public enum Operation {
    PREPARING,
    EXECUTING,
    STOPPED
}
