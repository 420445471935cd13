/*
 * Deploys ORCL, makes the deploy fail or interrupts it, then checks the way back. Console tests
 * start the program with start, while a daemon thread copies its output into out. The test then
 * types commands on its standard input and polls with await until the expected text or database
 * state appears. Tests without a console use StandInRun.run and wait for the end. phase_delay in
 * the target home's home.dat slows each upgrade phase so an abort or kill lands mid-upgrade, and
 * it is reset to 0 before the job is resumed.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A deploy of ORCL (the non-CDB of the stand-in) that fails, is aborted or stopped part way, and
 * its way back: restore to the restore point, resume from the stage, recovery data dropped.
 */
class RecoveryTest {

    /**
     * A new directory for each test method, so each test's copy starts fresh.
     */
    @TempDir
    Path dir;

    /**
     * Catalog version a restored database must report again.
     */
    private static final String SOURCE = "12.2.0.1.0";
    private static final String TARGET = "19.3.0.0.0";
    /**
     * This exact text goes into the database's upgrade_error entry and is then looked for in the
     * error logs.
     */
    private static final String ORA600 = "ORA-00600: internal error code, arguments: [x]";

    /**
     * Process of the latest start; stop kills it after each test if it is still alive, so a failed
     * test does not leave the program running.
     */
    private Process live;
    /**
     * A StringBuffer, because the reader thread appends while the test thread searches with
     * indexOf, and each of its methods is synchronized.
     */
    private final StringBuffer out = new StringBuffer();

    @AfterEach
    void stop() throws Exception {
        if (live != null && live.isAlive()) {
            // waitFor after the forced kill makes sure the process has ended before JUnit deletes
            // the temporary directory.
            live.destroyForcibly().waitFor();
        }
    }

    /** A fresh copy whose config holds ORCL only; the upgrade driver spends delay seconds per phase. */
    private StandInRun orcl(int delay) throws Exception {
        // Unlike ModesTest's filter, this drops only lines starting with "upg2.", so ORCL's lines
        // and every global setting stay.
        StandInRun run = StandInRun.create(dir.resolve("h"));
        List<String> kept = Files.readAllLines(run.config).stream()
                .filter(l -> !l.startsWith("upg2.")).collect(Collectors.toList());
        Files.write(run.config, kept);
        phaseDelay(run, delay);
        return run;
    }

    private static void phaseDelay(StandInRun run, int seconds) throws IOException {
        // With (?m), every line that is exactly phase_delay=... is rewritten; if home.dat has no
        // such line, the file is written back unchanged.
        Path home = run.root.resolve("tgt_home/home.dat");
        Files.writeString(home, Files.readString(home).replaceAll("(?m)^phase_delay=.*$", "phase_delay=" + seconds));
    }

    /** Starts the program; its output is gathered in out. */
    private void start(StandInRun run, String... args) throws Exception {
        // Cleared so the waits that follow see only the output of this run.
        out.setLength(0);
        live = run.start(args);
        // The reader uses this local copy, so it keeps reading this process even after a later
        // start replaces live.
        Process p = live;
        Thread t = new Thread(() -> {
            byte[] b = new byte[4096];
            try {
                // read returns -1 at end of stream, which ends the loop once the program exits.
                for (int n; (n = p.getInputStream().read(b)) > 0; ) {
                    out.append(new String(b, 0, n, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // the program ended
            }
        });
        // A daemon thread, so a reader still blocked on a running process does not keep the test
        // JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private void await(BooleanSupplier done, String what) throws InterruptedException {
        // Checks the condition, then sleeps 200 ms, for up to 180 seconds; a condition that is
        // already true returns at once, and a timeout fails with the output gathered so far.
        for (long end = System.currentTimeMillis() + 180_000; !done.getAsBoolean(); Thread.sleep(200)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " in:\n" + out);
            }
        }
    }

    private void awaitOut(String text) throws InterruptedException {
        await(() -> out.indexOf(text) >= 0, text);
    }

    /** Waits until the upgrade of ORCL has reached phase 2. */
    private void awaitPhase2(StandInRun run) throws InterruptedException {
        await(() -> {
            try {
                // upg_phase may be absent (null) or the data file unreadable at that moment; both
                // count as not yet.
                String phase = run.get("ORCL", "upg_phase");
                return phase != null && Integer.parseInt(phase) >= 2;
            } catch (IOException e) {
                return false;
            }
        }, "upgrade phase 2");
    }

    /** Types a line at the console. */
    private void type(String line) throws IOException {
        // flush is needed so the program reads the line now rather than when the buffer fills.
        live.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        live.getOutputStream().flush();
    }

    /** Types the command once a second until the text appears. */
    private void typeUntil(String line, String text) throws InterruptedException {
        // Commands such as lsj print the job table only when asked, so the command is typed again
        // each round. An I/O error or interrupt ends the wait at once by returning true.
        await(() -> {
            try {
                type(line);
                Thread.sleep(1000);
            } catch (IOException | InterruptedException e) {
                return true;
            }
            return out.indexOf(text) >= 0;
        }, text);
    }

    private void awaitEnd() throws Exception {
        // Fails with the full output if the program has not ended within three minutes.
        assertTrue(live.waitFor(3, TimeUnit.MINUTES), out.toString());
    }

    /** The text of the job's logs directly in logs/ORCL/job. */
    private static String jobLogs(StandInRun run, int job) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Files.list is not recursive, so only .log files directly in the job folder are read;
        // sorting by path keeps the joined text in a stable order.
        try (Stream<Path> files = Files.list(run.root.resolve("logs/ORCL/" + job))) {
            for (Path f : files.filter(f -> f.toString().endsWith(".log")).sorted().collect(Collectors.toList())) {
                sb.append(Files.readString(f));
            }
        }
        return sb.toString();
    }

