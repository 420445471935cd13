/*
 * Texts of one error code as read from errors.properties: the error line, its cause and the action
 * to take. Any of them is null when the file has no such entry.
 */
package oracle.upgrade.commons.pojos;

public class Error {
    private final String error;
    private final String cause;
    private final String action;

    public Error(String error, String cause, String action) {
        this.error = error;
        this.cause = cause;
        this.action = action;
    }

    public String getError() {
        return error;
    }

    public String getCause() {
        return cause;
    }

    public String getAction() {
        return action;
    }
}
