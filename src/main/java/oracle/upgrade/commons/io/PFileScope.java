/*
 * The three parameter files of a job: the one taken from the instance before the upgrade, the one
 * the database runs with during the upgrade, and the one it keeps after it. Each file is named
 * <prefix><SID>.ora in the job's temp directory (catctl.ora in place of the SID in UPGRADE mode).
 */
package oracle.upgrade.commons.io;

public enum PFileScope {
    BEFORE_UPGRADE("before_upgrade_pfile_"),
    DURING_UPGRADE("during_upgrade_pfile_"),
    AFTER_UPGRADE("after_upgrade_pfile_");

    private final String fileNamePrefix;

    PFileScope(String fileNamePrefix) {
        this.fileNamePrefix = fileNamePrefix;
    }

    /**
     * @return the text put before the SID (or before catctl.ora) in the pfile name
     */
    public String getFileNamePrefix() {
        return fileNamePrefix;
    }
}