    /** The first line of each upgrade driver log of job 100, oldest first. */
    private static List<String> driverLogStarts(StandInRun run) throws IOException {
        try (Stream<Path> files = Files.list(run.root.resolve("logs/ORCL/100/dbupgrade"))) {
            // Keeps driver logs whose names match the pattern, sorted by name. A failed read
            // yields the exception text, so it shows in the assertion message instead of throwing.
            return files.filter(f -> f.getFileName().toString().matches("catupgrd.*0\\.log")).sorted()
                    .map(f -> {
                        try {
                            return Files.readAllLines(f).get(0);
                        } catch (IOException e) {
                            return e.toString();
                        }
                    }).collect(Collectors.toList());
        }
    }

    @Test
    void upgradeErrorStopsTheJobAndConsoleRestoreFlashesBack() throws Exception {
        StandInRun run = orcl(0);
        // Puts ORA600 into ORCL's upgrade_error entry; the test then expects that text in
        // autoupgrade_err.log.
        run.set("ORCL", "upgrade_error", "5:" + ORA600);
        start(run, "-config", run.config.toString(), "-mode", "deploy");

        awaitOut("Database ORCL failed.");
        // The spacing inside "Stage     [DBUPGRADE]" must match the console output exactly.
        assertTrue(out.indexOf("Stage     [DBUPGRADE]") >= 0, out.toString());
        assertTrue(out.indexOf("UPG-1400") >= 0, out.toString());
        assertTrue(Files.readString(run.root.resolve("logs/ORCL/100/autoupgrade_err.log")).contains(ORA600));
        // The failure comes after the catalog has reached TARGET, so the restore must bring it
        // back to SOURCE.
        assertEquals(TARGET, run.get("ORCL", "catalog_version"));

        // restore asks for confirmation first; after "y", lsj is typed until the job table reports
        // the restore as finished.
        type("restore -job 100");
        awaitOut("guaranteed restore point?");
        type("y");
        typeUntil("lsj", "Restore finished");
        assertEquals("src_home", run.get("ORCL", "running_home"));
        assertEquals(SOURCE, run.get("ORCL", "catalog_version"));
        assertEquals("OPEN", run.get("ORCL", "status"));
        // exit also asks for confirmation, and awaitEnd then requires the process to end.
        type("exit");
        awaitOut("Are you sure you want to exit?");
        type("y");
        awaitEnd();
    }

    @Test
    void restoreOnFailFlashesBackAfterUpgradeError() throws Exception {
        StandInRun run = orcl(0);
        run.set("ORCL", "upgrade_error", "5:" + ORA600);
        // -restore_on_fail makes the program restore the database by itself when no console is
        // open to type restore.
        StandInRun.Result r = run.run("", "-config", run.config.toString(), "-mode", "deploy", "-noconsole",
                "-restore_on_fail");

        assertTrue(r.out().contains("Database ORCL failed in stage DBUPGRADE; it is being restored"), r.out());
        assertEquals("src_home", run.get("ORCL", "running_home"));
        assertEquals(SOURCE, run.get("ORCL", "catalog_version"));
        assertEquals("OPEN", run.get("ORCL", "status"));
        assertTrue(jobLogs(run, 100).contains(ORA600));
    }

