/*
 * Sizing of one tablespace for the tablespace checks. Sizes are in megabytes.
 */
package oracle.upgrade.commons.pojos;

public final class Tablespace {

    private final String name;
    private final String contents;
    /** A data file of the tablespace, used in the resize fixup. */
    private final String fileNameInTbs;
    private final long allocatedToTbs;
    private final long inUse;
    private final long autoExtendAvail;
    private final long available;
    private final long reqForUpgrade;
    private final long toIncrease;
    private final long minReqForUpgrade;
    private final long addAllocForUpgrade;
    private final boolean aFileHasAutoExtendOn;
    private final boolean tempTbs;
    private final boolean locallyManaged;

    public Tablespace(String name, String contents, String fileNameInTbs, long allocatedToTbs, long inUse,
                      long autoExtendAvail, long available, long reqForUpgrade, long toIncrease,
                      long minReqForUpgrade, long addAllocForUpgrade, boolean aFileHasAutoExtendOn,
                      boolean tempTbs, boolean locallyManaged) {
        this.name = name;
        this.contents = contents;
        this.fileNameInTbs = fileNameInTbs;
        this.allocatedToTbs = allocatedToTbs;
        this.inUse = inUse;
        this.autoExtendAvail = autoExtendAvail;
        this.available = available;
        this.reqForUpgrade = reqForUpgrade;
        this.toIncrease = toIncrease;
        this.minReqForUpgrade = minReqForUpgrade;
        this.addAllocForUpgrade = addAllocForUpgrade;
        this.aFileHasAutoExtendOn = aFileHasAutoExtendOn;
        this.tempTbs = tempTbs;
        this.locallyManaged = locallyManaged;
    }

    public String getName() {
        return name;
    }

    public String getContents() {
        return contents;
    }

    public String getFileNameInTbs() {
        return fileNameInTbs;
    }

    public long getAllocatedToTbs() {
        return allocatedToTbs;
    }

    public long getInUse() {
        return inUse;
    }

    public long getAutoExtendAvail() {
        return autoExtendAvail;
    }

    public long getAvailable() {
        return available;
    }

    public long getReqForUpgrade() {
        return reqForUpgrade;
    }

    public long getToIncrease() {
        return toIncrease;
    }

    public long getMinReqForUpgrade() {
        return minReqForUpgrade;
    }

    public long getAddAllocForUpgrade() {
        return addAllocForUpgrade;
    }

    public boolean isaFileHasAutoExtendOn() {
        return aFileHasAutoExtendOn;
    }

    public boolean isTempTbs() {
        return tempTbs;
    }

    public boolean isLocallyManaged() {
        return locallyManaged;
    }
}
