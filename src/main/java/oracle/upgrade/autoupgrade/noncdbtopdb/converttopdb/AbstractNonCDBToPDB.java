/*
 * Base of the actions behind the conversion tasks. Each action is made by NonCDBToPDBBuilder for
 * one task and does its work through the builder's values, mostly via NonCDBToPDBDBHelper and
 * NonCDBToPDBOSHelper.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBBuilder;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public abstract class AbstractNonCDBToPDB {

    protected final NonCDBToPDBBuilder nonCDBToPDBBuilder;

    protected AbstractNonCDBToPDB(final NonCDBToPDBBuilder nonCDBToPDBBuilder) {
        this.nonCDBToPDBBuilder = nonCDBToPDBBuilder;
    }

    /**
     * Runs the task.
     *
     * @throws AutoUpgException if the task failed
     */
    public abstract void action() throws AutoUpgException;
}
