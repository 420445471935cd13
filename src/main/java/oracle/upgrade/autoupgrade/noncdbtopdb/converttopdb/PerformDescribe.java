/*
 * Backs the DESCRIBE task: writes the XML descriptor of the database, which the plug-in check
 * and the PDB creation read, and leaves the database closed.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBBuilder;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class PerformDescribe extends AbstractNonCDBToPDB {

    public PerformDescribe(final NonCDBToPDBBuilder nonCDBToPDBBuilder) {
        super(nonCDBToPDBBuilder);
    }

    @Override
    public void action() throws AutoUpgException {
        new NonCDBToPDBDBHelper(nonCDBToPDBBuilder).describeDBtoXML();
    }
}
