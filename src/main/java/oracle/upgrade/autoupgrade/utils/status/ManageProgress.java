/*
 * Progress of all jobs of the run: one AutoJobProgress per database, found by name in any case and
 * created on first use. updateUpgradeStatus records the upgrade progress of a container and writes
 * the progress of every job to progress.json in the status folder it is given.
 */
package oracle.upgrade.autoupgrade.utils.status;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.pojos.JobProgress;

public final class ManageProgress {

    private final Progress progress = new Progress();

    ManageProgress() {
    }

    /**
     * The progress of every job, by database.
     */
    public static final class Progress {
        private final Map<String, AutoJobProgress> jobs = new ConcurrentHashMap<>();

        private Progress() {
        }

        /**
         * @param dbName the database, in any case
         * @return its progress, created empty on first use
         */
        public AutoJobProgress getJob(String dbName) {
            return jobs.computeIfAbsent(dbName.toUpperCase(), k -> new AutoJobProgress());
        }

        /**
         * @return every job's progress as one JSON object keyed by the upper-case database name
         */
        String toJson() {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, AutoJobProgress> e : new TreeMap<>(jobs).entrySet()) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(JobProgress.quote(e.getKey())).append(':').append(e.getValue().toJson());
            }
            return sb.append('}').toString();
        }
    }

    public Progress getProgress() {
        return progress;
    }

    /**
     * Records how far the upgrade (or the recompilation after it) of one container is and writes
     * progress.json in statusDir.
     *
     * @param statusDir     folder of the status files
     * @param dbName        the database
     * @param containerName the container, or the database name for a non-CDB
     * @param operation     what runs, upgrade or recompilation
     * @param isProgress    whether it moved since the last sample, or that it is done
     * @param percent       percentage done, 0 when only the message is new
     * @param leftToDo      percentage left, such as "25%", or null
     * @param message       what the sample says
     * @throws UpgException when the file cannot be written
     */
    public void updateUpgradeStatus(String statusDir, String dbName, String containerName, String operation,
                                    String isProgress, int percent, String leftToDo, String message) throws UpgException {
        // A non-CDB's monitor passes no container: the database name stands for it.
        progress.getJob(dbName).setUpgradeStatus(containerName == null ? dbName : containerName, operation,
                isProgress, percent, leftToDo, message);
        writeJson(Paths.get(statusDir, Constants.DB_PROGRESS_FILE), progress.toJson());
    }

    /**
     * Replaces the file in one move, so a reader never sees half of it.
     */
    static synchronized void writeJson(Path target, String json) throws UpgException {
        try {
            final File dir = target.toFile().getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException(dir.getAbsolutePath());
            }
            final Path tmp = Paths.get(target + ".tmp");
            Files.write(tmp, json.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            throw new UpgException(target + ": " + e.getMessage());
        }
    }
}
