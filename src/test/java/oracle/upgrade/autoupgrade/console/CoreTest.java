/*
 * Runs Core on its own thread as a resumed ANALYZE run, feeding it lines through a replaced
 * System.in and commands through the static AutoUpgMain queues, and checks what it prints to a
 * buffer that takes both standard out and standard err. setUp empties every static queue and table
 * AutoUpgMain shares between runs, then seeds db1 and jobs 100, 101 and 103; tearDown puts the
 * real streams back. start builds the settings, swaps the input and launches Core; ended waits for
 * it to stop and returns the captured text; waitFor polls that text. Each test must end Core
 * itself, by an exit (answered y when a job is running) or a queued TIME_TO_GO_AWAY, or ended
 * fails after 20 seconds.
 */
package oracle.upgrade.autoupgrade.console;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsBuilder;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Core as AutoUpgMain runs it, on a resumed ANALYZE run: job 100 finished, job 101 stopped in error
 * at GRPRESTORE, job 103 running for a database not in the configuration (none of them is started
 * again). Commands come from standard input (console) or from AutoUpgMain.cmdQueue.
 */
class CoreTest {

    /**
     * Static, so JUnit makes one directory for the whole class and every test writes its logs into
     * the same tree.
     */
    @TempDir
    static Path dir;

    /**
     * The real streams are kept so tearDown can restore them; without that, later tests would
     * print into a buffer nobody reads.
     */
    private static final PrintStream STDOUT = System.out;
    private static final PrintStream STDERR = System.err;
    private static final InputStream STDIN = System.in;
    /**
     * Takes both out and err; the abort test resets it between its two Core runs so that each
     * assertion sees only one run.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private UpgLogger logger;
    /**
     * The only configured database; DB3, the database of job 103, is not in it.
     */
    private UpgradeConfig db1;

    @BeforeEach
    void setUp() {
        // These fields are static and outlive a test, so a leftover queued exit or abort would end
        // or steer the next Core at once.
        AutoUpgMain.cmdQueue.clear();
        AutoUpgMain.jobsTable.clear();
        AutoUpgMain.abortQueue.clear();
        AutoUpgMain.restoreQueue.clear();
        AutoUpgMain.jobsMonitor = null;
        AutoUpgMain.jobsDone = null;
        logger = new UpgLoggerBuilder(dir.toString()).newAppender("test.log").create();
        db1 = new UpgradeConfigBuilder("DB1", "DB1", "12.2.0.1.0", "12.2.0", DeployMode.ANALYZE)
                .logDir(dir.resolve("DB1").toString()).build();
        // Points db1's job directory at DB1/100; "status -job 100" prints this path and the resume
        // test looks for its log here.
        db1.addPath(Directories.JOB_DIRECTORY.name(), dir.resolve("DB1").resolve("100").toString());
        job(100, "DB1", Stage.PRECHECKS, Operation.STOPPED, Status.FINISHED).setEndTime(LocalDateTime.now());
        job(101, "DB1", Stage.GRPRESTORE, Operation.STOPPED, Status.ERROR);
        // A running job is what makes a typed exit ask (y/n); eachConsoleCommandAnswers replaces
        // it with an aborted job.
        job(103, "DB3", Stage.PRECHECKS, Operation.EXECUTING, Status.RUNNING);
        // Autoflush is on, so each println reaches the buffer before waitFor polls it.
        PrintStream capture = new PrintStream(out, true);
        System.setOut(capture);
        System.setErr(capture);
    }

    @AfterEach
    void tearDown() {
        System.setOut(STDOUT);
        System.setErr(STDERR);
        System.setIn(STDIN);
    }

    private static Job job(int id, String db, Stage stage, Operation op, Status status) {
        Job job = new Job(id, db);
        job.setStage(stage);
        job.setOperation(op);
        job.setStatus(status);
        AutoUpgMain.jobsTable.put(id, job);
        return job;
    }

    private Settings settings(boolean console) {
        // Not a first execution, so the run counts as resumed; the console flag decides whether
        // Core reads standard input and prints the "upg> " prompt. The result is also stored in
        // AutoUpgMain.settings, and each call replaces it.
        AutoUpgMain.settings = new SettingsBuilder().setUpgLogger(logger).setConsole(console)
                .setDepMode(DeployMode.ANALYZE).setFirstExecution(false).setDbs(List.of(db1)).setBuild(Map.of())
                .setAutoUpgLogs(dir.resolve("auto").toString())
                .setConfigFilesBase(dir.resolve("config_files").toString()).create();
        return AutoUpgMain.settings;
    }

