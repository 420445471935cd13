/*
 * Status of an instance, as V$INSTANCE.STATUS shows it.
 */
package oracle.upgrade.commons.pojos;

public enum DBStatus {
    OPEN("OPEN"),
    OPEN_MIGRATE("OPEN MIGRATE"),
    MOUNTED("MOUNTED"),
    CLOSED("CLOSED");

    private final String columnVal;

    DBStatus(String columnVal) {
        this.columnVal = columnVal;
    }

    /**
     * @return the text of the status in the STATUS column, e.g. "OPEN MIGRATE"
     */
    public String getColumnVal() {
        return columnVal;
    }

    /**
     * Maps a STATUS text to its status; any other text (such as STARTED) gives CLOSED.
     *
     * @param columnVal the STATUS text
     * @return the status
     */
    public static DBStatus getStatus(String columnVal) {
        String text = columnVal.trim().toUpperCase();
        for (DBStatus status : values()) {
            if (text.equals(status.columnVal)) {
                return status;
            }
        }
        return CLOSED;
    }
}
