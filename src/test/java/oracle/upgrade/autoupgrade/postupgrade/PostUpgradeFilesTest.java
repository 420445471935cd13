/*
 * Runs the file steps Oratab, NetworkFiles and PasswordFile for ORCL from src_home to tgt_home on
 * a host tree made by stubs/make-host, then reads the files they changed. setUp builds the tree,
 * points Oratab at the tree's oratab through a system property and builds the logger and ORCL
 * config; tearDown clears the property. The oratab keeps its three lines with only ORCL moved to
 * the target home, network files the target lacks are copied while its own are kept, and only
 * ORCL's password file is carried.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * The file steps PostActions runs, on a copy of the stand-in homes (stubs/make-host), with the
 * oratab of the copy.
 */
class PostUpgradeFilesTest {

    @TempDir
    Path root;

    private Path src;
    private Path tgt;
    private UpgLogger logger;
    private UpgradeConfig orcl;

    @BeforeEach
    void setUp() throws Exception {
        // The script path is relative, so the test must run from the project directory; a nonzero
        // exit fails setUp.
        Process p = new ProcessBuilder("sh", "stubs/make-host", root.resolve("host").toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        assertEquals(0, p.waitFor());
        src = root.resolve("host/src_home");
        tgt = root.resolve("host/tgt_home");
        // Set before any step runs so Oratab edits the tree's oratab; tearDown clears it so it
        // does not leak into other tests.
        System.setProperty(Oratab.ORATAB_PROPERTY, root.resolve("host/oratab").toString());
        logger = new UpgLoggerBuilder(root.toString()).newAppender("test.log").create();
        // Only ORCL is configured, so steps touch ORCL's entries and files alone.
        orcl = new UpgradeConfigBuilder("ORCL", "ORCL", "12.2.0.1.0", "12.2.0", DeployMode.DEPLOY)
                .sourceHome(src.toString()).targetHome(tgt.toString()).build();
    }

    @AfterEach
    void tearDown() {
        System.clearProperty(Oratab.ORATAB_PROPERTY);
    }

    @Test
    void oratabLineOfTheDatabaseNowNamesTheTargetHome() throws Exception {
        PostUpgradeStep step = new Oratab(orcl, logger);
        step.executeStep();

        List<String> lines = Files.readAllLines(root.resolve("host/oratab"), UTF_8);
        // ORCL's line now names the target home, CDB1's still the source home.
        assertTrue(lines.contains("ORCL:" + tgt + ":N"), lines.toString());
        assertTrue(lines.contains("CDB1:" + src + ":N"), lines.toString());
        // Still three lines, so ORCL's line was replaced rather than a new one appended.
        assertEquals(3, lines.size());
    }

    @Test
    void networkAndPasswordFilesAreCarriedToTheTargetHome() throws Exception {
        Path tgtSqlnet = tgt.resolve("network/admin/sqlnet.ora");
        // The target gets its own one-line sqlnet.ora before the steps run.
        Files.write(tgtSqlnet, Arrays.asList("# the target's own"), UTF_8);

        new NetworkFiles(orcl, logger).executeStep();
        new PasswordFile(orcl, logger).executeStep();

        // tnsnames.ora, absent in the target, arrives byte for byte.
        assertArrayEquals(Files.readAllBytes(src.resolve("network/admin/tnsnames.ora")),
                Files.readAllBytes(tgt.resolve("network/admin/tnsnames.ora")));
        // A file the target has already is kept.
        assertEquals(Arrays.asList("# the target's own"), Files.readAllLines(tgtSqlnet, UTF_8));
        assertArrayEquals(Files.readAllBytes(src.resolve("dbs/orapwORCL")), Files.readAllBytes(tgt.resolve("dbs/orapwORCL")));
        // CDB1's password file stays behind, as CDB1 is not the configured database.
        assertTrue(Files.notExists(tgt.resolve("dbs/orapwCDB1")));
    }
}