    /** Starts Core with the given standard input; the caller ends it. */
    private Thread start(boolean console, String stdin) {
        Settings settings = settings(console);
        // Set before the thread starts so Core reads exactly these lines; an empty string gives it
        // no input at all.
        System.setIn(new ByteArrayInputStream(stdin.getBytes()));
        // Core blocks in its loop, so it gets its own thread and the test can queue commands and
        // poll output meanwhile.
        Thread core = new Thread(() -> new Core(settings, logger).start());
        core.start();
        return core;
    }

    private String ended(Thread core) throws InterruptedException {
        // Waits at most 20000 ms; a Core still alive then fails the assertion instead of hanging
        // the build.
        core.join(20000);
        assertFalse(core.isAlive(), "Core did not end");
        return out.toString();
    }

    private void waitFor(String text) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, so about 10 seconds before the assertion fails.
        for (int i = 0; i < 200 && !out.toString().contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(out.toString().contains(text), "no output: " + text);
    }

    /**
     * Pairs a command line with text its answer must contain, built from AppContext.lang with the
     * same arguments Core uses. For example "lsj" expects the count 3 for the three seeded jobs
     * and "lsj -f -n 1" the count 1; "lsj   -x" expects the message for "lsj -x", so the extra
     * spaces are collapsed before the command is echoed back.
     */
    static Stream<Arguments> commands() {
        return Stream.of(
                Arguments.of("lsj", AppContext.lang.txt("LSJ_3", 3)),
                Arguments.of("lsj -f -n 1", AppContext.lang.txt("LSJ_3", 1)),
                Arguments.of("lsr", AppContext.lang.entxt("RQ_NOTHING")),
                Arguments.of("lsa", AppContext.lang.entxt("AQ_NOTHING")),
                Arguments.of("tasks", "console"),
                Arguments.of("status", dir.resolve("auto").toString()),
                Arguments.of("status -job 100", dir.resolve("DB1").resolve("100").toString()),
                Arguments.of("status -job 100 -long", "12.2.0.1.0"),
                Arguments.of("status -job 9", AppContext.lang.txt("INVALID_JOB_ID", "9")),
                Arguments.of("logs", dir.resolve("config_files").toString()),
                Arguments.of("abort -job 100", AppContext.lang.txt("JF_ALREADY_STOPPED", 100)),
                Arguments.of("abort -job x", AppContext.lang.txt("INVALID_JOB_ID", "x")),
                Arguments.of("restore -job 101", AppContext.lang.txt("RJ_JOB_DB_NO_BACKUP", "DB1")),
                Arguments.of("restore all_failed", AppContext.lang.txt("RJ_JOB_DB_NO_BACKUP", "DB1")),
                Arguments.of("resume -job 100", AppContext.lang.txt("JOB_FINISHED", 100, "resume")),
                Arguments.of("meta", "count down latches: "),
                Arguments.of("help", AppContext.lang.txt("CONSOLE_HELP_TEXT", "exit")),
                Arguments.of("h", "[1] -> h"),
                Arguments.of("lsj   -x", AppContext.lang.txt("INVALID_COMMAND", "lsj -x")));
    }

    @ParameterizedTest
    @MethodSource("commands")
    void eachConsoleCommandAnswers(String command, String answer) throws Exception {
        // Without this, the typed exit after each command would wait for a y/n the input never
        // gives, and ended would time out.
        job(103, "DB3", Stage.PRECHECKS, Operation.STOPPED, Status.ABORTED); // exit asks nothing
        // Each command is followed by exit so Core ends after answering it.
        String output = ended(start(true, command + "\nexit\n"));
        assertTrue(output.contains(answer), output);
        assertTrue(output.contains("upg> "), output);
    }

    @Test
    void queuedExitEndsARunWithoutConsole() throws Exception {
        // Queued before Core starts, so the exit is waiting for the loop when it first reads the
        // queue.
        AutoUpgMain.cmdQueue.put("exit");
        String output = ended(start(false, ""));
        assertTrue(output.contains(AppContext.lang.txt("EXIT")), output);
        // With console off no prompt is printed at all.
        assertFalse(output.contains("upg> "), output);
    }

