/*
 * One database setting that DBState changes on the source before the upgrade and puts back on the
 * target after it. The item is serialized with its DBState, so it keeps the original value itself;
 * the logger is not written and is reattached by setLogger after deserialization.
 */
package oracle.upgrade.autoupgrade.utils.dbstate;

import java.io.Serializable;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Base of the settings held by a DBState.
 */
abstract class DBStateItem implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final UpgradeConfig upgcfg;
    protected transient UpgLogger logger;

    /**
     * @param upgcfg the database configuration
     * @param logger the logger to use
     */
    DBStateItem(UpgradeConfig upgcfg, UpgLogger logger) {
        this.upgcfg = upgcfg;
        this.logger = logger;
    }

    /**
     * Changes the setting on the source, keeping the original value in this item.
     *
     * @return true if the setting was changed, or needed no change
     */
    abstract boolean fixStateOnSource();

    /**
     * Sets the original value back on the target.
     *
     * @return true if the value was restored, or needed no restore
     */
    abstract boolean resetStateOnTarget();

    /**
     * Reattaches the logger after deserialization.
     *
     * @param logger the logger to use
     */
    void setLogger(UpgLogger logger) {
        this.logger = logger;
    }
}
