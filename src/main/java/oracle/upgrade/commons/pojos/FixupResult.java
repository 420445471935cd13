/*
 * The run of one fixup in one container: STARTED while it runs, FINISHED after, with the error
 * message when the fixup failed.
 */
package oracle.upgrade.commons.pojos;

public final class FixupResult {

    private final String conName;
    private final String checkName;
    private volatile String status;
    /**
     * Null unless the fixup failed.
     */
    private String errorMessage = null;

    public FixupResult(String conName, String checkName, String status) {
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

    public boolean isRuntimeError() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
