/*
 * Decides whether this run resumes earlier work or starts fresh. When recovery is disabled, it
 * deletes the state file and halts normally. Otherwise it reads the job table from the state file
 * into the caller's map. If any jobs come back, it marks the run as not the first and loads the
 * stored Settings from the config files folder. It then requires the user config, and a custom
 * internal config if one was given, to still match the checksums saved in those Settings. The
 * logger and all paths must already be on the gear.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.collector.state.KaiserWriter;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

public final class ContextFinder extends CLILink {

    /**
     * Owned by the caller and filled in place by recoverData, so the caller sees the recovered
     * jobs after process returns. Its size decides between resume and fresh start.
     */
    private final Map<Integer, Job> jobsTable;
    /**
     * Assigned at the top of process, so the private helpers may only run after that point.
     */
    private UpgLogger logger = null;

    public ContextFinder(final Map<Integer, Job> jobsTable) {
        this.jobsTable = jobsTable;
    }


    @Override
    public void process(final SettingsGear gear) {
        this.logger = gear.getLogger();
        this.logger.debug(this.getClass().getName());
        // A clean run stops here without calling nextLink, so no later link runs. The stop is the
        // normal kind, not an error.
        if (gear.isDisableRecovery()) {
            removeRecoveryData(gear);
            if (Files.isRegularFile(Paths.get(gear.getStateFile()))) {
                gear.stopExecutionWithError();
                return;
            }
            gear.stopExecutionInNormalMode();
            System.out.println(AppContext.lang.txt("SK_CLEAN_MSG"));
            this.logger.info(AppContext.lang.entxt("SK_CLEAN_MSG"), AppContext.lang.txt("SK_CLEAN_MSG"));
            return;
        }
        try {
            findPreviousJobs(gear);
        } catch (final IOException | ClassCastException e) {
            System.err.println(AppContext.lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
            this.logger.warn(AppContext.lang.entxt("SK_EXCEP_RECOV_FROM_FILE"), e, AppContext.lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
            gear.stopExecutionWithError();
            return;
        }

        // Stored on the gear on every run, so a fresh run can keep it with its settings and a
        // later resume can compare against it.
        final String currentConfigFileCheckSum = Utilities.fileCheckSum(gear.getUserConfigFile(), this.logger);
        gear.setUserConfigChecksum(currentConfigFileCheckSum);
        Settings settings;
        // An empty table, whether no state file exists or every copy failed, means a first
        // execution. Later links then build the settings.
        if (this.jobsTable.size() > 0) {
            this.logger.info(AppContext.lang.entxt("CTX_1", this.jobsTable.size()));
            gear.setFirstExecution(false);
            try {
                final String path = gear.getConfigFilesBase() + File.separator + Parameters.SETTINGS.val();
                this.logger.info(AppContext.lang.entxt("CTX_2", path));
                settings = (Settings) ObjectSerializer.deserialize(path, this.logger);
                settings.setLogger(this.logger);
                settings.setFirstExecution(false);
                this.logger.info(AppContext.lang.entxt("CTX_3", path));
                this.logger.info(AppContext.lang.entxt("CTX_10", currentConfigFileCheckSum, settings.getUserConfigChecksum()));
                // Resuming with an edited user config is refused, since the saved jobs came from
                // the old file. Any checksum difference stops the run with an error.
                if (!currentConfigFileCheckSum.equals(settings.getUserConfigChecksum())) {
                    System.err.println(AppContext.lang.entxt("CTX_8", gear.getUserConfigFile()));
                    this.logger.error(AppContext.lang.entxt("CTX_8", gear.getUserConfigFile()), AppContext.lang.txt("CTX_8", gear.getUserConfigFile()));
                    gear.stopExecutionWithError();
                    return;
                }
                // With the built-in defaults there is no external file to check, so only a custom
                // internal config is compared.
                if (!gear.getInternalConfigFile().equals("default")) {
                    final String currentInternalConfigFileChecksum = Utilities.fileCheckSum(gear.getInternalConfigFile(), this.logger);
                    if (!currentInternalConfigFileChecksum.equals(settings.getInternalConfigChecksum())) {
                        System.err.println(AppContext.lang.entxt("CTX_9", gear.getInternalConfigFile()));
                        this.logger.error(AppContext.lang.entxt("CTX_9", gear.getInternalConfigFile()), AppContext.lang.txt("CTX_9", gear.getInternalConfigFile()));
                        gear.stopExecutionWithError();
                        return;
                    }
                }
            } catch (final IOException | ClassCastException e) {
                this.logger.error(AppContext.lang.entxt("CTX_4", e.getMessage()), e);
                gear.stopExecutionWithError();
                return;
            }
            // Reached only when every checksum matched, so the gear never carries settings that
            // disagree with the files on disk.
            gear.setSettings(settings);
        }
        nextLink(gear);
    }

    /**
     * If operator requires a clean run of AutoUpgrade then we ensure we remove any leftover of previous executions: jobs table.
     */
    private void removeRecoveryData(final SettingsGear gear) {
        try {
            this.logger.info(AppContext.lang.entxt("SK_NO_CONTEXT_NOTICE"));
            Files.deleteIfExists(Paths.get(gear.getStateFile()));
        } catch (final IOException e) {
            System.err.println(AppContext.lang.txt("SK_UNEXPECT_IO"));
            this.logger.error(AppContext.lang.entxt("SK_UNEXPECT_IO"), e);
        }
    }

    /**
     * A missing path, or a path that is a directory, counts as no earlier run and leaves the table
     * empty.
     */
    private void findPreviousJobs(final SettingsGear gear) throws IOException, ClassCastException {
        this.logger.info(AppContext.lang.entxt("CTX_5"));
        this.logger.info(AppContext.lang.entxt("SK_GET_CTX"));
        final File stateFile = new File(gear.getStateFile());
        if (stateFile.exists() && stateFile.isFile()) {
            this.logger.info(AppContext.lang.entxt("CTX_6"));
            recoverData(stateFile);
            this.logger.info(AppContext.lang.entxt("SK_GET_CTX_END"));
        } else {
            this.logger.info(AppContext.lang.entxt("CTX_7"));
        }
    }

    /**
     * Tries the newest saved copy first, then walks back through older ones until one yields a
     * non-empty job map. With redundancyFiles at 3 and lastWrite at 2, attempt 0 reads copy 2.
     * Attempts 1 to 3 each read whatever index getPreviousState returns for the previous one,
     * giving at most 4 reads, one more than the file count.
     */
    private void recoverData(final File stateFile) throws IOException, ClassCastException {
        System.out.println(AppContext.lang.txt("SK_RECOV_MESSAGE"));
        this.logger.info(AppContext.lang.entxt("SK_RECOV_MESSAGE"), AppContext.lang.txt("SK_RECOV_MESSAGE"));
        final KaiserWriter kaiser = KaiserWriter.newRecoveryInstance(stateFile.getAbsolutePath());
        final int lastWrite = kaiser.getLastWrite();
        final int redundancyFiles = kaiser.totalFiles();
        this.logger.info(AppContext.lang.entxt("SK_RECOVER",stateFile.getAbsolutePath(), lastWrite));
        byte[] buffer;
        int currentFileIndex = lastWrite;
        int attempts = 0;
        do {
            this.logger.info(AppContext.lang.entxt("SK_4", currentFileIndex, attempts, redundancyFiles));
            if (attempts == 0) {
                currentFileIndex = lastWrite;
            } else {
                currentFileIndex = kaiser.getPreviousState(currentFileIndex);
            }

            buffer = null; // reset.. just in case the next try fails.
            try {
                buffer = kaiser.readData(currentFileIndex);
                this.logger.info(AppContext.lang.entxt("SK_7", buffer.length, currentFileIndex, attempts));
            } catch (final IOException e) {
                this.logger.warn(AppContext.lang.entxt("SK_3", currentFileIndex, attempts, redundancyFiles), e);
            }
            // Incremented before deserializing, so attempt numbers in the SK_5 and SK_6 warnings
            // start at 1.
            attempts++;
            Object rawObject = null;
            if (buffer != null) {
                try {
                    rawObject = ObjectSerializer.deserialize(buffer);
                } catch (final Exception e) {
                    this.logger.warn(AppContext.lang.entxt("SK_5", attempts), e);
                }
                if (rawObject != null) {
                    try {
                        // An object that is not a ConcurrentHashMap fails this cast and the loop
                        // moves to an older copy. An empty map is merged but does not end the
                        // search.
                        final ConcurrentHashMap<Integer, Job> map = (ConcurrentHashMap<Integer, Job>) rawObject;
                        this.jobsTable.putAll(map);
                        if (jobsTable.size() > 0) {
                            break;
                        }
                    } catch (final Exception e) {
                        this.logger.warn(AppContext.lang.entxt("SK_6", attempts), e);
                    }
                }
            }
        } while (attempts <= redundancyFiles);
        System.out.println(AppContext.lang.txt("SK_TOTAL_JOBS", this.jobsTable.size()));
        this.logger.info(AppContext.lang.entxt("SK_TOTAL_JOBS", this.jobsTable.size()), AppContext.lang.txt("SK_TOTAL_JOBS", this.jobsTable.size()));
    }
}
