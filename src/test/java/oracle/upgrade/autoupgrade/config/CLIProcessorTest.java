/*
 * Calls CLIProcessor.processCLIParams in the test JVM and checks the SettingsGear it returns:
 * isStopExecution tells whether start-up ends there, and isExecutionError whether it ends in
 * error. System.out and System.err are swapped for in-memory buffers before each test and put back
 * after it, so usage text and messages can be searched. After each test, restore releases any file
 * lock the last gear holds so the next run can take it. Config files are written to the temporary
 * directory, and their log directory also points inside it.
 */
package oracle.upgrade.autoupgrade.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The start-up chain as AutoUpgMain runs it, one job of the command line per test. */
class CLIProcessorTest {
    /**
     * A new directory per test, so lock and state files never carry over between tests.
     */
    @TempDir
    Path dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream oldOut;
    private PrintStream oldErr;
    /**
     * The gear from the latest run; restore releases its lock.
     */
    private SettingsGear gear;

    @BeforeEach
    void capture() {
        oldOut = System.out;
        oldErr = System.err;
        // Autoflush is on, so each message is in the buffer as soon as it is printed.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restore() throws Exception {
        System.setOut(oldOut);
        System.setErr(oldErr);
        // A run that stopped early may hold no lock, hence both null checks.
        if (gear != null && gear.getFileLock() != null) {
            gear.getFileLock().release();
        }
    }

    private SettingsGear run(String... args) {
        // Each run gets a new, empty map.
        gear = new CLIProcessor(args, new ConcurrentHashMap<>()).processCLIParams();
        return gear;
    }

    private String config(String... lines) throws Exception {
        Path cfg = dir.resolve("my.cfg");
        // Every config starts with the log directory line, followed by the given lines, one per
        // line.
        Files.writeString(cfg, "global.autoupg_log_dir=" + dir.resolve("logs") + "\n" + String.join("\n", lines) + "\n");
        return cfg.toString();
    }

    @Test
    void helpStopsNormallyAndNamesTheOptions() {
        run("-help");
        assertTrue(gear.isStopExecution());
        assertFalse(gear.isExecutionError());
        // The usage text goes to standard error.
        assertTrue(err.toString().contains("java -jar autoupgrade.jar"));
        assertTrue(err.toString().contains("-clear_recovery_data"));
    }

    @Test
    void versionPrintsTheBuildInfo() {
        run("-version");
        assertTrue(gear.isStopExecution() && !gear.isExecutionError());
        // The version text goes to standard output and must include build.version but not
        // build.label.
        assertTrue(out.toString().contains("build.version"));
        assertFalse(out.toString().contains("build.label"));
    }

    @Test
    void sampleFilesAreWrittenToTheWorkingDirectory() throws Exception {
        String userDir = System.getProperty("user.dir");
        // user.dir is pointed at the temporary directory so the samples are written there; the
        // finally block restores it even when an assertion fails.
        System.setProperty("user.dir", dir.toString());
        try {
            run("-create_sample_file", "config");
            assertTrue(Files.readString(dir.resolve("sample_config.cfg")).contains("global.autoupg_log_dir="));
            run("-create_sample_file", "SETTINGS");
            FileParser settings = FileParser.newInstance(dir.resolve("sample_autoupg.cfg").toString());
            // The sample settings file must give a value for every SysParameter key.
            for (SysParameter p : SysParameter.values()) {
                assertTrue(settings.getPropertyValue(p.val()) != null, p.val());
            }
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    /** Each rule of StrictParser and of the option groups rejects the run with an error. */
    @ParameterizedTest
    @ValueSource(strings = {"", "-config c stray", "-config c -config d -mode analyze", "-mode analyze",
            "-mode analyze -debug", "-config c -debug", "-clear_recovery_data -debug",
            "-settings s -debug", "-create_sample_file other", "-config c -mode bogus",
            "-help -debug", "-help -version", "-config c -mode analyze -console -noconsole", "-unknown"})
    void argumentErrorsStopWithTheHelp(String line) {
        // "".split(" ") would give one empty argument, so the empty line is passed as no arguments
        // at all.
        run(line.isEmpty() ? new String[0] : line.split(" "));
        assertTrue(gear.isStopExecution() && gear.isExecutionError(), line);
        assertTrue(err.toString().contains("java -jar autoupgrade.jar"), line);
    }

    @Test
    void clearRecoveryDataDeletesTheStateFile() throws Exception {
        String cfg = config();
        // A comment after the log directory is not part of its path.
        Files.writeString(Path.of(cfg), "global.autoupg_log_dir=" + dir.resolve("logs") + " # logs of every run\n");
        // The state file lives under cfgtoollogs/upgrade/auto/config_files in the log directory,
        // named by JOBS_TABLE.
        File state = dir.resolve("logs/cfgtoollogs/upgrade/auto/config_files/" + Parameters.JOBS_TABLE.val()).toFile();
        state.getParentFile().mkdirs();
        Files.writeString(state.toPath(), "x");
        run("-config", cfg, "-clear_recovery_data");
        assertTrue(gear.isStopExecution() && !gear.isExecutionError());
        assertFalse(state.exists());
    }

    /** A line that is not key=value, an unknown key and a missing required key each stop the run. */
    @ParameterizedTest
    @ValueSource(strings = {"upg1 dbname ORCL", "upg1.db_name=ORCL", "upg1.dbname=ORCL"})
    void configFileErrorsStopTheRun(String line) throws Exception {
        run("-config", config(line), "-mode", "analyze");
        assertTrue(gear.isStopExecution() && gear.isExecutionError(), line);
        assertTrue(err.toString().contains("configuration file"), err.toString());
    }

    @Test
    void aSecondRunOnTheSameLogsIsRefused() throws Exception {
        String cfg = config();
        // The lock is held by a separate JVM because a second lock on the same file from this JVM
        // would throw OverlappingFileLockException rather than test the clash between two runs.
        File lock = dir.resolve("logs/cfgtoollogs/upgrade/auto/lock/lock").toFile();
        lock.getParentFile().mkdirs();
        Process holder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), LockHolder.class.getName(), lock.toString()).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(holder.getInputStream()))) {
            // Waiting for "locked" ensures the other process holds the lock before this run tries
            // to take it.
            assertEquals("locked", r.readLine());
            // The refused run throws IllegalStateException and prints "already running" to
            // standard error.
            assertThrows(IllegalStateException.class, () -> run("-config", cfg, "-mode", "analyze"));
            assertTrue(err.toString().contains("already running"), err.toString());
        } finally {
            // Ending the holder process releases its lock.
            holder.destroy();
        }
    }

    /** Holds the lock file the way a first run does, in a process of its own. */
    static final class LockHolder {
        public static void main(String[] args) throws Exception {
            try (RandomAccessFile f = new RandomAccessFile(args[0], "rw")) {
                // Takes a blocking lock on the whole file, then reports it and keeps holding it
                // for 60 seconds, longer than the test needs.
                f.getChannel().lock();
                System.out.println("locked");
                System.out.flush();
                Thread.sleep(60_000);
            }
        }
    }
}
