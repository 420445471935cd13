/*
 * Names of the files kept in the config_files folder, and of the job context entry of the check
 * list. At the end of a successful run every file of that folder is deleted except the ones whose
 * name contains the JOBS_INDEX name, so no other name may contain it.
 */
package oracle.upgrade.autoupgrade.utils.schema;

public enum Parameters {
    /** The state file of the jobs table; its rotating copies add a suffix to this name. */
    JOBS_TABLE("jobs_table.dat"),
    /** The copy of the packaged internal settings template. */
    DEFAULT_INTERNAL_CONFIG("autoupg.properties"),
    /** The serialized Settings. */
    SETTINGS("settings.dat"),
    /** The last job id given, so the ids keep growing between runs. */
    JOBS_INDEX("jobs_index.dat"),
    /** Job context key of the check list file of a stage. */
    CHECKLIST("checklist"),
    /** Prefix of the saved database state file, <val>_<dbname>. */
    DB_STATE("db_state");

    private final String val;

    Parameters(String val) {
        this.val = val;
    }

    public String val() {
        return val;
    }
}
