/*
 * Runs the program end to end in each mode against a fresh database copy made by StandInRun, then
 * checks the files it writes under logs and the key=value state it leaves in each database's data
 * file. Each test builds its copy under the temporary directory. It may trim or extend the config,
 * or change database state with set, before calling deploy, which runs the program to its end
 * without a console. Results are read back by path suffix through log and by key through get, so a
 * log that was never written comes back as null and fails text's assertNotNull.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each mode run from the start as a user runs it, on a fresh copy of the stand-in: ORCL (upg1,
 * a non-CDB with 12 objects in its recycle bin) and CDB1 (upg2, a CDB whose PDB1 never had its
 * dictionary statistics gathered).
 */
class ModesTest {

    /**
     * JUnit gives each test method a new directory, so every test's copy at dir/h starts from
     * scratch.
     */
    @TempDir
    Path dir;

    /**
     * Catalog version every upgraded container must report; it is compared as an exact string with
     * what get returns.
     */
    private static final String TARGET = "19.3.0.0.0";

    /** Keeps only the config lines of the database prefix (upg1 = ORCL, upg2 = CDB1). */
    private static void only(StandInRun run, String prefix) throws Exception {
        // Lines not starting with "upg" (globals, comments, blanks) are all kept, but an "upg"
        // line is kept only if it starts with the prefix plus a dot. With prefix "upg2",
        // "upg1.x=y" is dropped and "global.x=y" stays, and the dot keeps "upg1" from also keeping
        // "upg10." lines.
        List<String> kept = Files.readAllLines(run.config).stream()
                .filter(l -> !l.startsWith("upg") || l.startsWith(prefix + "."))
                .collect(Collectors.toList());
        // Rewrites the config in place, so anything appended later with config goes after the kept
        // lines.
        Files.write(run.config, kept);
    }

    private static String text(File f) throws Exception {
        // Fails with a plain assertion when log found no file, instead of a NullPointerException
        // from toPath.
        assertNotNull(f);
        return Files.readString(f.toPath());
    }

    /** The text of a container's section in a CFG checklist. */
    private static String section(String cfg, String container) {
        // The header must match with exactly this spacing; if it is missing, indexOf returns -1
        // and substring throws, which fails the test.
        String s = cfg.substring(cfg.indexOf("[container]          [" + container + "]"));
        // Searching from index 1 skips the section's own header at index 0 and finds the next
        // container's header.
        int next = s.indexOf("[container]", 1);
        // With no later header, the rest of the text is the last container's section.
        return next < 0 ? s : s.substring(0, next);
    }

    private StandInRun deploy(StandInRun run, String mode) throws Exception {
        // Empty standard input and -noconsole let the run finish with no prompts; the output is
        // used as the assertion message, so a failure shows what the program printed.
        StandInRun.Result r = run.run("", "-config", run.config.toString(), "-mode", mode, "-noconsole");
        assertEquals(0, r.code(), r.out());
        // Exit code 0 alone is not enough: the output must also report that no job failed.
        assertTrue(r.out().contains("0 failed"), r.out());
        return run;
    }

    @Test
    void analyzeReportsFindingsPerContainer() throws Exception {
        StandInRun run = StandInRun.create(dir.resolve("h"));
        // Asks for the upgrade.xml files checked below; fixupsClearTheFindings leaves this out and
        // expects no upgrade.xml.
        run.config("global.upgradexml=yes");
        deploy(run, "analyze");

        // Jobs are numbered by config order: with both databases, ORCL gets 100 and CDB1 gets 101.
        // A config trimmed to CDB1 alone gives CDB1 job 100, as deployUpgradesTheCdb expects.
        String orcl = text(run.log("ORCL/100/prechecks/orcl_checklist.cfg"));
        assertTrue(orcl.contains("PURGE_RECYCLEBIN"), orcl);
        assertTrue(text(run.log("orcl_preupgrade.log")).contains("PURGE_RECYCLEBIN"));
        assertTrue(text(run.log("orcl_preupgrade.html")).contains("PURGE_RECYCLEBIN"));
        assertNotNull(run.log("ORCL/100/prechecks/upgrade.xml"));
        String checks = text(run.log("prechecks/prechecks_orcl.log"));
        assertTrue(checks.contains("AMD_EXISTS in ORCL finished: SUCCESSFUL"));
        // a check whose source versions end below 12.2.0.1 is skipped for ORCL (12.2.0.1)
        assertFalse(checks.contains("EXCLUSIVE_MODE_AUTH"));

        String cdb = text(run.log("CDB1/101/prechecks/cdb1_checklist.cfg"));
        // Each container's section is checked on its own, so the test catches a finding listed
        // under the wrong container; a search of the whole file would not.
        assertTrue(section(cdb, "PDB1").contains("DICTIONARY_STATS"), cdb);
        assertFalse(section(cdb, "PDB2").contains("DICTIONARY_STATS"), cdb);
        assertNotNull(run.log("CDB1/101/prechecks/upgrade.xml"));
        // The seed container gets its own checks log in the CDB job's prechecks folder.
        assertNotNull(run.log("CDB1/101/prechecks/prechecks_pdb_seed.log"));
        // analyze changes nothing
        assertEquals("12", run.get("ORCL", "recyclebin_objects"));
        // running_home still at src_home shows the database was not moved to the target home.
        assertEquals("src_home", run.get("CDB1", "running_home"));
    }

