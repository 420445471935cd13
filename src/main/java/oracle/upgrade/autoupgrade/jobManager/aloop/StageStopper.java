/*
 * Watches running jobs on a timer and asks for a job to be aborted once it has spent too long in
 * one stage. The constructor builds a per-stage limit table from the deploy mode. Each `run()`
 * pass takes the running jobs, finds the marks of each job's current stage and measures their
 * duration against that limit. An over-limit job gets an error logged and an "abort -job" command
 * put on the shared command queue.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.Mark;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StageStopper extends TimerEvent {
    private final UpgLogger logger;
    /**
     * Stage-to-minutes limits in insertion order; a stage that is absent or mapped to -1 is never
     * checked by `run()`.
     */
    private final Map<Stage, Integer> thresholds;

    public StageStopper(final Settings settings) {
        this.thresholds = new LinkedHashMap<>();
        this.logger = settings.getLogger();

        // Only the fixup stages get this finite limit, read from the global settings; a value that
        // is not an integer makes `parseInt` throw and construction fail.
        final int fixes =
                Integer.parseInt(AutoUpgMain.settings.sysParam(SysParameter.DB_PRE_CHECK_ABORT_TIMER));
        final int unlimited = -1; // -1 means no limit
        // The default branch leaves the map empty, so in any other mode `run()` never queues an
        // abort.
        switch (settings.getDepMode()) {
            case FIXUPS:
                this.thresholds.put(Stage.SETUP, unlimited); // no limit
                this.thresholds.put(Stage.PRECHECKS, unlimited); // no limit
                this.thresholds.put(Stage.PREFIXUPS, fixes);
                break;

            case ANALYZE:
                this.thresholds.put(Stage.SETUP, unlimited); // no limit
                this.thresholds.put(Stage.PRECHECKS, unlimited); // no limit
                break;

            case DEPLOY:
                this.thresholds.put(Stage.SETUP, unlimited); // no limit
                this.thresholds.put(Stage.PREUPGRADE, unlimited); // no limit
                this.thresholds.put(Stage.PRECHECKS, unlimited); // no limit
                this.thresholds.put(Stage.GRP, unlimited); //no limit
                this.thresholds.put(Stage.PREFIXUPS, fixes);
                this.thresholds.put(Stage.DRAIN, unlimited); // no limit
                this.thresholds.put(Stage.DBUPGRADE, unlimited); // no limit
                this.thresholds.put(Stage.POSTCHECKS, unlimited); // no limit
                this.thresholds.put(Stage.POSTFIXUPS, fixes); // same as fixups
                this.thresholds.put(Stage.POSTUPGRADE, unlimited); // no limit
              break;

            case UPGRADE:
                this.thresholds.put(Stage.SETUP, unlimited); // no limit
                this.thresholds.put(Stage.DBUPGRADE, unlimited); // no limit
                this.thresholds.put(Stage.POSTCHECKS, unlimited); // no limit
                this.thresholds.put(Stage.POSTFIXUPS, fixes); // same as fixups
                break;

            default:
                break; // do nothing.
        }
    }

    @Override
    int timer() { return 60; /*recheck each minute*/ }

    @Override
    public void run() {
        final List<Job> jobs = JobsReporter.getRunningJobs();
        for (final Job job : jobs) {
            final Stage stage = job.getStage();
            // The limit is looked up again below only after this guard has proved it present and
            // finite.
            if (!this.thresholds.containsKey(stage)
                    || this.thresholds.get(stage) == -1) continue;
            final int maxMinutesInThisStage = this.thresholds.get(stage);

            final List<Mark> marks = job.getMarks();
            for (final Mark mark : marks) {
                if (mark.getStage() != stage) continue;
                // `LocalDateTime.MIN` marks an unset start and is compared by reference, so a mark
                // that was never started is skipped.
                if (mark.getStart() == LocalDateTime.MIN) continue;
                final LocalDateTime start = mark.getStart();
                final LocalDateTime end;
                // An open mark is measured up to the present, so a stage still running can cross
                // its limit.
                if (mark.getEnd() == LocalDateTime.MIN) {
                    end = LocalDateTime.now();
                } else {
                    end = mark.getEnd();
                }

                // `until` counts whole minutes, truncating. With a limit of 30, a mark started at
                // 10:00 and still open at 10:29:59 counts 29 and passes, while at 10:30 it counts
                // 30 and triggers.
                if (start.until(end, ChronoUnit.MINUTES) >= maxMinutesInThisStage) {
                    this.logger.error(
                            AppContext.lang.entxt(
                                    "SS_1", job.getJobId(), job.getDbname(), stage.name(), maxMinutesInThisStage),
                            AppContext.lang.txt(
                                    "SS_1", job.getJobId(), job.getDbname(), stage.name(), maxMinutesInThisStage));

                    try {
                        // An interrupted `put` is swallowed, so no abort is queued on this pass. A
                        // job that is still over the limit on a later pass is queued again.
                        AutoUpgMain.cmdQueue.put("abort -job " + job.getJobId());
                    } catch (final InterruptedException ignored) {}
                }
            }
        }
    }
}
