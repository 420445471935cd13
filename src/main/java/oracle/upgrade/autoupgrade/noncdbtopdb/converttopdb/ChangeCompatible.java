/*
 * Backs the CHANGECOMPATIBLE task: raises compatible in the after-upgrade pfile when it is an 11
 * value (or absent for an 11 source), then restarts the database with that pfile and builds its
 * spfile from it.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBBuilder;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBDBHelper;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBOSHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class ChangeCompatible extends AbstractNonCDBToPDB {

    public ChangeCompatible(final NonCDBToPDBBuilder nonCDBToPDBBuilder) {
        super(nonCDBToPDBBuilder);
    }

    @Override
    public void action() throws AutoUpgException {
        new NonCDBToPDBOSHelper(nonCDBToPDBBuilder).changeCompatValueInPFile();
        new NonCDBToPDBDBHelper(nonCDBToPDBBuilder).changeCompatDB();
    }
}
