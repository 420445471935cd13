/*
 * Value type of the per-job state map (Job.getJobState). The deploy strategies take the map from
 * the job, which is written to the state file, so its values must be Serializable. No state values
 * are recorded in it yet.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;

public final class JobState implements Serializable {

    private static final long serialVersionUID = 1L;
}
