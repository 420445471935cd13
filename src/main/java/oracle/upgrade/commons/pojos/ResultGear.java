/*
 * The run of one check in one container, as the inspector and the progress reporter follow it:
 * STARTED while it runs, FINISHED after. A finished gear holds the CheckResult; when the check
 * could not run, it also holds the error message.
 */
package oracle.upgrade.commons.pojos;

public final class ResultGear {

    private final String conName;
    private final String checkName;
    private volatile String status;
    private CheckResult result = null;
    private boolean successful = false;
    /**
     * Null unless the check failed to run.
     */
    private String errorMessage = null;

    public ResultGear(String conName, String checkName, String status) {
        this.conName = conName;
        this.checkName = checkName;
        this.status = status;
    }

    public String getConName() {
        return conName;
    }

    public String getCheckName() {
        return checkName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public CheckResult getResult() {
        return result;
    }

    public void setResult(CheckResult result, boolean successful) {
        this.result = result;
        this.successful = successful;
    }

    /**
     * True when the check ran and found nothing.
     */
    public boolean isSuccessful() {
        return successful;
    }

    public boolean isExecutionError() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
