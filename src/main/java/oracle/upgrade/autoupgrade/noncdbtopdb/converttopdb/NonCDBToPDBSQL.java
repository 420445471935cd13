/*
 * Backs the NONCDBTOPDB task: runs the conversion script in the new PDB.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBBuilder;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class NonCDBToPDBSQL extends AbstractNonCDBToPDB {

    public NonCDBToPDBSQL(final NonCDBToPDBBuilder nonCDBToPDBBuilder) {
        super(nonCDBToPDBBuilder);
    }

    @Override
    public void action() throws AutoUpgException {
        // Makes a new NonCDBToPDBDBHelper from this action's builder on every call. Any
        // AutoUpgException from the script run passes straight out to the caller.
        new NonCDBToPDBDBHelper(nonCDBToPDBBuilder).execNonCDBToPDBScript();
    }
}
