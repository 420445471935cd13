/*
 * Checked exception of the upgrade flow. Its message is usually an UPG code (Constants.ERRORnnnn),
 * alone or as "code#detail", which ErrorManagement reads back.
 */
package oracle.upgrade.autoupgrade.utils.errors;

public class AutoUpgException extends Exception {
    private static final long serialVersionUID = 1L;

    public AutoUpgException(String message) {
        super(message);
    }
}
