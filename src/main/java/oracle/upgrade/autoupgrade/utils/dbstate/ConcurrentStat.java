/*
 * Records the statistics CONCURRENT preference of a database before the upgrade, turns it off on
 * the source, and puts the recorded values back on the target afterwards. The constructor reads
 * the value once per container into a map that is serialized with the object. For a CDB, that
 * means CDB$ROOT and every PDB; for a non-CDB, a single entry stored under the database name. The
 * fix and reset paths both walk that map and skip containers whose value is OFF or FALSE. Both
 * issue DBMS_STATS.SET_GLOBAL_PREFS through setConcurrentValue and return false if any container
 * failed.
 */
package oracle.upgrade.autoupgrade.utils.dbstate;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Collect or restore the CONCURRENT value from SOURCE or TARGET.
 */
class ConcurrentStat extends DBStateItem {

    private static final long serialVersionUID = -7367174562867858207L;

    // a map to hold the original concurrent stats value
    // the key of the map is a CDB name or a PDB name
    private final Map<String, String> concurrentStats = new HashMap<>();

    /**
     * Gets the CDB$ROOT and all the PDB concurrent values from SOURCE,
     * or the database value for a non-CDB.
     * @param upgcfg the database configuration in EN.
     * @param logger the logger to use
     */
    ConcurrentStat(UpgradeConfig upgcfg, UpgLogger logger) {
        super(upgcfg, logger);
        ExecuteSql source = ExecuteSql.execFromSource(logger, upgcfg);
        if (upgcfg.isCdb()) {
            // The root is stored under the literal key CDB$ROOT but queried with a null container;
            // the fix and reset loops map that key back to null.
            concurrentStats.put("CDB$ROOT", getConcurrentValue(source, upgcfg.getDbName(), null));
            for (final String conName : upgcfg.getPdbNamesList()) {
                concurrentStats.put(conName, getConcurrentValue(source, upgcfg.getDbName(), conName));
            }
        } else {
            // For a non-CDB the key is the database name, and because isCdb is false the loops
            // pass a null container for it.
            concurrentStats.put(upgcfg.getDbName(), getConcurrentValue(source, upgcfg.getDbName(), null));
        }
    }

    @Override
    boolean fixStateOnSource() {
        return fixConcurrentValue();
    }

    @Override
    boolean resetStateOnTarget() {
        return resetConcurrentValue();
    }

    /*
     * get concurrent value from a DB
     * @param db the database connection
     * @param dbName database name used for logging
     * @param conName container name, or null for the root or a non-CDB
     * @return current concurrent value
     */
    private String getConcurrentValue(ExecuteSql db, String dbName, String conName) {
        String displayConName = conName != null ? conName : "";
        logger.info(AppContext.lang.entxt("DBS_CONCURRENT_GET", dbName, displayConName));
        // UPPER makes the stored value match the uppercase OFF and FALSE checks in both loops
        // however it was originally set.
        String concurrentValue = db.simpleQueryNoError(conName, "SELECT UPPER(DBMS_STATS.GET_PREFS('CONCURRENT')) FROM dual;");
        // A null result is treated as a failed read and stored as an empty string, so every
        // container still gets a map entry.
        if (concurrentValue == null) {
            concurrentValue = "";
            logger.warn(AppContext.lang.entxt("DBS_CONCURRENT_PREF_ERR", dbName, displayConName));
        }
        logger.info(AppContext.lang.entxt("DBS_CONCURRENT_PREF", dbName, displayConName, concurrentValue));
        return concurrentValue;
    }

    /*
     * set concurrent value to a database.
     * @param newValue to be set.
     * @param sql the db connection
     * @param conName container name
     * @return true if successfull, false otherwise
     */
    private boolean setConcurrentValue(String newValue, ExecuteSql sql, String conName) {
        String displayConName = conName != null ? conName : "";
        try {
            logger.info(AppContext.lang.entxt("DBS_CONCURRENT_SET", upgcfg.getDbName(), displayConName, newValue));
            // The value is spliced into the call as a quoted literal; callers pass either OFF or a
            // value previously read back from the database.
            sql.quickSQL(conName, "EXEC DBMS_STATS.SET_GLOBAL_PREFS('CONCURRENT', '" + newValue + "');");
            return true;
        } catch (SQLException sqle) {
            logger.warn(AppContext.lang.entxt("DBS_CONCURRENT_SET_ERR", newValue, upgcfg.getDbName(), displayConName));
            return false;
        }
    }

    /*
     * fix concurrent value in source
     * @return true if successfull, false otherwise
     */
    private boolean fixConcurrentValue() {
        ExecuteSql source = ExecuteSql.execFromSource(logger, upgcfg);
        boolean fixOK = true;
        for (String conName: concurrentStats.keySet()) {
            logger.info(AppContext.lang.entxt("DBS_FIX_CONCURRENT", conName));
            String currentValue = concurrentStats.get(conName);
            // For example, a PDB reading FALSE is left alone, while one reading TRUE or ALL is set
            // to OFF.
            if (Arrays.asList("OFF", "FALSE").contains(currentValue)) {
                logger.info(AppContext.lang.entxt("DBS_CONCURRENT_SET_NOT_NEEDED", conName, currentValue));
                continue;
            }
            // The call comes before && fixOK so every container is attempted even after an earlier
            // failure; the conditional passes null for the CDB$ROOT key and for a non-CDB.
            fixOK = setConcurrentValue("OFF", source, (upgcfg.isCdb() && !conName.equals("CDB$ROOT") ? conName : null)) && fixOK;
        }
        return fixOK;
    }

    /*
     * reset concurrent value in target
     * @return true if successfull, false otherwise
     */
    private boolean resetConcurrentValue() {
        ExecuteSql target = ExecuteSql.execFromTarget(logger, upgcfg);
        boolean resetOK = true;
        for (String conName: concurrentStats.keySet()) {
            logger.info(AppContext.lang.entxt("DBS_RESET_CONCURRENT", conName));
            String originalValue = concurrentStats.get(conName);
            // Containers that read OFF or FALSE were skipped by the fix on the source, so nothing
            // was changed that needs restoring.
            if (Arrays.asList("OFF", "FALSE").contains(originalValue)) {
                logger.info(AppContext.lang.entxt("DBS_CONCURRENT_SET_NOT_NEEDED", conName, originalValue));
                continue;
            }
            // Restores exactly the value read on the source, such as TRUE or ALL, with the same
            // call-then-accumulate order as the fix loop.
            resetOK = setConcurrentValue(originalValue, target, (upgcfg.isCdb() && !conName.equals("CDB$ROOT") ? conName: null)) && resetOK;
        }
        return resetOK;
    }
}
