/*
 * State of a queued abort or restore task.
 */
package oracle.upgrade.commons.pojos;

public enum TaskState {
    QUEUED,
    PREPARING,
    IN_PROGRESS,
    FINISHED,
    FAILED
}
