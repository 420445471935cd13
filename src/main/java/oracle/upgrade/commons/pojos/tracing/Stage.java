/*
 * Stages of a job. getVal ranks them in the order a full deploy runs them, with consecutive values,
 * so callers compare stages by value and count pending stages by difference. GRPRESTORE is outside
 * the normal flow and ranks last.
 */
package oracle.upgrade.commons.pojos.tracing;

public enum Stage {
    SETUP(0),
    PREUPGRADE(1),
    PRECHECKS(2),
    GRP(3),
    PREFIXUPS(4),
    DRAIN(5),
    DBUPGRADE(6),
    POSTCHECKS(7),
    POSTFIXUPS(8),
    POSTUPGRADE(9),
    NONCDBTOPDB(10),
    GRPRESTORE(11);

    private final int val;

    Stage(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
