/*
 * Saves a snapshot of the job table to a state file. It serializes the whole map and hands the
 * bytes to a KaiserWriter, which is created for that file path with a redundancy count of four.
 * newInstance keeps one instance for the whole process. createCheckpoint can be called repeatedly
 * to save the current state, and stop closes the writer's files. Serialization and write failures
 * are only logged as warnings and never thrown, so each checkpoint is best effort.
 */
package oracle.upgrade.autoupgrade.utils.collector.state;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

public final class StateKeeper {

    private final File stateFile;
    private final UpgLogger logger;
    /**
     * Held by reference, so each checkpoint serializes whatever the map contains at the moment of
     * the call.
     */
    private final Map<Integer, Job> jobsTable;
    private final KaiserWriter writer;

    private static StateKeeper instance = null;
    private static final int TOTAL_REDUNDANCY_FILES = 4;

    private StateKeeper(Map<Integer, Job> jobsTable, final Settings settings) {
        this.logger = settings.getLogger();
        this.jobsTable = jobsTable;
        this.stateFile = new File(settings.getStateFile());

        this.writer = KaiserWriter.newInstance(stateFile.getAbsolutePath(), TOTAL_REDUNDANCY_FILES);
    }

    public static StateKeeper newInstance(Map<Integer, Job> jobsTable, final Settings settings) {
        // Only the first call builds the instance; later calls return it and ignore their
        // jobsTable and settings arguments.
        if ( instance == null ) {
            instance = new StateKeeper(jobsTable, settings);
        }
        return instance;
    }

    public void createCheckpoint() {
        // An empty table is never written, so whatever was saved before stays as it is.
        if ( this.jobsTable.size() == 0 ) {
            return;
        }
        byte buffer[] = null;
        try {
            buffer = ObjectSerializer.serialize(this.jobsTable);
        } catch (IOException ioe) {
            this.logger.warn(AppContext.lang.entxt("SK_1", this.stateFile.getAbsoluteFile()), ioe);
        }
        // buffer is still null when serialization threw, and then nothing reaches the writer.
        if ( buffer == null ) {
            return;
        }
        try {
            this.writer.saveData(buffer);
        } catch (IOException ioe) {
            this.logger.warn(AppContext.lang.entxt("SK_2", this.stateFile.getAbsoluteFile()), ioe);
        }
    }

    /**
     * stop the class
     */
    public void stop() {
        this.logger.info(AppContext.lang.entxt("SK_8"));
        this.writer.closeFiles();
    }
}
