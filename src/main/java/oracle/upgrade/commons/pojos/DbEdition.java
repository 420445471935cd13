/*
 * Edition of a database; getVal is the name that is logged.
 */
package oracle.upgrade.commons.pojos;

public enum DbEdition {
    EE_EDITION("Enterprise Edition"),
    SE_EDITION("Standard Edition"),
    XE_EDITION("Express Edition");

    private final String val;

    DbEdition(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
