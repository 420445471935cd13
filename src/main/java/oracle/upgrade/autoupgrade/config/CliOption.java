/*
 * The command-line options, each with the name a user types after the dash.
 */
package oracle.upgrade.autoupgrade.config;

public enum CliOption {
    SETTINGS("settings"),
    CONFIG("config"),
    HELP("help"),
    MODE("mode"),
    VERSION("version"),
    DEBUG("debug"),
    RESTORE_ON_FAIL("restore_on_fail"),
    NO_CONSOLE("noconsole"),
    CONSOLE("console"),
    CREATE_SAMPLE("create_sample_file"),
    CLEAR_RECOVERY_DATA("clear_recovery_data");

    private final String val;

    CliOption(final String val) {
        this.val = val;
    }

    /** The option's name on the command line. */
    public String val() {
        return val;
    }
}
