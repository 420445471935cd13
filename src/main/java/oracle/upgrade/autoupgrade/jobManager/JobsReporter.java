/*
 * Static views over AutoUpgMain.jobsTable, one list per outcome, read fresh on every call. A job
 * is finished when it ended successfully at the last stage of its mode (see calculateFinalStage),
 * failed when its status is ERROR, aborted when ABORTED, running while RUNNING, and pending while
 * it is none of finished, failed or aborted, so a running job is also pending.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public final class JobsReporter {

    private JobsReporter() {
    }

    public static List<Job> getAllJobs() {
        return select(job -> true);
    }

    public static List<Job> getAbortedJobs() {
        return select(job -> job.getStatus() == Status.ABORTED);
    }

    public static List<Job> getFailedJobs() {
        return select(job -> job.getStatus() == Status.ERROR);
    }

    public static List<Job> getFinishedJobs() {
        return select(JobsMonitor::checkForSuccessfulJob);
    }

    public static List<Job> getRunningJobs() {
        return select(job -> job.getStatus() == Status.RUNNING);
    }

    public static List<Job> getPendingJobs() {
        return select(job -> job.getStatus() != Status.ERROR && job.getStatus() != Status.ABORTED
                && !JobsMonitor.checkForSuccessfulJob(job));
    }

    /**
     * The last stage a job of this database runs in the current deploy mode: PRECHECKS in
     * ANALYZE, PREFIXUPS in FIXUPS, POSTFIXUPS in UPGRADE, and in DEPLOY POSTUPGRADE, or
     * NONCDBTOPDB when the database names a target CDB, as DeployDBS then queues that stage last.
     */
    public static Stage calculateFinalStage(final String dbName) {
        switch (AutoUpgMain.settings.getDepMode()) {
            case ANALYZE:
                return Stage.PRECHECKS;
            case FIXUPS:
                return Stage.PREFIXUPS;
            case UPGRADE:
                return Stage.POSTFIXUPS;
            default:
                final UpgradeConfig uc = AutoUpgMain.settings.getDbSettings(dbName);
                return uc != null && !"N/A".equals(uc.getTargetCdb()) ? Stage.NONCDBTOPDB : Stage.POSTUPGRADE;
        }
    }

    private static List<Job> select(final Predicate<Job> filter) {
        final List<Job> jobs = new ArrayList<>();
        for (final Job job : AutoUpgMain.jobsTable.values()) {
            if (filter.test(job)) {
                jobs.add(job);
            }
        }
        return jobs;
    }
}