    @Test
    void timeToGoAwayEndsTheLoop() throws Exception {
        // Ends the loop quietly, without the EXIT message a normal exit prints.
        AutoUpgMain.cmdQueue.put(Constants.TIME_TO_GO_AWAY);
        String output = ended(start(false, ""));
        assertFalse(output.contains(AppContext.lang.txt("EXIT")), output);
    }

    @Test
    void typedExitAsksWhileAJobRunsAndStaysOnNo() throws Exception {
        // Answers the exit question with n; no further input follows.
        Thread core = start(true, "exit\nn\n");
        waitFor("(y/n)");
        // A queued command still gets its answer after the refusal, which shows the loop kept
        // running.
        AutoUpgMain.cmdQueue.put("lsa");
        waitFor(AppContext.lang.entxt("AQ_NOTHING"));
        assertTrue(core.isAlive());
        // The inline note holds because this exit comes from the queue, not the console, so job
        // 103 running does not stop it.
        AutoUpgMain.cmdQueue.put("exit"); // the program's own exit asks nothing
        ended(core);
    }

    @Test
    void typedExitEndsOnYes() throws Exception {
        String output = ended(start(true, "exit\ny\n"));
        assertTrue(output.contains(AppContext.lang.txt("EXIT")), output);
    }

    @Test
    void typedAbortAsksAndQueuedAbortDoesNot() throws Exception {
        // The n refuses the abort question, so nothing may reach abortQueue.
        Thread core = start(true, "abort -job 103\nn\n");
        waitFor(AppContext.lang.txt("A_1", 103));
        AutoUpgMain.cmdQueue.put(Constants.TIME_TO_GO_AWAY);
        ended(core);
        assertTrue(AutoUpgMain.abortQueue.isEmpty());

        // Drops the first run's text so the final assertion only sees the second, non-console run.
        out.reset();
        AutoUpgMain.cmdQueue.put("abort -job 103");
        core = start(false, "");
        // Polls up to 100 times, 50 ms apart, for the queued abort to land in abortQueue.
        for (int i = 0; i < 100 && !AutoUpgMain.abortQueue.containsKey(103); i++) Thread.sleep(50);
        AutoUpgMain.cmdQueue.put(Constants.TIME_TO_GO_AWAY);
        String output = ended(core);
        assertTrue(AutoUpgMain.abortQueue.containsKey(103));
        // The question text must be absent: a queued abort is carried out without asking.
        assertFalse(output.contains(AppContext.lang.txt("A_1", 103)), output);
    }

    @Test
    void resumeRunsAStoppedJobAgainFromItsStage() throws Exception {
        // Installs a JobsMonitor built from console settings before Core starts; start then builds
        // settings again and replaces AutoUpgMain.settings.
        AutoUpgMain.jobsMonitor = new JobsMonitor(settings(true));
        Thread core = start(true, "");
        // The lsa round trip shows the loop is reading the queue before job 102 is added.
        AutoUpgMain.cmdQueue.put("lsa");
        waitFor(AppContext.lang.entxt("AQ_NOTHING"));
        // stopped after the start, so only the command runs it again
        job(102, "DB1", Stage.PRECHECKS, Operation.STOPPED, Status.ERROR);
        AutoUpgMain.cmdQueue.put("resume -job 102");
        waitFor(AppContext.lang.entxt("RESUME_JOB", 102, "DB1"));
        // The log lies in db1's job directory DB1/100 and is named after job 102's log extension.
        File log = dir.resolve("DB1").resolve("100").resolve("autoupgrade_" + AutoUpgMain.jobsTable.get(102).getLogExtension() + ".log").toFile();
        String resumed = AppContext.lang.entxt("AUD_2", "DB1", "ANALYZE");
        // Polls up to about 10 seconds for the log to exist and hold the AUD_2 line for DB1 in
        // ANALYZE.
        for (int i = 0; i < 200 && !(log.exists() && Files.readString(log.toPath()).contains(resumed)); i++) Thread.sleep(50);
        AutoUpgMain.cmdQueue.put(Constants.TIME_TO_GO_AWAY);
        String output = ended(core);
        assertTrue(log.exists() && Files.readString(log.toPath()).contains(resumed), output);
    }
}
