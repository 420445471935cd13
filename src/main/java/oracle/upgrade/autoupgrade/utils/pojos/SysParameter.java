/*
 * Keys of the internal settings file (the autoupg.properties template or a custom file). Every
 * key must be present in the file. The timers are whole numbers: minutes, except the heartbeat
 * sleep, which is in seconds.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public enum SysParameter {
    /** Comma-separated errors that make the upgrade fail, such as ORA-00600,ORA-07445. */
    DB_UPGRADE_FATAL_ERRORS("db_upgrade_fatal_errors"),
    /** Minutes the upgrade monitor follows an upgrade before it stops measuring. */
    DB_UPGRADE_DURATION_TIMER("db_upgrade_duration_timer"),
    /** Minutes between two samples of the upgrade monitor. */
    DB_UPGRADE_WAKEUP_TIMER("db_upgrade_wakeup_timer"),
    /** Minutes without an update after which a job is reported as hung. */
    HEARTBEAT_HEARTBEAT_RETRIES("heartbeat_retries"),
    /** Seconds between two runs of the job heartbeat monitor. */
    HEARTBEAT_HEARTBEAT_SLEEP("heartbeat_sleep"),
    /** Minutes a fixups stage may run before the job is aborted. */
    DB_PRE_CHECK_ABORT_TIMER("db_pre_check_abort_timer"),
    DB_POST_UPGRADE_ABORT_TIMER("db_post_upgrade_abort_timer"),
    DB_UPGRADE_ABORT_TIMER("db_upgrade_abort_timer"),
    DB_RESTORE_ABORT_TIMER("db_restore_abort_timer"),
    DB_DROP_GRP_ABORT_TIMER("db_drop_grp_abort_timer");

    private final String val;

    SysParameter(String val) {
        this.val = val;
    }

    /**
     * @return the key in the settings file
     */
    public String val() {
        return val;
    }
}
