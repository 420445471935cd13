/*
 * Runs NonCDBToPDB.executeNonCDBToPDB for ORCL into CDB1 on a host tree made by stubs/make-host,
 * then checks CDB1 lists ORCL as a PDB and collects the task names user.log shows, in logged
 * order. convert builds the tree, makes both databases run from tgt_home, sets up the logger,
 * config, job directories, pfiles, job, settings and JobsMonitor, in that order, before the
 * conversion. A cross-version conversion runs six tasks and raises the compatible in the
 * after-upgrade pfile; a same-version one starts at DESCRIBE and leaves that pfile at 11.2.0.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.SettingsBuilder;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Converts the stand-in's upgraded non-CDB ORCL into the target CDB CDB1 (both running from the
 * target home, as after the upgrade) and reads the tasks run, in order, from the user log.
 */
class NonCDBToPDBTest {

    @TempDir
    Path root;

    @AfterEach
    void tearDown() {
        AutoUpgMain.jobsTable.clear();
        AutoUpgMain.jobsMonitor = null;
        AutoUpgMain.settings = null;
    }

    @Test
    void crossVersionConversionRunsAllSixTasks() throws Exception {
        assertEquals(Arrays.asList("DROPGRP", "CHANGECOMPATIBLE", "DESCRIBE", "CHECKPLUGIN", "CREATEPDB", "NONCDBTOPDB"),
                convert(false));
    }

    @Test
    void sameVersionConversionStartsAtDescribe() throws Exception {
        assertEquals(Arrays.asList("DESCRIBE", "CHECKPLUGIN", "CREATEPDB", "NONCDBTOPDB"), convert(true));
    }

    private List<String> convert(boolean sameVersion) throws Exception {
        Path host = root.resolve("host");
        // The script path is relative, so the test must run from the project directory; stdout is
        // dropped and stderr shows in the test output.
        Process p = new ProcessBuilder("sh", "stubs/make-host", host.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // A nonzero exit of the script fails the test before any conversion.
        assertEquals(0, p.waitFor());
        // Rewrites only the running_home= line of each db.dat to tgt_home and keeps the other
        // lines.
        for (String db : Arrays.asList("ORCL", "CDB1")) {
            Path dat = host.resolve("oradata/" + db + "/db.dat");
            Files.write(dat, Files.readAllLines(dat, UTF_8).stream()
                    .map(l -> l.startsWith("running_home=") ? "running_home=tgt_home" : l)
                    .collect(Collectors.toList()), UTF_8);
        }
        Path logs = Files.createDirectories(root.resolve("logs"));
        // job.log takes the full log; task names are read from the local user.log.
        UpgLogger logger = new UpgLoggerBuilder(logs.toString()).newAppender("job.log").newLocalAppender("user.log").create();
        // A 12.2.0.1.0 non-CDB headed for 19.3.0.0.0 inside CDB1, with both bases at host/base.
        UpgradeConfig uc = new UpgradeConfigBuilder("ORCL", "ORCL", "12.2.0.1.0", "12.2.0", DeployMode.DEPLOY)
                .sourceHome(host.resolve("src_home").toString()).targetHome(host.resolve("tgt_home").toString())
                .sourceBase(host.resolve("base").toString()).targetBase(host.resolve("base").toString())
                .targetVersion("19.3.0.0.0").isCDB("no").targetCdb("CDB1").build();
        // One directory per Directories value, named by its lower-case toString under logs/ORCL
        // and registered under its name(); TEMP_DIR is read below.
        for (Directories d : Directories.values()) {
            uc.addPath(d.name(), Files.createDirectories(logs.resolve("ORCL").resolve(d.toString().toLowerCase())).toString());
        }
        // After the upgrade the target home holds the database's pfile, and the job's temp
        // directory the after-upgrade one, here with an 11 compatible that the conversion raises.
        Files.copy(host.resolve("src_home/dbs/initORCL.ora"), host.resolve("tgt_home/dbs/initORCL.ora"));
        // The after-upgrade pfile is the scope's prefix plus "ORCL.ora" in the job's TEMP_DIR.
        Path afterPfile = new File(uc.path(Directories.TEMP_DIR.name()), PFileScope.AFTER_UPGRADE.getFileNamePrefix() + "ORCL.ora").toPath();
        // Replaces the quoted '12.2.0' with '11.2.0', so the check below can tell whether the
        // conversion changed it.
        Files.writeString(afterPfile, Files.readString(host.resolve("src_home/dbs/initORCL.ora")).replace("'12.2.0'", "'11.2.0'"));

        Job job = new Job(1, "ORCL");
        job.setSameVerCnvCDB(sameVersion);
        AutoUpgMain.jobsTable.put(1, job);
        // The settings mode is ANALYZE although the config is DEPLOY.
        AutoUpgMain.settings = new SettingsBuilder().setUpgLogger(logger).setDepMode(DeployMode.ANALYZE)
                .setAutoUpgLogs(logs.toString()).setConfigFilesBase(logs.toString())
                .setDbs(Collections.singletonList(uc)).create();
        AutoUpgMain.jobsMonitor = new JobsMonitor(AutoUpgMain.settings);

        new NonCDBToPDB(uc, logger, 1).executeNonCDBToPDB();
        // The pdbs line must read exactly PDB1,PDB2,ORCL: ORCL added after the two existing PDBs.
        assertTrue(Files.readAllLines(host.resolve("oradata/CDB1/db.dat"), UTF_8).contains("pdbs=PDB1,PDB2,ORCL"));
        // True only for same-version: then '11.2.0' stays; cross-version it must be gone.
        assertEquals(sameVersion, Files.readString(afterPfile).contains("'11.2.0'"));

        // The user log gets the task name of each STARTING_TASK line.
        List<String> tasks = new ArrayList<>();
        // Lines are read in file order and each is tested against every NonCDBEnum name, so tasks
        // keeps the order they were logged.
        for (String line : Files.readAllLines(logs.resolve("user.log"), UTF_8)) {
            for (NonCDBEnum t : NonCDBEnum.values()) {
                // A line counts when, trimmed, it is the name alone or ends with a space and the
                // name.
                if (line.trim().endsWith(" " + t.name()) || line.trim().equals(t.name())) {
                    tasks.add(t.name());
                }
            }
        }
        return tasks;
    }
}
