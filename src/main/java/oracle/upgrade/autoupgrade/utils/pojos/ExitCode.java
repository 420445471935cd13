/*
 * Exit code of the program.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * Gives each way a run of the program can end the whole-number exit code that getVal returns: 0, 1
 * or 2.
 */
public enum ExitCode {
    ALL_IS_FINE(0),
    FINISHED_WITH_EXCEPTIONS(1),
    INITIALIZATION_ERR(2);

    private final int val;

    ExitCode(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
