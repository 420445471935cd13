/*
 * Holds per-database flags carried between job updates: whether the completion latch was counted
 * down, whether a hang or error was already reported, and whether a restore is running or was
 * requested. JobsMonitor refreshes it on each update and reads it to decide reporting and
 * completion, while MonAssistant sets the hanging flag.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.util.Objects;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class MonitorState {
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private boolean latchDecremented = false;
    private boolean isHanging = false;
    private boolean errorReported = false;
    private boolean isRestoring = false;
    private boolean restoreInitiated = false;
    /**
     * Hash of the last job seen; it starts at 0, so the first update is logged unless the job's
     * hash is 0.
     */
    private int hashCode = 0;

    public MonitorState(final UpgradeConfig upgcfg, final UpgLogger logger) {
        this.upgcfg = Objects.requireNonNull(upgcfg);
        this.logger = logger;
    }

    /**
     * The hanging flag is cleared on every update, so a job that recovers and later stalls is
     * reported again. A restore counts as running while the stage is GRPRESTORE and the operation
     * is not STOPPED. Once that is seen, the request flag is dropped because the running flag
     * covers it.
     */
    void update(final Job job) {

        logUpdate(job);
        if (job.getStatus() != Status.ERROR) {
            errorReported = false;
        }
        isHanging = false;
        isRestoring = job.getStage() == Stage.GRPRESTORE && job.getOperation() != Operation.STOPPED;
        if (isRestoring) {
            restoreInitiated = false;
        }

        hashCode = job.hashCode();
    }

    private void logUpdate(final Job job) {
        if (job.hashCode() != hashCode) {
            logger.info(AppContext.lang.entxt("JM_JOB_UPDATE", job.toString()));
        }
    }


    UpgradeConfig getUpgradeConfig() {
        return this.upgcfg;
    }

    boolean isLatchDecremented() {
        return latchDecremented;
    }

    public boolean isHanging() {
        return isHanging;
    }

    boolean isErrorReported() {
        return errorReported;
    }

    /**
     * True from the moment JobsMonitor requests a restore until the restore stage is seen stopped.
     */
    boolean isRestoring() {
        return this.isRestoring || this.restoreInitiated;
    }

    void setLatchDecremented() {
        this.latchDecremented = true;
    }

    public void setHanging() {
        this.isHanging = true;
    }

    void setErrorReported() {
        this.errorReported = true;
    }

    void setRestoreInitiated(final boolean restoreInitiated) {
        this.restoreInitiated = restoreInitiated;
    }


}
