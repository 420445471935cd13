/*
 * State of one database run, kept in the shared jobs table and written to the state file, so it
 * and everything it holds are Serializable. The stage classes change it through BackBone, which
 * pulses it on every change; the monitors read it. A new job is in SETUP, PREPARING and RUNNING,
 * with empty texts, its start time at creation and no end time. The marks record when each stage
 * started and ended; an unset time is LocalDateTime.MIN. The collections are safe to read while
 * another thread changes them, because the state keeper serializes the job at any moment.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public final class Job implements Serializable {

    private static final long serialVersionUID = 1L;
    /** Pattern of the formatted times; the job status command parses them back with it. */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yy/MM/dd HH:mm");

    private final int jobId;
    private final String dbName;
    /** Part of the job's log file names, autoupgrade_<ext>.log: the creation date, yyyyMMdd. */
    private final String logExtension;
    private Stage stage = Stage.SETUP;
    private Operation operation = Operation.PREPARING;
    private Status status = Status.RUNNING;
    private String message = "";
    private String details = "";
    private String errorDetails = "";
    private LocalDateTime startTime;
    /** Null until the job finishes. */
    private LocalDateTime endTime = null;
    private LocalDateTime lastUpdate;
    private final List<Mark> marks = new CopyOnWriteArrayList<>();
    private final Map<String, String> jobContext = new ConcurrentHashMap<>();
    /** Guaranteed restore point names by container. */
    private final Map<String, String> grpNames = new ConcurrentHashMap<>();
    private final Map<String, JobState> jobState = new ConcurrentHashMap<>();
    /** Cleared for a job that stopped with an error, so the file protections skip it. */
    private boolean monitored = true;
    private boolean sameVerCnvCDB = false;

    public Job(int jobId, String dbName) {
        this.jobId = jobId;
        this.dbName = dbName;
        final LocalDateTime now = LocalDateTime.now();
        this.logExtension = now.format(DateTimeFormatter.BASIC_ISO_DATE);
        this.startTime = now;
        this.lastUpdate = now;
    }

    public int getJobId() {
        return jobId;
    }

    public String getDbname() {
        return dbName;
    }

    public String getLogExtension() {
        return logExtension;
    }

    /**
     * Records that the job is alive; the hung-job check measures from this time.
     */
    public void pulse() {
        this.lastUpdate = LocalDateTime.now();
    }

    public LocalDateTime getLastUpdate() {
        return lastUpdate;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public String getStageName() {
        return stage == null ? "" : stage.name();
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public String getOperationName() {
        return operation == null ? "" : operation.name();
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getStatusName() {
        return status == null ? "" : status.name();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public LocalDateTime getEndTime() {
        return endTime;
    }

    /**
     * @param endTime the end of the job, or null when it runs again
     */
    public void setEndTime(LocalDateTime endTime) {
        this.endTime = endTime;
    }

    public String getFormattedStartTime() {
        return format(startTime);
    }

    /**
     * @return the end time, or "" while the job has not finished
     */
    public String getFormattedEndTime() {
        return format(endTime);
    }

    public String getFormattedLastUpdateTime() {
        return format(lastUpdate);
    }

    private static String format(LocalDateTime time) {
        return time == null ? "" : time.format(TIME_FORMAT);
    }

    /**
     * Starts the stage's mark now. A stage that already has a mark, because it runs again, gets
     * that mark restarted and its end cleared.
     */
    public void setStartMark(Stage stage) {
        final Mark mark = findMark(stage);
        if (mark == null) {
            marks.add(new Mark(stage));
        } else {
            mark.restart();
        }
    }

    /**
     * Ends the stage's mark now; a stage without a mark is left as it is.
     */
    public void setEndMark(Stage stage) {
        final Mark mark = findMark(stage);
        if (mark != null) {
            mark.finish();
        }
    }

    private Mark findMark(Stage stage) {
        for (Mark mark : marks) {
            if (mark.getStage() == stage) {
                return mark;
            }
        }
        return null;
    }

    public List<Mark> getMarks() {
        return marks;
    }

    public void addJobContext(String key, String value) {
        jobContext.put(key, value);
    }

    /**
     * @return the value under key, or null when there is none
     */
    public String getJobContext(String key) {
        return jobContext.get(key);
    }

    /**
     * @return whether the job context holds key
     */
    public boolean containsKey(String key) {
        return jobContext.containsKey(key);
    }

    public void addGrpName(String conName, String name) {
        grpNames.put(conName, name);
    }

    public void rmGrpName(String conName) {
        grpNames.remove(conName);
    }

    public Map<String, JobState> getJobState() {
        return jobState;
    }

    public boolean isMonitored() {
        return monitored;
    }

    public void setMonitored(boolean monitored) {
        this.monitored = monitored;
    }

    public boolean isSameVerCnvCDB() {
        return sameVerCnvCDB;
    }

    public void setSameVerCnvCDB(boolean sameVerCnvCDB) {
        this.sameVerCnvCDB = sameVerCnvCDB;
    }

    /**
     * Built from what the job shows (id, database, stage, operation, status, texts and end time),
     * not from the pulse time, so the monitor logs a job again only when one of those changed.
     */
    @Override
    public int hashCode() {
        return Objects.hash(jobId, dbName, getStageName(), getOperationName(), getStatusName(),
                message, details, errorDetails, endTime);
    }

    @Override
    public String toString() {
        return "Job[" + jobId + "] " + dbName + " stage=" + getStageName() + " operation=" + getOperationName()
                + " status=" + getStatusName() + " message=" + message + " details=" + details
                + " errorDetails=" + errorDetails;
    }
}