    @Test
    void fixupsClearTheFindings() throws Exception {
        StandInRun run = StandInRun.create(dir.resolve("h"));
        deploy(run, "fixups");

        // Both findings were fixed in place: ORCL's recycle bin count falls from 12 to 0, and
        // PDB1's stale flag reads 0.
        assertEquals("0", run.get("ORCL", "recyclebin_objects"));
        assertEquals("0", run.get("CDB1", "PDB1.dictionary_stats_stale"));
        assertTrue(text(run.log("prefixups/prefixups_orcl.log")).contains("PURGE_RECYCLEBIN in ORCL finished: SUCCESSFUL"));
        assertTrue(text(run.log("prefixups/prefixups_pdb1.log")).contains("DICTIONARY_STATS in PDB1 finished: SUCCESSFUL"));
        // the checks run again after the fixups pass
        assertTrue(text(run.log("prefixups/prechecks_orcl.log")).contains("PURGE_RECYCLEBIN in ORCL finished: SUCCESSFUL"));
        assertTrue(text(run.log("prefixups/prechecks_pdb1.log")).contains("DICTIONARY_STATS in PDB1 finished: SUCCESSFUL"));
        // The fixups run stays on the source home and, without upgradexml, writes no upgrade.xml
        // anywhere under logs.
        assertEquals("src_home", run.get("ORCL", "running_home"));
        assertNull(run.log("upgrade.xml"));
    }

    @Test
    void deployUpgradesTheCdb() throws Exception {
        StandInRun run = StandInRun.create(dir.resolve("h"));
        // With only CDB1 left in the config, it becomes job 100, which the stage paths below rely
        // on.
        only(run, "upg2");
        deploy(run, "deploy");

        // Each listed stage of a deploy must leave its own folder under the job's log folder.
        for (String stage : List.of("preupgrade", "prechecks", "prefixups", "drain", "dbupgrade", "postchecks",
                "postfixups", "postupgrade")) {
            assertTrue(Files.isDirectory(run.root.resolve("logs/CDB1/100/" + stage)), stage);
        }
        assertEquals("tgt_home", run.get("CDB1", "running_home"));
        assertEquals("OPEN", run.get("CDB1", "status"));
        // The empty prefix reads the root container's key; every other container's keys are its
        // name followed by a dot, such as "PDB1.catalog_version".
        for (String con : List.of("", "PDB$SEED.", "PDB1.", "PDB2.")) {
            assertEquals(TARGET, run.get("CDB1", con + "catalog_version"), con);
        }
        assertEquals("READ ONLY", run.get("CDB1", "PDB$SEED.open_mode"));
        assertEquals("READ WRITE", run.get("CDB1", "PDB1.open_mode"));
        // The deploy leaves a restore point whose name starts with AUTOUPGRADE_.
        assertTrue(run.get("CDB1", "restore_points").startsWith("AUTOUPGRADE_"));
        // the post-fixup moves every container to the target home's newest time zone file
        assertEquals("32", run.get("CDB1", "timezone_version"));
        assertEquals("32", run.get("CDB1", "PDB1.timezone_version"));
        assertEquals("0", run.get("CDB1", "PDB1.dictionary_stats_stale"));

        String status = text(run.log("CDB1/100/status.json"));
        // Matched as raw text, so this depends on the JSON having no spaces around the colons.
        assertTrue(status.contains("\"POSTUPGRADE\":{\"status\":0"), status);
        assertTrue(text(run.log("status/progress.json")).contains("\"CDB1\""));
        assertTrue(text(run.log("state.html")).contains("<td>CDB1</td>"));
    }

