/*
 * Status of a job within its current stage.
 */
package oracle.upgrade.commons.pojos.tracing;

public enum Status {
    RUNNING,
    FINISHED,
    ERROR,
    ABORTED
}
