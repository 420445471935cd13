/*
 * The tasks of a non-CDB to PDB conversion. NonCDBToPDB lists them in run order and runs each
 * through the matching action of NonCDBToPDBBuilder.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb;

public enum NonCDBEnum {
    /** Drop the guaranteed restore point of the job. */
    DROPGRP,
    /** Raise compatible in the after-upgrade pfile and restart the database with it. */
    CHANGECOMPATIBLE,
    /** Write the database's XML descriptor. */
    DESCRIBE,
    /** Check that the target CDB can plug the descriptor in. */
    CHECKPLUGIN,
    /** Create the PDB in the target CDB from the descriptor. */
    CREATEPDB,
    /** Run the conversion script in the new PDB. */
    NONCDBTOPDB
}
