/*
 * Backs the CHECKPLUGIN task: asks the target CDB whether the descriptor can be plugged in.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBBuilder;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class CheckPluginCompatibility extends AbstractNonCDBToPDB {

    public CheckPluginCompatibility(final NonCDBToPDBBuilder nonCDBToPDBBuilder) {
        super(nonCDBToPDBBuilder);
    }

    @Override
    public void action() throws AutoUpgException {
        new NonCDBToPDBDBHelper(nonCDBToPDBBuilder).checkPlugInCompat();
    }
}
