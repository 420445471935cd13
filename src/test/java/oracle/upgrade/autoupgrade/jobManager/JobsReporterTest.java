/*
 * Checks JobsReporter's final stage for each deploy mode and how it sorts jobs into finished,
 * failed and pending. mode replaces AutoUpgMain.settings with two databases, ORCL and SALES, SALES
 * with target CDB CDB1; ended registers a stopped job with an end time. Only DEPLOY gives the two
 * databases different final stages, NONCDBTOPDB for SALES, and a job that stops earlier with
 * FINISHED counts as pending rather than finished.
 */
package oracle.upgrade.autoupgrade.jobManager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.SettingsBuilder;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stage at which a job of each mode counts as done. */
class JobsReporterTest {
    @TempDir
    Path dir;

    /**
     * Each call adds a new a.log appender in the same directory and replaces the settings of the
     * call before.
     */
    private void mode(DeployMode mode) {
        AutoUpgMain.settings = new SettingsBuilder()
                .setUpgLogger(new UpgLoggerBuilder(dir.toString()).newAppender("a.log").create())
                .setDepMode(mode)
                .setDbs(List.of(new UpgradeConfigBuilder("ORCL", "ORCL", "12.2.0.1", "12.2.0", mode).build(),
                        new UpgradeConfigBuilder("SALES", "SALES", "12.2.0.1", "12.2.0", mode).targetCdb("CDB1").build()))
                .create();
    }

    @AfterEach
    void clear() {
        // Empties the statics so other test classes start without these jobs and settings.
        AutoUpgMain.jobsTable.clear();
        AutoUpgMain.settings = null;
    }

    @Test
    void finalStagePerMode() {
        mode(DeployMode.ANALYZE);
        assertEquals(Stage.PRECHECKS, JobsReporter.calculateFinalStage("ORCL"));
        assertEquals(Stage.PRECHECKS, JobsReporter.calculateFinalStage("SALES"));
        mode(DeployMode.FIXUPS);
        assertEquals(Stage.PREFIXUPS, JobsReporter.calculateFinalStage("ORCL"));
        assertEquals(Stage.PREFIXUPS, JobsReporter.calculateFinalStage("SALES"));
        mode(DeployMode.UPGRADE);
        assertEquals(Stage.POSTFIXUPS, JobsReporter.calculateFinalStage("ORCL"));
        assertEquals(Stage.POSTFIXUPS, JobsReporter.calculateFinalStage("SALES"));
        mode(DeployMode.DEPLOY);
        // The name is given in lower case here and still yields POSTUPGRADE.
        assertEquals(Stage.POSTUPGRADE, JobsReporter.calculateFinalStage("orcl"));
        assertEquals(Stage.NONCDBTOPDB, JobsReporter.calculateFinalStage("SALES"));
    }

    @Test
    void aJobIsFinishedOnlyAtItsFinalStage() {
        mode(DeployMode.DEPLOY);
        // SALES stops FINISHED at POSTUPGRADE, short of its final NONCDBTOPDB, so it lands in the
        // pending list.
        Job orcl = ended(100, "ORCL", Stage.POSTUPGRADE, Status.FINISHED);
        Job sales = ended(101, "SALES", Stage.POSTUPGRADE, Status.FINISHED);
        // A job stopped in ERROR at DRAIN is the one failed job.
        Job failed = ended(102, "ORCL", Stage.DRAIN, Status.ERROR);
        assertEquals(List.of(orcl), JobsReporter.getFinishedJobs());
        assertEquals(List.of(failed), JobsReporter.getFailedJobs());
        assertEquals(List.of(sales), JobsReporter.getPendingJobs());
    }

    /**
     * Every job is stopped and has an end time; only stage and status differ.
     */
    private static Job ended(int id, String db, Stage stage, Status status) {
        Job job = new Job(id, db);
        job.setStage(stage);
        job.setStatus(status);
        job.setOperation(Operation.STOPPED);
        job.setEndTime(LocalDateTime.now());
        AutoUpgMain.jobsTable.put(id, job);
        return job;
    }
}
