/*
 * Builds each mode's strategy for job 100 and reads back the stage list its constructor writes to
 * job.log. setUp creates the logger, ANALYZE settings with one database, a JobsMonitor and the
 * ORCL job in jobsTable; clear stops the logger and empties those statics. All strategies log into
 * the same job.log, so planned takes the last bracketed list, which is the plan of the strategy
 * just built. Deploy plans GRP only when restoration is "yes", appends NONCDBTOPDB for a target
 * CDB and shrinks to that one stage for a same-version conversion, while analyze, fixups and
 * upgrade ignore both settings.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.SettingsBuilder;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stage list each mode's strategy plans for a job, read from the job log. */
class StrategyStagesTest {
    /**
     * The one id shared by the checks, the strategies and the jobsTable entry.
     */
    private static final int JOB = 100;
    @TempDir
    Path dir;
    private UpgLogger logger;

    @BeforeEach
    void job() {
        logger = new UpgLoggerBuilder(dir.toString()).newAppender("job.log").create();
        // This config only fills the settings; each test passes its own configs to the strategies.
        UpgradeConfig uc = db("no", "N/A", DbEdition.EE_EDITION);
        AutoUpgMain.settings = new SettingsBuilder().setUpgLogger(logger).setAutoUpgLogs(dir.toString())
                .setDepMode(DeployMode.ANALYZE).setDbs(List.of(uc)).create();
        AutoUpgMain.jobsMonitor = new JobsMonitor(AutoUpgMain.settings);
        // The job is named ORCL like every config; deployIntoTargetCdbEndsWithTheConversion sets
        // its same-version flag.
        AutoUpgMain.jobsTable.put(JOB, new Job(JOB, "ORCL"));
    }

    @AfterEach
    void clear() {
        logger.stopLogger();
        AutoUpgMain.jobsTable.clear();
        AutoUpgMain.jobsMonitor = null;
        AutoUpgMain.settings = null;
    }

    private static UpgradeConfig db(String restoration, String targetCdb, DbEdition edition) {
        return new UpgradeConfigBuilder("ORCL", "ORCL", "12.2.0.1", "12.2.0", DeployMode.DEPLOY)
                .isRestoration(restoration).targetCdb(targetCdb).dbEdition(edition).build();
    }

    private AutoUpgChecks checks(UpgradeConfig uc) {
        // A fresh queue for each set of checks.
        return new AutoUpgChecks(uc, logger, JOB, new LinkedBlockingQueue<>());
    }

    /** The last stage list the job log shows. */
    private String planned() throws Exception {
        // Matches brackets holding only capitals, commas and spaces; for "[PRECHECKS, PREFIXUPS]"
        // group 1 is "PRECHECKS, PREFIXUPS". If the log has no such list, planned returns null.
        Matcher m = Pattern.compile("\\[([A-Z, ]*)\\]").matcher(Files.readString(dir.resolve("job.log")));
        String last = null;
        while (m.find()) {
            last = m.group(1);
        }
        return last;
    }

    private String deploy(UpgradeConfig uc) throws Exception {
        // Constructing the strategy is enough to log its plan; the object is not kept and the last
        // argument is null.
        new DeployDBS(uc, JOB, logger, checks(uc), null);
        return planned();
    }

    @Test
    void deployRunsEveryStageAndGrpOnlyWithRestoration() throws Exception {
        // With restoration "yes" GRP sits between PRECHECKS and PREFIXUPS; with "no" it is left
        // out.
        assertEquals("PREUPGRADE, PRECHECKS, GRP, PREFIXUPS, DRAIN, DBUPGRADE, POSTCHECKS, POSTFIXUPS, POSTUPGRADE",
                deploy(db("yes", "N/A", DbEdition.EE_EDITION)));
        assertEquals("PREUPGRADE, PRECHECKS, PREFIXUPS, DRAIN, DBUPGRADE, POSTCHECKS, POSTFIXUPS, POSTUPGRADE",
                deploy(db("no", "N/A", DbEdition.EE_EDITION)));
        // The SE edition plans the same stages as EE when restoration is "no".
        assertEquals("PREUPGRADE, PRECHECKS, PREFIXUPS, DRAIN, DBUPGRADE, POSTCHECKS, POSTFIXUPS, POSTUPGRADE",
                deploy(db("no", "N/A", DbEdition.SE_EDITION)));
    }

    @Test
    void deployIntoTargetCdbEndsWithTheConversion() throws Exception {
        assertEquals("PREUPGRADE, PRECHECKS, GRP, PREFIXUPS, DRAIN, DBUPGRADE, POSTCHECKS, POSTFIXUPS, POSTUPGRADE, NONCDBTOPDB",
                deploy(db("yes", "CDB1", DbEdition.EE_EDITION)));
        // a same-version conversion only converts
        AutoUpgMain.jobsTable.get(JOB).setSameVerCnvCDB(true);
        assertEquals("NONCDBTOPDB", deploy(db("yes", "CDB1", DbEdition.EE_EDITION)));
    }

    @Test
    void otherModesRunTheirOwnStagesWhateverTheRestorationOrTargetCdb() throws Exception {
        // The same three plans must come out for a config with restoration and target CDB and for
        // one with neither.
        for (UpgradeConfig uc : List.of(db("yes", "CDB1", DbEdition.EE_EDITION), db("no", "N/A", DbEdition.EE_EDITION))) {
            new AnalyzeDBS(uc, JOB, logger, checks(uc));
            assertEquals("PRECHECKS", planned());
            new DeployFixUps(uc, JOB, logger, checks(uc), null);
            assertEquals("PRECHECKS, PREFIXUPS", planned());
            new DeployUpgrade(uc, JOB, logger, checks(uc), null);
            assertEquals("DBUPGRADE, POSTCHECKS, POSTFIXUPS", planned());
        }
    }
}
