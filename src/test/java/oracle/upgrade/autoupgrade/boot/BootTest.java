/*
 * Runs Boot through StandInRun in a fresh temporary directory and checks the exit code and output
 * of options that finish without starting a job. -help and -version must both exit 0 and print
 * their text, while a config given with an invalid -mode must exit 2 and print the usage.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The exit codes Boot gives the shell for the options that stop before any job. */
class BootTest {

    /**
     * JUnit creates this directory before the test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void optionsEndWithTheirExitCodes() throws Exception {
        StandInRun run = StandInRun.create(dir);
        StandInRun.Result help = run.run("", "-help");
        assertEquals(0, help.code());
        assertTrue(help.out().contains("-noconsole"));
        StandInRun.Result version = run.run("", "-version");
        assertEquals(0, version.code());
        assertTrue(version.out().contains("build.version"));
        // "bogus" is not a valid mode, so Boot stops at argument checking even though a config
        // file is given.
        StandInRun.Result badMode = run.run("", "-config", run.config.toString(), "-mode", "bogus");
        assertEquals(2, badMode.code());
        assertTrue(badMode.out().contains("usage: java -jar autoupgrade.jar"));
    }
}