    @Test
    void abortThenResumeRunsTheJobAgainFromItsStage() throws Exception {
        // A delay of 1 per phase keeps the upgrade running long enough for the abort to land after
        // phase 2.
        StandInRun run = orcl(1);
        start(run, "-config", run.config.toString(), "-mode", "deploy");

        awaitPhase2(run);
        type("abort -job 100");
        awaitOut("Are you sure you want to abort job [100] ?");
        type("y");
        // The job row must read stage DBUPGRADE, status STOPPED, ABORTED, with the table's exact
        // column padding.
        typeUntil("lsj", "|DBUPGRADE|STOPPED  |ABORTED|");
        // An aborted job must not be reported as a failed database.
        assertFalse(out.indexOf("Database ORCL failed.") >= 0, out.toString());
        assertTrue(jobLogs(run, 100).contains("UPG-1419"));
        assertFalse(TARGET.equals(run.get("ORCL", "catalog_version")));

        // lsa is typed until its output contains FINISHED, and only then is the job resumed.
        typeUntil("lsa", "FINISHED");
        // Reset before the resume so the resumed upgrade is not slowed.
        phaseDelay(run, 0);
        type("resume -job 100");
        awaitOut("Jobs summary: 1 in total, 1 finished successfully");
        awaitEnd();

        // The resumed job starts again at DBUPGRADE, not at any earlier stage.
        assertTrue(jobLogs(run, 100).contains("Stages to run: [DBUPGRADE, POSTCHECKS"), out.toString());
        List<String> starts = driverLogStarts(run);
        // Two driver logs: the aborted run's log starts at phase 0, and the resumed run's log does
        // not, so the resumed run did not start over from phase 0.
        assertEquals(2, starts.size(), starts.toString());
        assertEquals("[phase 0] type is 1 with 1 Files", starts.get(0));
        assertFalse(starts.get(1).startsWith("[phase 0]"), starts.toString());
        assertEquals(TARGET, run.get("ORCL", "catalog_version"));
        assertEquals("tgt_home", run.get("ORCL", "running_home"));
    }

    @Test
    void abortInPrechecksStopsTheJobThereAndResumeFinishesIt() throws Exception {
        StandInRun run = orcl(0);
        // one check at a time, each statement slowed, so that the checks take a while
        run.set("ORCL", "process_count", "299");
        // Prechecks run against the source home, so sql_delay is appended to its home.dat; the
        // same line is later rewritten to 0 before the resume.
        Path home = run.root.resolve("src_home/home.dat");
        Files.writeString(home, Files.readString(home) + "sql_delay=0.1\n");
        start(run, "-config", run.config.toString(), "-mode", "deploy");

        // "checks remaining" in the job table means prechecks are under way when the abort is
        // typed.
        typeUntil("lsj", "checks remaining");
        type("abort -job 100");
        awaitOut("Are you sure you want to abort job [100] ?");
        type("y");
        typeUntil("lsj", "|PRECHECKS|STOPPED  |ABORTED|");
        assertFalse(out.indexOf("Database ORCL failed.") >= 0, out.toString());
        assertEquals(SOURCE, run.get("ORCL", "catalog_version"));
        // A job aborted in prechecks has made no restore point yet.
        assertEquals("", run.get("ORCL", "restore_points"));

        Files.writeString(home, Files.readString(home).replace("sql_delay=0.1", "sql_delay=0"));
        type("resume -job 100");
        awaitOut("Jobs summary: 1 in total, 1 finished successfully");
        awaitEnd();
        // The resumed job runs PRECHECKS again, followed by GRP.
        assertTrue(jobLogs(run, 100).contains("Stages to run: [PRECHECKS, GRP"), out.toString());
        assertEquals(TARGET, run.get("ORCL", "catalog_version"));
    }

    @Test
    void stoppedDeployResumesThenClearRecoveryDataStartsFresh() throws Exception {
        StandInRun run = orcl(1);
        start(run, "-config", run.config.toString(), "-mode", "deploy", "-noconsole");
        awaitPhase2(run);
        // destroy asks for normal termination, unlike the forced kill in stop, and the console is
        // off, so the job ends without an abort command.
        live.destroy();
        awaitEnd();
        assertFalse(TARGET.equals(run.get("ORCL", "catalog_version")));

        phaseDelay(run, 0);
        // A second run with the same config finds job 100's state and resumes it instead of
        // starting a new job.
        StandInRun.Result again = run.run("", "-config", run.config.toString(), "-mode", "deploy", "-noconsole");
        assertTrue(again.out().contains("Jobs recovered: 1"), again.out());
        assertTrue(again.out().contains("Job 100 for ORCL"), again.out());
        assertTrue(jobLogs(run, 100).contains("Resuming the job of ORCL from stage DBUPGRADE"));
        // The second driver log does not start at phase 0, so the upgrade went on from where it
        // stopped.
        assertFalse(driverLogStarts(run).get(1).startsWith("[phase 0]"));
        assertEquals(TARGET, run.get("ORCL", "catalog_version"));

        // Removes the recovery data, so the next deploy finds no job to recover.
        StandInRun.Result clear = run.run("", "-config", run.config.toString(), "-clear_recovery_data");
        assertEquals(0, clear.code(), clear.out());
        // as if flashed back by hand: the same config deploys anew, as a new job
        run.set("ORCL", "running_home", "src_home");
        run.set("ORCL", "catalog_version", SOURCE);
        StandInRun.Result fresh = run.run("", "-config", run.config.toString(), "-mode", "deploy", "-noconsole");
        assertFalse(fresh.out().contains("Jobs recovered"), fresh.out());
        // With no recovery data, the new run takes the next job number and starts from PREUPGRADE.
        assertTrue(fresh.out().contains("Job 101 for ORCL"), fresh.out());
        assertTrue(jobLogs(run, 101).contains("Stages to run: [PREUPGRADE, PRECHECKS"));
        assertEquals(TARGET, run.get("ORCL", "catalog_version"));
    }
}
