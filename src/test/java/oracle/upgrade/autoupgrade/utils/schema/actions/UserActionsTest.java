/*
 * Runs a job's shell actions through /bin/sh and checks both their output and their effect on the
 * job. job() builds a one-database configuration, stores settings and a jobs monitor in
 * AutoUpgMain's static fields and registers job 100. The first test runs the preupgrade stage,
 * which runs the before action, then runs the after action, and expects each action's output in
 * action_stdout.log under its own stage directory. The second test expects a failing before action
 * to raise UPG-1901 only when it is marked critical. clear() resets the shared static state after
 * each test.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.SettingsBuilder;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutePreupgrade;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.UserAction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A job's shell actions: the before action in its PREUPGRADE stage, the after action at its end. */
class UserActionsTest {
    /**
     * JUnit gives each test a fresh directory for the scripts, both stage directories and job.log.
     */
    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        // These static fields are shared by every test in the run, so they are reset to an empty
        // table and null settings and monitor.
        AutoUpgMain.jobsTable.clear();
        AutoUpgMain.jobsMonitor = null;
        AutoUpgMain.settings = null;
    }

    private static String script(Path dir, String name, String line) throws Exception {
        // The script is a single command line plus a newline, and the path comes back as a string
        // for UserAction.
        Path script = dir.resolve(name);
        Files.writeString(script, line + "\n");
        return script.toString();
    }

    /** The reader thread copies the output on its own, so the log is read until the line shows. */
    private static String await(Path log, String line) throws Exception {
        String text = "";
        // This polls up to 100 times at 50 ms, about 5 seconds. If the line never appears, the
        // last text read is returned and the caller's contains assertion fails.
        for (int i = 0; i < 100 && !text.contains(line); i++) {
            Thread.sleep(50);
            // The log may not exist yet, so it reads as empty until it does.
            text = Files.exists(log) ? Files.readString(log) : "";
        }
        return text;
    }

    /** Job 100 of database ORCL with the given before and after actions; returns its logger. */
    private UpgLogger job(UserAction before, UserAction after) throws Exception {
        UpgradeConfig uc = new UpgradeConfigBuilder("ORCL", "ORCL", "12.2.0.1", "12.2.0", DeployMode.DEPLOY)
                .beforeAction(before).afterAction(after).build();
        // The stage directories are keyed by the Directories enum names, and the tests look for
        // each action's log in the matching directory.
        uc.addPath(Directories.PREUPGRADE_DIR.name(), dir.resolve("preupgrade").toString());
        uc.addPath(Directories.POSTUPGRADE_DIR.name(), dir.resolve("postupgrade").toString());
        // Only postupgrade is created here, yet the first test expects
        // preupgrade/action_stdout.log to exist after the stage has run.
        Files.createDirectories(dir.resolve("postupgrade"));
        UpgLogger logger = new UpgLoggerBuilder(dir.toString()).newAppender("job.log").create();
        // The settings must be stored before the next line, because the monitor is built from
        // AutoUpgMain.settings.
        AutoUpgMain.settings = new SettingsBuilder().setUpgLogger(logger).setAutoUpgLogs(dir.toString())
                .setDepMode(DeployMode.ANALYZE).setDbs(List.of(uc)).create();
        AutoUpgMain.jobsMonitor = new JobsMonitor(AutoUpgMain.settings);
        // The id 100 matches the job id that both tests pass to ExecutePreupgrade.
        AutoUpgMain.jobsTable.put(100, new Job(100, "ORCL"));
        return logger;
    }

    @Test
    void shellActionsRunBeforeAndAfterTheJob() throws Exception {
        // The test is skipped, not failed, on hosts without an executable /bin/sh.
        assumeTrue(new File("/bin/sh").canExecute());
        // The shell expands $((1+1)) to 2, so "before-ran 2" in the log shows the script ran
        // through a shell. The before action has the critical flag true and the after action
        // false.
        UpgLogger logger = job(UserAction.newUserAction(script(dir, "b.sh", "echo before-ran $((1+1))"), UserAction.Type.SHELL, true),
                UserAction.newUserAction(script(dir, "a.sh", "echo after-ran"), UserAction.Type.SHELL, false));
        UpgradeConfig uc = AutoUpgMain.settings.getDbs().get(0);

        // The stage runs first and the after action second, which is the order the job uses.
        new ExecutePreupgrade(100, uc, logger).executeStage();
        ActionsExecutor.runAfterAction(uc, logger);

        Path before = dir.resolve("preupgrade").resolve("action_stdout.log");
        Path after = dir.resolve("postupgrade").resolve("action_stdout.log");
        assertTrue(await(before, "before-ran 2").contains("before-ran 2"));
        assertTrue(await(after, "after-ran").contains("after-ran"));
        // The after action's output must not leak into the preupgrade log.
        assertTrue(!Files.readString(before).contains("after-ran"));
        logger.stopLogger();
    }

    @Test
    void failingBeforeActionStopsTheJobOnlyWhenCritical() throws Exception {
        assumeTrue(new File("/bin/sh").canExecute());
        // The exit status 3 is nonzero, which makes the action fail.
        String fail = script(dir, "fail.sh", "exit 3");
        UpgLogger logger = job(UserAction.newUserAction(fail, UserAction.Type.SHELL, true), UserAction.newValidEmptyUserAction());
        ExecutePreupgrade critical = new ExecutePreupgrade(100, AutoUpgMain.settings.getDbs().get(0), logger);
        // With the critical flag true, executeStage throws an AutoUpgException whose message holds
        // UPG-1901.
        assertTrue(assertThrows(AutoUpgException.class, critical::executeStage).getMessage().contains("UPG-1901"));
        logger.stopLogger();

        // Calling job() again replaces the settings, the monitor and job 100. With the flag false,
        // the same failing script must let executeStage return, and any exception fails the test.
        logger = job(UserAction.newUserAction(fail, UserAction.Type.SHELL, false), UserAction.newValidEmptyUserAction());
        new ExecutePreupgrade(100, AutoUpgMain.settings.getDbs().get(0), logger).executeStage();
        logger.stopLogger();
    }
}
