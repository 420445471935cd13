/*
 * Static helpers that run single database commands for the dispatcher. They read the open mode of
 * PDB$SEED, switch it between read write and read only, and compare the versions reported by two
 * instances. The PDB$SEED methods log a started and finished pair around their command. Failures
 * become AutoUpgException carrying an error code, then "#", then the cause text.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * DispatcherDBHelper will have all the database operation that needs to be done as part of the dispatcher implementation
 */
public class DispatcherDBHelper {

    /**
     * check the open mode of the pdb$seed
     *
     * @param db     instance of the database ojbect
     * @param logger instance of the logger
     * @return DBOpenMode of the pdb$seed
     * @throws AutoUpgException in case the open mode could not be read
     */
    public static DBOpenMode checkOpenModeSeed(Database db, UpgLogger logger) throws AutoUpgException {
        String checkOpenMode = "CHECK OPEN MODE";
        try {
            logger.info(AppContext.lang.entxt("DISPATCHER_DB_COMMAND_STARTED", checkOpenMode));
            DBOpenMode openMode = db.getDbOpenMode("PDB$SEED");
            logger.info(AppContext.lang.entxt("DISPATCHER_DB_COMMAND_FINISHED", checkOpenMode));
            return openMode;
        } catch (Exception sq) {
            logger.info(AppContext.lang.entxt("DISPATCHER_DB_COMMAND_FINISHED_WITH_ERROR", checkOpenMode, sq.getMessage
                    ()));
            throw new AutoUpgException(Constants.ERROR1603 + "#" + sq);
        }
    }

    /**
     * set read write mode for the pdb$seed
     *
     * @param db     instance of the database object
     * @param logger isntance of the logger
     * @throws AutoUpgException in case of sql queryError
     */
    public static void setReadWriteSeed(Database db, UpgLogger logger) throws AutoUpgException {

        String rwMode = "SET PDB$SEED TO OPEN IN READ WRITE MODE";
        try {
            // When the database is in OPEN_MIGRATE status, the seed is left as it is and nothing
            // is logged.
            if (db.getDbStatus() != DBStatus.OPEN_MIGRATE) {
                logger.info(AppContext.lang.entxt("DISPATCHER_DB_COMMAND_STARTED", rwMode));
                db.setPdbSeedReadWrite();
                logger.info(AppContext.lang.entxt("DISPATCHER_DB_COMMAND_FINISHED", rwMode));
            }
        } catch (AutoUpgException e) {
            logger.info(AppContext.lang.entxt("DISPATCHER_DB_COMMAND_FINISHED_WITH_ERROR", rwMode, e.getMessage()));
            throw new AutoUpgException(Constants.ERROR1603 + "#" + e);
        }
    }


    /**
     * set read only mode for the pdb$seed
     *
     * @param db     instance of database object
     * @param logger instance of logger
     * @throws AutoUpgException in case of sql queryError
     */
    public static void setReadOnlySeed(Database db, UpgLogger logger) throws AutoUpgException {
        try {
            // The OPEN_MIGRATE skip and the error wrapping follow the same rules as
            // setReadWriteSeed.
            if (db.getDbStatus() != DBStatus.OPEN_MIGRATE) {
                logger.info(AppContext.lang.entxt("DISPATCHER_DB_COMMAND_STARTED","SET PDB$SEED TO OPEN READ ONLY"));
                db.setPdbSeedReadOnly();
                logger.info(AppContext.lang.entxt("DISPATCHER_DB_COMMAND_FINISHED","SET PDB$SEED TO OPEN READ ONLY"));
            }
        } catch (AutoUpgException e) {
            logger.info(AppContext.lang.entxt("DISPATCHER_DB_COMMAND_FINISHED_WITH_ERROR","SET PDB$SEED TO OPEN READ ONLY", e.getMessage()));
            throw new AutoUpgException(Constants.ERROR1603 + "#" + e);
        }
    }

    private static String findDBVersion(ExecuteSql sql, String dbName,
                                        UpgLogger logger)
            throws AutoUpgException {
        try {
            // The query runs through whichever ExecuteSql it receives, so it serves the source
            // instance as well. Trimming keeps surrounding whitespace out of the version
            // comparison.
            return sql.simpleQuery("select version from v$instance;").trim();
        } catch (SQLException e) {
            logger.error(AppContext.lang.entxt("UCV_VERSION_QUERY_ERR", dbName), e,
                    AppContext.lang.txt("UCV_VERSION_QUERY_ERR", dbName));
            throw new AutoUpgException(Constants.ERROR1608 + "#" + AppContext.lang.txt(
                    "UCV_VERSION_QUERY_ERR", dbName));
        }
    }

    public static boolean canConvCDBSameVersion(UpgLogger logger, UpgradeConfig upgCfg)
            throws AutoUpgException {
        // Opens two separate connections: the source home with the database SID, and the target
        // home with the target CDB name.
        ExecuteSql sourceSql = ExecuteSql.execNoConfig(upgCfg.getSourceHome(), upgCfg.getSID(), logger);
        ExecuteSql targetSql = ExecuteSql.execNoConfig(upgCfg.getTargetHome(), upgCfg.getTargetCdb(), logger);

        String sourceVersion = findDBVersion(sourceSql, upgCfg.getDbName(), logger);
        String targetVersion = findDBVersion(targetSql, upgCfg.getTargetCdb(), logger);
        // Compares exact strings. Versions that differ in any character, including a different
        // number of components, count as different.
        return sourceVersion.equals(targetVersion);
    }

}
