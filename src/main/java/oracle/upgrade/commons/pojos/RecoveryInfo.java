/*
 * Fast recovery area of a database and the space the upgrade needs in it, for the
 * min_recovery_area_size check. Sizes are in bytes.
 */
package oracle.upgrade.commons.pojos;

public final class RecoveryInfo {

    /** Directory of the recovery area (db_recovery_file_dest). */
    private final String name;
    private final boolean dbFraSet;
    private final boolean archivelogInFra;
    /** Size the recovery area must have for the upgrade. */
    private final Long minFraSize;
    /** Space missing from the current limit; zero or less when the limit is enough. */
    private final long additionalSize;
    private final long limit;
    private final long used;
    private final long avail;

    public RecoveryInfo(String name, boolean dbFraSet, boolean archivelogInFra, Long minFraSize,
                        long additionalSize, long limit, long used, long avail) {
        this.name = name;
        this.dbFraSet = dbFraSet;
        this.archivelogInFra = archivelogInFra;
        this.minFraSize = minFraSize;
        this.additionalSize = additionalSize;
        this.limit = limit;
        this.used = used;
        this.avail = avail;
    }

    public String getName() {
        return name;
    }

    public boolean get_db_fra_set() {
        return dbFraSet;
    }

    public boolean get_is_archivelog_in_fra() {
        return archivelogInFra;
    }

    public Long getMinFraSize() {
        return minFraSize;
    }

    public long getAdditionalSize() {
        return additionalSize;
    }

    public long getLimit() {
        return limit;
    }

    public long getUsed() {
        return used;
    }

    public long getAvail() {
        return avail;
    }
}
