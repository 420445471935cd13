/*
 * Backs the CREATEPDB task: creates the PDB in the target CDB from the descriptor.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBBuilder;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class CreatePluggableDatabase extends AbstractNonCDBToPDB {

    public CreatePluggableDatabase(final NonCDBToPDBBuilder nonCDBToPDBBuilder) {
        super(nonCDBToPDBBuilder);
    }

    @Override
    public void action() throws AutoUpgException {
        new NonCDBToPDBDBHelper(nonCDBToPDBBuilder).createPDB();
    }
}
