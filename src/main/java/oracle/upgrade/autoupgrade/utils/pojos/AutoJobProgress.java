/*
 * Progress of one job: the check and fixup counts of JobProgress, the progress of the DRAIN, GRP
 * and POSTUPGRADE stages, the upgrade progress of each container and whether the job is done.
 * ManageProgress keeps one per database and writes them all to the progress file.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.tracing.Stage;

public final class AutoJobProgress extends JobProgress {

    /** Stage progress by stage name; only these stages report one. */
    private final Map<String, StageProgress> stages = new LinkedHashMap<>();
    /** Upgrade progress by container, each a JSON object. */
    private final Map<String, String> upgrade = new LinkedHashMap<>();
    private boolean jobDone = false;

    public AutoJobProgress() {
        stages.put(Stage.GRP.name(), new StageGRPProgress());
        stages.put(Stage.DRAIN.name(), new StageDrainProgress());
        stages.put(Stage.POSTUPGRADE.name(), new StagePostUpgradeProgress());
    }

    /**
     * @param stageName a Stage name
     * @return the stage's progress, or null for a stage that reports none
     */
    public synchronized StageProgress getStageProgress(String stageName) {
        return stages.get(stageName);
    }

    public synchronized void setJobDone() {
        this.jobDone = true;
    }

    /**
     * Records the upgrade progress of one container; see ManageProgress.updateUpgradeStatus.
     */
    public synchronized void setUpgradeStatus(String containerName, String operation, String isProgress, int percent,
                                              String leftToDo, String message) {
        upgrade.put(containerName, "{\"operation\":" + quote(operation) + ",\"progressing\":" + quote(isProgress)
                + ",\"percent\":" + percent + ",\"remaining\":" + quote(leftToDo) + ",\"message\":" + quote(message) + "}");
    }

    @Override
    protected synchronized String jsonFields() {
        StringBuilder sb = new StringBuilder(super.jsonFields());
        sb.append(",\"jobDone\":").append(jobDone).append(",\"stages\":{");
        boolean first = true;
        for (Map.Entry<String, StageProgress> e : stages.entrySet()) {
            sb.append(first ? "" : ",").append(quote(e.getKey())).append(':').append(e.getValue().toJson());
            first = false;
        }
        sb.append("},\"upgrade\":{");
        first = true;
        for (Map.Entry<String, String> e : upgrade.entrySet()) {
            sb.append(first ? "" : ",").append(quote(e.getKey())).append(':').append(e.getValue());
            first = false;
        }
        return sb.append('}').toString();
    }
}
