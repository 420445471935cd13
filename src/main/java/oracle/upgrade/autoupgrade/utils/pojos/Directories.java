/*
 * Folders of a job. name() is the key of the folder in the configuration's path table; val() is
 * the folder name under the job directory (the temp folder is under the log directory and the
 * status folder under the global logs). The job directory itself and the GRP entry, which reuses
 * it, have no folder name of their own.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public enum Directories {
    TEMP_DIR("temp"),
    JOB_DIRECTORY(""),
    PREUPGRADE_DIR("preupgrade"),
    POSTUPGRADE_DIR("postupgrade"),
    STATUS_DIR("status"),
    DBUPGRADE_DIR("dbupgrade"),
    PRECHECKS_DIR("prechecks"),
    PREFIXUPS_DIR("prefixups"),
    POSTCHECKS_DIR("postchecks"),
    POSTFIXUPS_DIR("postfixups"),
    DRAIN_DIR("drain"),
    NONCDB_TO_PDB_DIR("noncdbtopdb"),
    GRP_DIR("");

    private final String val;

    Directories(String val) {
        this.val = val;
    }

    public String val() {
        return val;
    }
}