    @Test
    void deployPlugsTheNonCdbIntoTargetCdb() throws Exception {
        StandInRun run = StandInRun.create(dir.resolve("h"));
        only(run, "upg1");
        // Gives ORCL a target CDB, so the deploy plugs it into CDB1 instead of upgrading it in
        // place.
        run.config("upg1.target_cdb=CDB1");
        // CDB1 already runs from the target home at the target version
        run.set("CDB1", "running_home", "tgt_home");
        for (String con : List.of("", "PDB$SEED.", "PDB1.", "PDB2.")) {
            run.set("CDB1", con + "catalog_version", TARGET);
        }
        deploy(run, "deploy");

        assertNotNull(run.log("ORCL/100/noncdbtopdb/noncdbtopdb.log"));
        // ORCL is added after CDB1's existing PDBs in the pdbs list.
        assertEquals("PDB1,PDB2,ORCL", run.get("CDB1", "pdbs"));
        assertEquals(TARGET, run.get("CDB1", "ORCL.catalog_version"));
        assertEquals("READ WRITE", run.get("CDB1", "ORCL.open_mode"));
        // After the plug-in, ORCL's own data file has an empty running_home.
        assertEquals("", run.get("ORCL", "running_home"));
        // the database name stands for the non-CDB's container in the status files
        assertTrue(text(run.log("ORCL/100/status.json")).contains("\"upgrade\":{\"orcl\":{"));
        assertTrue(text(run.log("status/progress.json")).contains("\"upgrade\":{\"orcl\":{"));
    }

    @Test
    void upgradeModeRunsFromTheTargetHome() throws Exception {
        StandInRun run = StandInRun.create(dir.resolve("h"));
        only(run, "upg1");
        // started by the user from the target home in upgrade mode
        run.set("ORCL", "running_home", "tgt_home");
        run.set("ORCL", "status", "OPEN MIGRATE");
        // The parameter file is copied into the target home before the run, and the last assertion
        // requires it to still exist afterwards.
        Path pfile = run.root.resolve("tgt_home/dbs/initORCL.ora");
        Files.copy(run.root.resolve("src_home/dbs/initORCL.ora"), pfile);
        deploy(run, "upgrade");

        assertEquals(TARGET, run.get("ORCL", "catalog_version"));
        assertEquals("tgt_home", run.get("ORCL", "running_home"));
        // Upgrade mode starts at dbupgrade. No prechecks folder is written and no restore point is
        // made, unlike deploy.
        for (String stage : List.of("dbupgrade", "postchecks", "postfixups")) {
            assertTrue(Files.isDirectory(run.root.resolve("logs/ORCL/100/" + stage)), stage);
        }
        assertFalse(Files.exists(run.root.resolve("logs/ORCL/100/prechecks")));
        assertEquals("", run.get("ORCL", "restore_points"));
        assertTrue(Files.exists(pfile));
    }

    @Test
    void userActionsWriteTheirLogs() throws Exception {
        StandInRun run = StandInRun.create(dir.resolve("h"));
        only(run, "upg1");
        // One shell script and one SQL script, so both kinds of action are run; the setExecutable
        // result is asserted so a file system that refuses the bit fails here rather than later.
        Path before = run.root.resolve("before.sh");
        Files.writeString(before, "#!/bin/sh\necho before action of the job ran\n");
        assertTrue(before.toFile().setExecutable(true));
        Path after = run.root.resolve("after.sql");
        Files.writeString(after, "select 'after action of the job ran' from dual;\nexit;\n");
        // Both settings are appended in one call, each on its own line.
        run.config("upg1.before_action=" + before, "upg1.after_action=" + after);
        deploy(run, "deploy");

        // Each action's output goes to action_stdout.log in the folder of the stage it belongs to,
        // preupgrade for the before action and postupgrade for the after action.
        assertTrue(text(run.log("preupgrade/action_stdout.log")).contains("before action of the job ran"));
        assertTrue(text(run.log("postupgrade/action_stdout.log")).contains("after action of the job ran"));
        // A successful run with both actions writes no error log for the job.
        assertNull(run.log("ORCL/100/autoupgrade_err.log"));
    }
}
