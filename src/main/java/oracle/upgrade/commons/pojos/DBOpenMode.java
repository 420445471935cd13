/*
 * Open mode of a database or container, as V$DATABASE.OPEN_MODE shows it.
 */
package oracle.upgrade.commons.pojos;

public enum DBOpenMode {
    READ_WRITE("READ WRITE"),
    READ_ONLY("READ ONLY"),
    MOUNTED("MOUNTED"),
    CLOSED("CLOSED");

    private final String columnVal;

    DBOpenMode(String columnVal) {
        this.columnVal = columnVal;
    }

    /**
     * @return the text of the mode in the OPEN_MODE column, e.g. "READ WRITE"
     */
    public String getColumnVal() {
        return columnVal;
    }

    /**
     * Maps an OPEN_MODE text to its mode; "READ ONLY WITH APPLY" is READ_ONLY, and any text that
     * names no mode gives CLOSED.
     *
     * @param columnVal the OPEN_MODE text
     * @return the open mode
     */
    public static DBOpenMode getOpenMode(String columnVal) {
        String text = columnVal.trim().toUpperCase();
        for (DBOpenMode mode : values()) {
            if (text.startsWith(mode.columnVal)) {
                return mode;
            }
        }
        return CLOSED;
    }
}
