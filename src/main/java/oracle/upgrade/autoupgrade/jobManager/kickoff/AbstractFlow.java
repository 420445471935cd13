/*
 * Shared job-preparation steps for the launch flows, which subclasses chain inside
 * `executeWorkFlow()`. `calculateJobId` derives the next ID from the persisted job index, and
 * `saveJobId` writes it back once a job is launched. `addPaths` registers the job's directory
 * layout on the `UpgradeConfig`, and `createDirTree` then reads those entries to create the base
 * directories, so it needs `addPaths` first. `saveJobData` puts the initial `Job` into the global
 * jobs table, where callers later fetch it by ID.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

abstract class AbstractFlow {
    private final UpgLogger logger;

    AbstractFlow(final UpgLogger logger) { this.logger = logger; }

    abstract void executeWorkFlow();

    /**
     * Compute the next job ID.
     *
     * @return The next job ID to be used.
     */
    int calculateJobId() {
        // With no known ID the first job gets 100; otherwise the last ID plus one, so a stored 104
        // yields 105.
        int jobId = this.readJobId();
        if (jobId == -1) jobId = 100;
        else ++jobId;
        return jobId;
    }

    /**
     * Add the directory tree under the job to manage files
     *
     * @param uc  database configuration object.
     * @param jobId The ID of the job to be altered.
     */
    void addPaths(final UpgradeConfig uc, final int jobId) {

        // Every stage directory nests under `<logDir>/<jobId>`. The temp directory sits directly
        // under the log directory, and the status directory under the global autoupgrade logs, so
        // neither depends on the job ID.
        final String jobsDirectory = uc.getLogDir() + Constants.FILE_SEP + jobId;
        final String tempDir = uc.getLogDir() + Constants.FILE_SEP + Directories.TEMP_DIR.val();
        final String status = AutoUpgMain.settings.getAutoUpgLogs() + Constants.FILE_SEP + Directories.STATUS_DIR.val();
        final String preupgrade =
                jobsDirectory + Constants.FILE_SEP + Directories.PREUPGRADE_DIR.val();
        final String postupgrade =
                jobsDirectory + Constants.FILE_SEP + Directories.POSTUPGRADE_DIR.val();
        final String dbupgrade =
                jobsDirectory + Constants.FILE_SEP + Directories.DBUPGRADE_DIR.val();
        final String prechecks = jobsDirectory + Constants.FILE_SEP + Directories.PRECHECKS_DIR.val();
        final String prefixups = jobsDirectory + Constants.FILE_SEP + Directories.PREFIXUPS_DIR.val();
        final String postchecks = jobsDirectory + Constants.FILE_SEP + Directories.POSTCHECKS_DIR.val();
        final String postfixups = jobsDirectory + Constants.FILE_SEP + Directories.POSTFIXUPS_DIR.val();
        final String drain = jobsDirectory + Constants.FILE_SEP + Directories.DRAIN_DIR.val();
        final String noncdb =
                jobsDirectory + Constants.FILE_SEP + Directories.NONCDB_TO_PDB_DIR.val();
        // The GRP entry reuses the job directory itself rather than a subdirectory.
        final String grp = jobsDirectory;

        uc.addPath(Directories.TEMP_DIR.name(), tempDir);
        uc.addPath(Directories.JOB_DIRECTORY.name(), jobsDirectory);
        uc.addPath(Directories.PREUPGRADE_DIR.name(), preupgrade);
        uc.addPath(Directories.POSTUPGRADE_DIR.name(), postupgrade);
        uc.addPath(Directories.STATUS_DIR.name(), status);
        uc.addPath(Directories.DBUPGRADE_DIR.name(), dbupgrade);
        uc.addPath(Directories.PRECHECKS_DIR.name(), prechecks);
        uc.addPath(Directories.PREFIXUPS_DIR.name(), prefixups);
        uc.addPath(Directories.POSTCHECKS_DIR.name(), postchecks);
        uc.addPath(Directories.POSTFIXUPS_DIR.name(), postfixups);
        uc.addPath(Directories.DRAIN_DIR.name(), drain);
        uc.addPath(Directories.NONCDB_TO_PDB_DIR.name(), noncdb);
        uc.addPath(Directories.GRP_DIR.name(), grp);
    }

    /**
     * Only the temp, status and job directories are created here; the stage subdirectories
     * registered by `addPaths` are not. `requireNonNull` throws if `addPaths` has not been run on
     * this config.
     */
    void createDirTree(final UpgradeConfig uc) {
        final File temp = new File(Objects.requireNonNull(uc.path(Directories.TEMP_DIR.name())));
        final File status = new File(Objects.requireNonNull(uc.path(Directories.STATUS_DIR.name())));
        final File job =
                new File(Objects.requireNonNull(uc.path(Directories.JOB_DIRECTORY.name())));

        // A failed `mkdirs` only logs a warning; the flow continues.
        if (!temp.exists()) {
            if (!temp.mkdirs()) {
                this.logger.warn(
                        AppContext.lang.entxt("MKDIRS_ERROR", Directories.TEMP_DIR.name()),
                        AppContext.lang.txt("MKDIRS_ERROR", Directories.TEMP_DIR.name()));
            }
        }

        if (!status.exists()) {
            if (!status.mkdirs()) {
                this.logger.warn(
                        AppContext.lang.entxt("MKDIRS_ERROR", Directories.STATUS_DIR.name()),
                        AppContext.lang.txt("MKDIRS_ERROR", Directories.STATUS_DIR.name()));
            }
        }

        if (!job.exists()) {
            if (!job.mkdirs()) {
                this.logger.warn(
                        AppContext.lang.entxt("MKDIRS_ERROR", Directories.JOB_DIRECTORY.name()),
                        AppContext.lang.txt("MKDIRS_ERROR", Directories.JOB_DIRECTORY.name()));
            }
        }
    }

    /**
     * Initialize job metadata.
     *
     * @param jobId The ID of the job to be saved.
     * @param uc    The database configuration.
     */
    void saveJobData(final int jobId, final UpgradeConfig uc) {
        // The job starts in SETUP as PREPARING/FINISHED with a SETUP start mark. The jobs-table
        // entry stored under this ID is what the launch flow reads back to set the start time.
        final Job currentJob = new Job(jobId, uc.getDbName());
        currentJob.setStage(Stage.SETUP);
        currentJob.setOperation(Operation.PREPARING);
        currentJob.setStatus(Status.FINISHED);
        currentJob.setMessage(AppContext.lang.txt("JS_7"));
        currentJob.pulse();
        currentJob.setStartMark(Stage.SETUP);
        AutoUpgMain.jobsTable.put(jobId, currentJob);
    }

    /**
     * Save the job ID read or generated to the job file
     *
     * @param jobId The ID of the job to be saved.
     */
    void saveJobId(final int jobId) {
        // Overwrites the job index with just this ID; a write failure is logged and turned into an
        // unchecked exception that stops the flow.
        final String target = AutoUpgMain.settings.getConfigFilesBase()
                + Constants.FILE_SEP + Parameters.JOBS_INDEX.val();
        try {
            ObjectSerializer.serialize(jobId, target, this.logger);
        } catch (IOException e) {
            this.logger.error(AppContext.lang.entxt("JS_8", target, e));
            throw new IllegalStateException(AppContext.lang.entxt("JS_9", target));
        }
    }

    /**
     * Serialize the settings into the config files base directory.
     */
    void saveSettings() {
        final boolean isDeploy = AutoUpgMain.settings.getDepMode().equals(DeployMode.DEPLOY);
        final boolean isUpgrade = AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE);
        // The mode holds one value, so at most one flag is true and the XOR acts as OR: true only
        // for DEPLOY or UPGRADE.
        final boolean canWeSaveStage = isDeploy ^ isUpgrade;
        if (!canWeSaveStage) {
            return; // settings are only saved in DEPLOY or UPGRADE mode
        }

        final String target = AutoUpgMain.settings.getConfigFilesBase()
                + Constants.FILE_SEP + Parameters.SETTINGS.val();
        try {
            ObjectSerializer.serialize(AutoUpgMain.settings, target, this.logger);
        } catch (final IOException e) {
            this.logger.warn(AppContext.lang.entxt("JS_10", e.getMessage()), e);
            throw new IllegalStateException(AppContext.lang.entxt("JS_10", e.getMessage()));
        }
    }

    /**
     * Read the last job ID from the job file, or, if it cannot be read, the highest
     * numeric job directory found in the log directories.
     *
     * @return The last job ID, or -1 if none is known.
     */
    private int readJobId() {
        // A missing index file returns -1 at once without scanning directories. Only an existing
        // but unreadable or negative index falls back to the scan below.
        final String target = AutoUpgMain.settings.getConfigFilesBase() + Constants.FILE_SEP + Parameters.JOBS_INDEX.val();
        final File file = new File(target);
        if (file.exists() && file.isFile()) {
            boolean readError = false;
            int jobId = -1;
            try {
                jobId = (Integer) ObjectSerializer.deserialize(target, this.logger);
                // A negative stored ID is treated like a read failure so it takes the same
                // directory-scan fallback.
                if (jobId < 0) throw new IOException(AppContext.lang.entxt("JS_26"));
            } catch (final IOException e) {
                readError = true;
                this.logger.warn(AppContext.lang.txt("JS_12", target), e);
            }
            if (!readError) return jobId;

            this.logger.info(AppContext.lang.entxt("JS_27"));
            // `find` accepts any directory name containing a digit, so names mixing digits and
            // letters pass the filter. `parseInt` then rejects them below.
            final Pattern pattern = Pattern.compile("\\d+");
            jobId = -1;
            final List<File> subjects = new ArrayList<>();
            for (final UpgradeConfig uc : AutoUpgMain.settings.getDbs()) {
                final String logsDirPath = uc.getLogDir();
                final File logsDir = new File(logsDirPath);
                this.logger.info(AppContext.lang.entxt("JS_28", logsDirPath));

                final File[] tmpSubjects = logsDir.listFiles((x) -> {
                    final Matcher matcher = pattern.matcher(x.getName());
                    return x.isDirectory() && matcher.find();
                });
                // `listFiles` returns null when the log directory is missing or cannot be listed;
                // that database is skipped.
                if (tmpSubjects == null) {
                    this.logger.warn(AppContext.lang.entxt("JS_29", logsDirPath));
                    continue;
                }
                subjects.addAll(Arrays.asList(tmpSubjects));
            }

            // Keeps the largest numeric directory name. Entries that fail to parse stay at -1 and
            // never win. For directories 100, 103 and a mixed name, the result is 103; with none,
            // it is -1.
            for (final File subject : subjects) {
                int newVal = -1;
                try {
                    newVal = Integer.parseInt(subject.getName());
                } catch (final NumberFormatException ignored) {
                    this.logger.info(AppContext.lang.entxt("JS_30", subject.getName()));
                }

                if (jobId < newVal) {
                    this.logger.info(AppContext.lang.entxt("JS_31", jobId, newVal));
                    jobId = newVal;
                }
            }
            return jobId;
        }
        return -1;
    }

    /**
     * Returns the seconds from now until the job's start time and records the expected start in
     * its details. A start already past or exactly now returns 0 and leaves the details untouched.
     * For a start 90 seconds ahead, it returns 90.
     */
    long calculateJobStartTime(final Job job) {
        final LocalDateTime jobTime = job.getStartTime();
        final LocalDateTime nowTime = LocalDateTime.now();

        long seconds = ChronoUnit.SECONDS.between(nowTime, jobTime);
        if (seconds > 0) {
            job.setDetails(AppContext.lang.txt("JS_39", nowTime.plus(seconds, ChronoUnit.SECONDS)));
            return seconds;
        }
        return 0;
    }
}
