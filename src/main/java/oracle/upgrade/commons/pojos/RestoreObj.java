/*
 * One row of the restore and abort queue tables: the job id and the name of its task state.
 */
package oracle.upgrade.commons.pojos;

public final class RestoreObj {

    private final Integer jobId;
    private final String status;

    public RestoreObj(Integer jobId, String status) {
        this.jobId = jobId;
        this.status = status;
    }

    public Integer getJobId() {
        return jobId;
    }

    public String getStatus() {
        return status;
    }
}
