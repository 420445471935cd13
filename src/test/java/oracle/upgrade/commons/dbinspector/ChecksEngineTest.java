/*
 * Runs real checks against FakeEngine, a ChecksEngine whose execute returns the lines in its
 * output field. setUp writes before.ora, and FakeEngine passes it as three of its constructor
 * arguments. The tests check three things: a failed check's values fill its broken-rule text, the
 * first output line decides success, and an exception becomes an execution error. The failed
 * results then go to ReportFactory in every format. The CFG report goes on to FixupParser, which
 * is also tested on its own with a failed-fixups log from a resumed run.
 */
package oracle.upgrade.commons.dbinspector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.commons.dbinspector.checks.invalid_laf;
import oracle.upgrade.commons.dbinspector.checks.min_archive_dest_size;
import oracle.upgrade.commons.dbinspector.checks.olap_page_pool_size;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.ArchiveInfo;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.reports.ReportFactory;

/**
 * The engine without a database: the SQL client is replaced by canned output lines, the archive
 * destination by a fixed one; the checks, results, reports and the fixup parser are the real ones.
 */
class ChecksEngineTest {

    /**
     * The temporary directory also serves as both homes, the log directory and the report base.
     */
    @TempDir
    Path dir;
    private UpgradeConfig uc;
    private UpgLogger logger;
    private File before;

    /**
     * Engine whose database answers are given by the test.
     */
    private class FakeEngine extends ChecksEngine {
        /**
         * The output starts as an empty list, and tests replace it before running a check. ranCode
         * keeps the last code passed to execute.
         */
        List<String> output = new ArrayList<>();
        String ranCode;

        FakeEngine() {
            // FakeEngine is an inner class, so its constructor reads uc, logger and before. It
            // must therefore be created after setUp has run.
            super(logger, uc, Stage.PRECHECKS, before, before, before, null, dir.toString());
        }

        @Override
        List<String> execute(String conName, String code) {
            ranCode = code;
            return output;
        }

        @Override
        public ArchiveInfo getArchiveInfo() {
            // The destination path points at a directory that does not exist, with the value 4096.
            // The broken-rule test expects the path, the destination name and 4096 in its text.
            return new ArchiveInfo(dir.resolve("no_such_dir").toString(), "LOG_ARCHIVE_DEST_2", 4096L);
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        uc = new UpgradeConfigBuilder("ORCL", "orcl", "19.3.0.0.0", "19.0.0", DeployMode.ANALYZE).isCDB("no")
                .sourceHome(dir.toString()).targetHome(dir.toString()).build();
        logger = new UpgLoggerBuilder(dir.toString()).newAppender("test.log").create();
        before = dir.resolve("before.ora").toFile();
        // The cfg-report test expects olap_page_pool_size to fail while this file is in place.
        Files.write(before.toPath(), Arrays.asList("*.olap_page_pool_size=4M", "*.processes=300"));
    }

    @Test
    void findingValuesFillTheBrokenRule() {
        // The output list is empty here, and the check still fails on the fixed archive info.
        ResultGear gear = new min_archive_dest_size(new FakeEngine()).presentInDb("oh", "ORCL");
        assertFalse(gear.isSuccessful());
        assertFalse(gear.isExecutionError());
        String brokenRule = gear.getResult().getBrokenRule().getText();
        assertTrue(brokenRule.contains("LOG_ARCHIVE_DEST_2"), brokenRule);
        assertTrue(brokenRule.contains("no_such_dir"), brokenRule);
        assertTrue(brokenRule.contains("4096"), brokenRule);
        // If no "{" remains, every placeholder in the rule text was filled.
        assertFalse(brokenRule.contains("{"), brokenRule);
    }

    @Test
    void firstOutputLineDecides() {
        FakeEngine engine = new FakeEngine();
        // SUCCESS as the first line means success, even though more lines follow.
        engine.output = Arrays.asList("SUCCESS", "19#arch.arc");
        assertTrue(new invalid_laf(engine).presentInDb("oh", "ORCL").isSuccessful());
        // When SUCCESS is not first, the check fails. The other line ends up in the broken rule,
        // and SUCCESS is kept out of the finding.
        engine.output = Arrays.asList("19#arch.arc", "SUCCESS");
        ResultGear gear = new invalid_laf(engine).presentInDb("oh", "ORCL");
        assertFalse(gear.isSuccessful());
        assertTrue(gear.getResult().getBrokenRule().getText().contains("arch.arc"));
        assertFalse(gear.getResult().getFinding().contains("SUCCESS"));
    }

