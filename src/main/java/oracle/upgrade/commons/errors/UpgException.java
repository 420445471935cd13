/*
 * Checked exception of the commons code. Its message often starts with an UPG code, optionally
 * followed by '#' and a detail, which ErrorManagement reads back.
 */
package oracle.upgrade.commons.errors;

public class UpgException extends Exception {
    private static final long serialVersionUID = 1L;

    public UpgException(String message) {
        super(message);
    }
}
