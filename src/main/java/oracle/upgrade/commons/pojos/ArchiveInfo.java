/*
 * Archive log destination of a database and the space the upgrade needs there, for the
 * min_archive_dest_size check.
 */
package oracle.upgrade.commons.pojos;

public final class ArchiveInfo {

    /** Directory of the destination. */
    private final String destination;
    /** Name of the destination parameter, such as LOG_ARCHIVE_DEST_1. */
    private final String destName;
    /** Space the archive logs of the upgrade need, in bytes. */
    private final long minArchiveGen;

    public ArchiveInfo(String destination, String destName, long minArchiveGen) {
        this.destination = destination;
        this.destName = destName;
        this.minArchiveGen = minArchiveGen;
    }

    public String getDestination() {
        return destination;
    }

    public String getDestName() {
        return destName;
    }

    public long getMinArchiveGen() {
        return minArchiveGen;
    }
}
