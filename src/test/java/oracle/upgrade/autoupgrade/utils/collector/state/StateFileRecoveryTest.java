/*
 * Saves a jobs table through StateKeeper in two checkpoints, reads it back through ContextFinder,
 * then damages the newest copy and reads again. The test first writes a user config and serializes
 * the settings with that file's checksum into config_files, where a resume looks for them. recover
 * builds a SettingsGear as for a start and requires that ContextFinder does not stop execution and
 * turns firstExecution to false. The first read returns both jobs from the second checkpoint;
 * after one byte of the newest copy changes, only job 100 from the first checkpoint comes back.
 */
package oracle.upgrade.autoupgrade.utils.collector.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsBuilder;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.links.ContextFinder;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The jobs table saved by StateKeeper comes back through ContextFinder: the newest copy first, an
 * older one when the newest is damaged.
 */
class StateFileRecoveryTest {

    @TempDir
    Path dir;

    private UpgLogger logger;
    private String configFilesBase;
    private String stateFile;
    private String userConfig;

    @Test
    void newestCopyIsReadAndADamagedOneFallsBackToTheCopyBefore() throws Exception {
        logger = new UpgLoggerBuilder(dir.toString()).newAppender("test.log").create();
        configFilesBase = dir.resolve("config_files").toString();
        new File(configFilesBase).mkdirs();
        // The state file is named by Parameters.JOBS_TABLE; its saved copies are this path plus
        // "." and a number.
        stateFile = configFilesBase + File.separator + Parameters.JOBS_TABLE.val();
        userConfig = dir.resolve("user.cfg").toString();
        Files.write(Path.of(userConfig), "global.autoupg_log_dir=/tmp\n".getBytes());
        // The settings a resume compares the user config with.
        Settings settings = new SettingsBuilder().setUpgLogger(logger).setStateFile(stateFile)
                .setUserConfigChecksum(Utilities.fileCheckSum(userConfig, logger)).create();
        ObjectSerializer.serialize(settings, configFilesBase + File.separator + Parameters.SETTINGS.val(), logger);

        Map<Integer, Job> jobsTable = new ConcurrentHashMap<>();
        Job first = new Job(100, "db1");
        // An open SETUP mark with no end, checked after recovery.
        first.setStartMark(Stage.SETUP);
        jobsTable.put(100, first);
        StateKeeper keeper = StateKeeper.newInstance(jobsTable, settings);
        // The first checkpoint holds job 100 only.
        keeper.createCheckpoint();
        Job second = new Job(101, "db2");
        second.setStage(Stage.PRECHECKS);
        jobsTable.put(101, second);
        // The second checkpoint holds jobs 100 and 101.
        keeper.createCheckpoint();
        // Stopped before anything reads the files back.
        keeper.stop();

        Map<Integer, Job> recovered = recover();
        assertEquals(Set.of(100, 101), recovered.keySet());
        assertEquals(Stage.PRECHECKS, recovered.get(101).getStage());
        // An open mark keeps the very LocalDateTime.MIN the stage stopper compares with.
        assertSame(LocalDateTime.MIN, recovered.get(100).getMarks().get(0).getEnd());

        // The number of the newest copy, which gives its file name.
        int newest = KaiserWriter.newRecoveryInstance(stateFile).getLastWrite();
        try (RandomAccessFile copy = new RandomAccessFile(stateFile + "." + newest, "rw")) {
            // Flips every bit of the last byte (XOR 0xFF), so 0x0A becomes 0xF5 and the byte
            // always differs from before.
            copy.seek(copy.length() - 1);
            int last = copy.read();
            copy.seek(copy.length() - 1);
            copy.write(last ^ 0xFF);
        }
        assertEquals(Set.of(100), recover().keySet());
    }

    private Map<Integer, Job> recover() {
        // A fresh gear each time, with firstExecution true and "default" as the internal config
        // file.
        SettingsGear gear = new SettingsGear();
        gear.setLogger(logger);
        gear.setStateFile(stateFile);
        gear.setUserConfigFile(userConfig);
        gear.setConfigFilesBase(configFilesBase);
        gear.setInternalConfigFile("default");
        gear.setFirstExecution(true);
        Map<Integer, Job> jobs = new ConcurrentHashMap<>();
        // process fills the given map with the recovered jobs.
        new ContextFinder(jobs).process(gear);
        assertFalse(gear.isStopExecution());
        assertFalse(gear.isFirstExecution());
        return jobs;
    }
}