    @Test
    void failedCheckWithoutDatabaseIsAnExecutionError() {
        // This anonymous subclass makes every query throw, the way a call fails when the database
        // is down.
        ChecksEngine engine = new FakeEngine() {
            @Override
            List<String> execute(String conName, String code) {
                throw new IllegalStateException("ORA-01034: ORACLE not available");
            }
        };
        ResultGear gear = new invalid_laf(engine).presentInDb("oh", "ORCL");
        // The exception does not escape presentInDb. It becomes an execution error whose result
        // still carries the check name in upper case.
        assertTrue(gear.isExecutionError());
        assertEquals("INVALID_LAF", gear.getResult().getCheckName());
    }

    @Test
    void cfgReportGivesTheFixableFindingsToTheFixups() throws Exception {
        FakeEngine engine = new FakeEngine();
        List<CheckResult> failed = new ArrayList<>();
        for (Check check : Arrays.asList(new min_archive_dest_size(engine), new olap_page_pool_size(engine))) {
            ResultGear gear = check.presentInDb("oh", "ORCL");
            assertFalse(gear.isSuccessful(), check.getCheckName());
            failed.add(gear.getResult());
        }
        Map<String, List<CheckResult>> results = new HashMap<>();
        results.put("ORCL", failed);
        // SteadyData's constructor is not reachable from here, so it is opened through reflection.
        Constructor<SteadyData> ctor = SteadyData.class.getDeclaredConstructor(UpgradeConfig.class, UpgLogger.class, Stage.class);
        ctor.setAccessible(true);
        ReportFactory factory = new ReportFactory(results, ctor.newInstance(uc, logger, Stage.PRECHECKS), logger, Stage.PRECHECKS);
        factory.setReportBase(dir.toString());
        // A report is generated in each format and read from getReportLocation. Both failed check
        // names must appear in every format.
        for (ReportFactory.Format format : ReportFactory.Format.values()) {
            factory.setFormat(format);
            factory.generateReport();
            String report = new String(Files.readAllBytes(Path.of(factory.getReportLocation())));
            assertTrue(report.contains("OLAP_PAGE_POOL_SIZE") && report.contains("MIN_ARCHIVE_DEST_SIZE"), format.name());
        }
        // The CFG report is generated last so that getReportLocation points at the CFG file for
        // the parser.
        factory.setFormat(ReportFactory.Format.CFG);
        factory.generateReport();
        Map<String, List<String>> fixups = new FixupParser(logger)
                .parse(Stage.PREFIXUPS, factory.getReportLocation(), dir.toString(), true, false);
        // Only OLAP_PAGE_POOL_SIZE comes back, so the MIN_ARCHIVE_DEST_SIZE failure is not handed
        // on as a fixup.
        assertEquals(Arrays.asList("OLAP_PAGE_POOL_SIZE"), fixups.get("ORCL"));
    }

    @Test
    void aResumedRunGetsEveryFailedFixupOfAContainer() throws Exception {
        // The log path is the temporary directory's path with a suffix added, so the file sits
        // beside that directory rather than inside it.
        Files.writeString(Path.of(dir + "_failedfixups_preupgrade.log"), "ORCL,OLAP_PAGE_POOL_SIZE\nORCL,MIN_ARCHIVE_DEST_SIZE\n");
        // The checks log is empty, so the fixups can come only from the failed-fixups log. They
        // keep its line order.
        Path checksLog = Files.writeString(dir.resolve("checks.log"), "");
        Map<String, List<String>> fixups = new FixupParser(logger)
                .parse(Stage.PREFIXUPS, checksLog.toString(), dir.toString(), true, false);
        assertEquals(Arrays.asList("OLAP_PAGE_POOL_SIZE", "MIN_ARCHIVE_DEST_SIZE"), fixups.get("ORCL"));
    }
}
