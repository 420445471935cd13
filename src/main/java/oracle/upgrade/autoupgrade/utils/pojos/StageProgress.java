/*
 * Progress of one stage of a job, as AutoJobProgress.getStageProgress gives it: the last value
 * and message the stage reported and when. What the value means depends on the stage.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.time.LocalDateTime;

import oracle.upgrade.commons.pojos.JobProgress;

public abstract class StageProgress {

    private int value = 0;
    private String message = "";
    private LocalDateTime lastUpdate = null;

    /**
     * @param value   the stage's value, see the subclass
     * @param message what the stage reports with it
     */
    public synchronized void update(int value, String message) {
        this.value = value;
        this.message = message;
        this.lastUpdate = LocalDateTime.now();
    }

    /**
     * @return the JSON name of the value
     */
    protected abstract String valueName();

    synchronized String toJson() {
        return "{\"" + valueName() + "\":" + value + ",\"message\":" + JobProgress.quote(message)
                + ",\"lastUpdate\":" + JobProgress.quote(lastUpdate == null ? null : lastUpdate.toString()) + "}";
    }
}
