/*
 * The status of every job's stages, shared by the whole run (getInstance). Each stage reports how
 * it ended through writeJsonStatus, which keeps the latest report of each stage of the database
 * and writes them, with the job number and the job's check and stage progress, to status.json in
 * the job's log directory. The directory comes from getStatus().setLogDirectory when the job is
 * set up; a database without one cannot be written and gives an UpgException.
 */
package oracle.upgrade.autoupgrade.utils.status;

import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.logger.UpgLogger;

import static oracle.upgrade.commons.pojos.JobProgress.quote;

public final class ManageStatus {

    private static final ManageStatus instance = new ManageStatus();

    private final ManageProgress manageProgress = new ManageProgress();
    private final StatusTable status = new StatusTable();

    private ManageStatus() {
    }

    public static ManageStatus getInstance() {
        return instance;
    }

    public ManageProgress getManageProgress() {
        return manageProgress;
    }

    public StatusTable getStatus() {
        return status;
    }

    /**
     * Job number and log directory of each database, and the latest report of each of its stages,
     * all keyed by the upper-case database name.
     */
    public static final class StatusTable {
        private final Map<String, Integer> jobNumbers = new ConcurrentHashMap<>();
        private final Map<String, String> logDirectories = new ConcurrentHashMap<>();
        private final Map<String, Map<String, String>> stages = new ConcurrentHashMap<>();

        private StatusTable() {
        }

        /**
         * @param logDirectory the job directory, where the database's status.json goes
         */
        public void setLogDirectory(String dbName, String logDirectory) {
            logDirectories.put(dbName.toUpperCase(), logDirectory);
        }
    }

    public void setJobNo(String dbName, int jobId) {
        status.jobNumbers.put(dbName.toUpperCase(), jobId);
    }

    /**
     * Records how a stage of the database ended and writes the database's status file.
     *
     * @param dbName           the database, in any case
     * @param stage            the stage name
     * @param status           0 for success, any other value for a failure
     * @param cause            what failed, or null
     * @param reason           why, with the log to read
     * @param action           what the user should do
     * @param info             more details
     * @param isExecutionError whether the stage itself failed to run
     * @param errorMessage     the error text
     * @throws UpgException when there is no log directory for the database or the file cannot be
     *                      written
     */
    public void writeJsonStatus(String dbName, String stage, int status, String cause, String reason, String action,
                                String info, boolean isExecutionError, String errorMessage) throws UpgException {
        final String key = dbName.toUpperCase();
        final String dir = this.status.logDirectories.get(key);
        if (dir == null) {
            throw new UpgException("No log directory for the status of " + dbName);
        }
        final String report = "{\"status\":" + status + ",\"cause\":" + quote(cause) + ",\"reason\":" + quote(reason)
                + ",\"action\":" + quote(action) + ",\"info\":" + quote(info) + ",\"isExecutionError\":"
                + isExecutionError + ",\"errorMessage\":" + quote(errorMessage) + ",\"time\":"
                + quote(LocalDateTime.now().toString()) + "}";
        final Map<String, String> stages = this.status.stages.computeIfAbsent(key, k -> new LinkedHashMap<>());
        final StringBuilder json = new StringBuilder();
        synchronized (stages) {
            stages.put(stage, report);
            final Integer jobNo = this.status.jobNumbers.get(key);
            json.append("{\"dbName\":").append(quote(dbName)).append(",\"jobNo\":").append(jobNo)
                    .append(",\"logDirectory\":").append(quote(dir)).append(",\"stages\":{");
            boolean first = true;
            for (Map.Entry<String, String> e : stages.entrySet()) {
                json.append(first ? "" : ",").append(quote(e.getKey())).append(':').append(e.getValue());
                first = false;
            }
            json.append("},\"progress\":").append(manageProgress.getProgress().getJob(key).toJson()).append('}');
        }
        ManageProgress.writeJson(Paths.get(dir, Constants.DB_STATUS_FILE), json.toString());
    }

    /**
     * As writeJsonStatus, for callers that go on when the status cannot be written: the failure is
     * logged as a warning through logger.
     */
    public void writeJsonStatus(UpgLogger logger, String dbName, String stage, int status, String cause, String reason,
                                String action, String info, boolean isExecutionError, String errorMessage) {
        try {
            writeJsonStatus(dbName, stage, status, cause, reason, action, info, isExecutionError, errorMessage);
        } catch (UpgException e) {
            logger.warn(AppContext.lang.entxt("ERROR_WRITING_FILE", e.getMessage(), AppContext.lang.entxt("CONTINUE")), e,
                    AppContext.lang.txt("ERROR_WRITING_FILE", e.getMessage(), AppContext.lang.txt("CONTINUE")));
        }
    }
}
