/*
 * Checks and resolves the values of one database entry in an upgrade configuration by comparing
 * the raw settings with what the database homes and a running instance report. Home-based values
 * such as the target version and target base come from running helper processes against the home,
 * and fall back to the configured text when that fails. Instance-based values such as the edition,
 * CDB flag, version, compatible setting, name and PDB list come from SQL through a shared executor
 * that each query method replaces. Most methods log and return null or false on bad input rather
 * than throwing; the yes/no check, the action check and the PDB listing throw. generatePdbList
 * depends on an earlier call having set the executor.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UserAction;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Callers create one instance per configuration entry, giving it the logger and deploy mode.
 * Before generatePdbList they must call one of the SQL-backed methods, such as getDbEdition or
 * findCDBValue, so that the shared executor exists.
 */
public final class UpgradeConfigValidator {

    /**
     * Needs at least two name characters in total, because one or more characters is followed by
     * one or more optional-comma-plus-character groups. So "PDB1,PDB2" matches, while "A", "PDB1,"
     * and "PDB1, PDB2" (with a space) do not.
     */
    private final Pattern pdbListPattern = Pattern.compile("^([a-zA-Z0-9$_]+(,?[a-zA-Z0-9$_])+)$");
    /**
     * Matched case-insensitively and used both for config yes/no settings and for the CDB column
     * returned by the database.
     */
    private final Pattern yesNo = Pattern.compile("^(yes|no)$", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts one to five dot-separated numeric parts, so "19" and "19.3.0.0.0" match, but
     * "19.3.0.0.0.1" and "19c" do not.
     */
    private final Pattern versionPattern = Pattern.compile("^\\d+(\\.\\d+){0,4}$");
    private final Pattern instanceNamePattern = Pattern.compile("^\\w+$");
    /**
     * Group 1 is the path up to and including the last ".word" extension, possibly with trailing
     * spaces. Group 2 is that extension, and group 4 is an optional Y or N flag that must be
     * separated from the path by whitespace.
     */
    private final Pattern action = Pattern.compile("^(.+(\\.\\w+)\\s*)(\\s+([YN]))?$", Pattern.CASE_INSENSITIVE);
    private final Pattern envPattern = ExecutionEnv.getParameterPattern();
    
    /**
     * Shared executor, reassigned to a fresh one for the given home and SID by every SQL-backed
     * method. generatePdbList reads it without assigning it first, so it queries whichever
     * database the previous call connected to.
     */
    private ExecuteSql sql = null;


    private final UpgLogger logger;
    /**
     * Decides whether a missing target base is an error and whether PDBs are opened in upgrade
     * mode. It is also echoed in availability and PDB listing messages.
     */
    private final DeployMode deployMode;

    public UpgradeConfigValidator(UpgLogger logger, DeployMode deployMode) {
        this.logger = logger;
        this.deployMode = deployMode;
    }

    /**
     * Finds or validates the target version for the current database.
     * If "target_home" is a valid directory, the version is derived from that home.
     * Otherwise the value from "target_version" (rawTargetVersion) is used.
     * 
     * If no version can be determined, or the determined version does not match the version pattern, null is returned.
     * 
     * @param rawTargetVersion input from config file
     * @param targetHome value from "target_home"
     * @param oracleSid the name of the oracle server as found in "sid" parameter
     * @return null if the value is not correct or cannot be found, the correct determined value otherwise
     */
    public String findTargetVersion(String rawTargetVersion, String targetHome, String oracleSid) {
        //derive the version from the home; errors are reported only for target versions 18 and later
        String derivedVersion = "N/A";
        // A home that is not a valid directory leaves the "N/A" marker in place, so the configured
        // value is used instead.
        if (Utilities.validateDirectory(targetHome, "target_version", logger, false)) {
            derivedVersion = getOracleVersion(targetHome, oracleSid, Utilities.cmpVersions(rawTargetVersion, "18", 1) >= 0);
        }
        //use derived target version or take rawTargetVersion
        if (derivedVersion.equals("N/A")) {
            derivedVersion = rawTargetVersion;
        }
        //in case both args are N/A, it is impossible to parse the version
        if (derivedVersion.equals("N/A")) {
            logger.error(AppContext.lang.entxt("UCV_TARGET_VERSION_ERR", oracleSid),
                    AppContext.lang.txt("UCV_TARGET_VERSION_ERR", oracleSid));
            return null;
        }
        //version does not match the pattern of a version number
        Matcher matcher = versionPattern.matcher(derivedVersion);
        if (!matcher.find()) {
            logger.error(AppContext.lang.entxt("UCV_TARGET_VERSION_PARSE", oracleSid, derivedVersion),
                    AppContext.lang.txt("UCV_TARGET_VERSION_PARSE", oracleSid, derivedVersion));
            return null;
        }
        // Only logs the change; the derived value wins. For example, raw "19" with a home
        // reporting "19.3.0.0.0" logs a change and returns "19.3.0.0.0". With no usable home, raw
        // "19" is returned without a log entry.
        if (!rawTargetVersion.trim().equals(derivedVersion)) {
            logger.info(AppContext.lang.entxt("CONFIG_PARAMETER_CHANGE", "target_version", rawTargetVersion, derivedVersion),
            AppContext.lang.txt("CONFIG_PARAMETER_CHANGE", "target_version", rawTargetVersion, derivedVersion));
        }
        return derivedVersion;
    }

    /**
     * Returns the oracle version of the installation located in the oracleHome directory.
     * If any error occurs, returns "N/A".
     * 
     * @param oracleHome path to the oracle home 
     * @param oracleSid which instance is run
     * @param reportError whether to report the error or not
     * @return "N/A" if cannot determine the oracle version, otherwise a version.
     */
    public String getOracleVersion(String oracleHome, String oracleSid, boolean reportError) {
        try {
            ExecutionEnv env = ExecutionEnv.getBasicEnv(oracleHome, oracleSid);
            ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
            String oracleBase = Utilities.getOracleVersion(env, "-compositeVersion", executeProcess);
            logger.info(AppContext.lang.entxt("ORAVERSION_VALUE", oracleHome, oracleBase));
            return oracleBase;
        } catch (UpgException e) {
            // Whether or not the failure is reported, the caller sees only the "N/A" marker, which
            // findTargetVersion treats as "fall back to the configured value".
            if (reportError) {
                logger.error(AppContext.lang.entxt("INVALID_VALUE", "ORAVERSION_VALUE", oracleHome), e,
                        AppContext.lang.txt("INVALID_VALUE", "ORAVERSION_VALUE", oracleHome));
                System.err.println(AppContext.lang.txt("INVALID_VALUE", "ORAVERSION_VALUE", oracleHome));
            }
            return "N/A";
        }
    }
    /**
     * Finds the right target base. If target_home is a valid directory, the base is derived from that home,
     * otherwise the rawTargetBase (target_base parameter) is used.
     * When neither yields a value in deploy or upgrade mode, null is returned.
     * 
     * @param targetHome value of target_home parameter
     * @param oracleSid sid of the database as found in the sid parameter
     * @param rawTargetBase value as found in the target_base parameter
     * @param dbName database name as found in the name parameter
     * @return null if the target_base cannot be find, the value of this path otherwise
     */
    public String findTargetBase(String targetHome, String oracleSid, String rawTargetBase, String dbName) {
        String derivedTargetBase = "N/A";
        if (Utilities.validateDirectory(targetHome, "target_version", logger, false)) {
            // Errors are always reported here, unlike findTargetVersion, which reports them only
            // for higher target versions.
            derivedTargetBase = getOracleBase(targetHome, oracleSid, true);
        }
        //use derived target base or take rawTargetBase
        if (derivedTargetBase.equals("N/A")) {
            derivedTargetBase = rawTargetBase;
            // Outside DEPLOY and UPGRADE modes a doubly missing base is not an error. In that case
            // "N/A" is returned, and because the raw value equals it, no change is logged.
            if (rawTargetBase.equals("N/A") && (deployMode.equals(DeployMode.DEPLOY) || deployMode.equals(DeployMode.UPGRADE))) {
                logger.error(AppContext.lang.entxt("UCV_TARGET_ORACLE_BASE_ERR", oracleSid, targetHome, dbName),
                        AppContext.lang.txt("UCV_TARGET_ORACLE_BASE_ERR", oracleSid, targetHome, dbName));
                System.err.println(AppContext.lang.txt("UCV_TARGET_ORACLE_BASE_ERR", oracleSid, targetHome, dbName));
                return null;
            }
        }
        // Trimming only the raw side means a raw value with surrounding spaces is reported as
        // changed even when the derived value is the same path.
        if (!rawTargetBase.trim().equals(derivedTargetBase)) {
            logger.info(AppContext.lang.entxt("CONFIG_PARAMETER_CHANGE", "target_base", rawTargetBase, derivedTargetBase),
            AppContext.lang.txt("CONFIG_PARAMETER_CHANGE", "target_base", rawTargetBase, derivedTargetBase));
        }
        return derivedTargetBase;
    }
    /**
     * Determines the oracle base of the installation located in the oracleHome directory.
     * @param oracleHome path to the oracle home
     * @param oracleSid which instance is run
     * @param reportError whether to print error or not
     * @return N/A in case an error occurs
     */
    public String getOracleBase(String oracleHome, String oracleSid, boolean reportError) {
        try {
            ExecutionEnv env = ExecutionEnv.getBasicEnv(oracleHome, oracleSid);
            ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
            String oracleBase = Utilities.getOracleBase(env, executeProcess);
            logger.info(AppContext.lang.entxt("ORABASE_VALUE", oracleHome, oracleBase));
            return oracleBase;
        } catch (UpgException e) {
            if (reportError) {
                logger.error(AppContext.lang.entxt("INVALID_VALUE", "ORABASE_VALUE", oracleHome), AppContext.lang.txt("INVALID_VALUE", "ORABASE_VALUE", oracleHome));
                System.err.println(AppContext.lang.txt("INVALID_VALUE", "ORABASE_VALUE", oracleHome));
            }
            return "N/A";
        }
    }

    /**
     * This method validates and generates the PDB list of inclusion for upgrade, checking against the source Oracle Database.
     * If a PDB is not found in the database, an error is reported and null is returned.
     * If 'N/A', a star or an empty value was set in the pdbs parameter, all PDBs are opened and returned as a ','-separated list.
     * If PDB names are not case sensitive, the pdbs are converted to uppercase.
     * 
     * @param rawPdbsIn inclusion list as found in the pdbs configuration parameter
     * @param oracleHome value as found in the source_home parameter
     * @param oracleSid value as found in the sid parameter
     * @param isCDB yes no value, whether the database is multitenant or not
     * @param ncdb20 if true, the inclusion list is the oracle sid
     * @return null in case of error, otherwise generated list of inclusion
     */
    public String generatePdbList(String rawPdbsIn, String oracleHome, String oracleSid, String isCDB, boolean ncdb20) {
        // For this case the SID itself is the inclusion list, and no CDB or PDB checks are run.
        if (ncdb20) {
            return oracleSid;
        }
        String rawPdbs;
        // Compared case-insensitively, so the "NO" returned by findCDBValue for older versions
        // also skips the check.
        if (isCDB.equalsIgnoreCase("no")) {
            logger.debug("no inclusion list check will be done as this is not a cdb");
            return null;
        }
        logger.info(AppContext.lang.entxt("UCM_10", oracleSid));
        String query = "select count(*) FROM sys.v$parameter where name='_pdb_name_case_sensitive' and value='TRUE'";
        // Uses the executor left by a previous method; if none was created yet, this call fails
        // with a NullPointerException.
        String PDBCaseSensitive = sql.simpleQueryNoError(query);
        
        //keep the names as given when PDB names are case sensitive
        if (PDBCaseSensitive != null && PDBCaseSensitive.equals("1")) {
            rawPdbs = rawPdbsIn;
            logger.info(AppContext.lang.entxt("UCV_PDB_CASE_SENSITIVE_DISABLED", oracleSid));
        } else {
            logger.info(AppContext.lang.entxt("UCV_PDB_CASE_SENSITIVE_ENABLED", oracleSid));
            // When names are not case-sensitive, the user's list is uppercased before the pattern
            // and existence checks, so "pdb1" is compared as "PDB1".
            rawPdbs = rawPdbsIn.toUpperCase();
        }

        // The empty-string test only sees a truly empty value; a value of spaces falls through to
        // the pattern check and fails there.
        if (rawPdbs.equals("N/A") || rawPdbs.equals("*") || rawPdbs.equals("")) {
            logger.info(AppContext.lang.entxt("UCM_11", oracleSid));
            Set<String> pdbList = getAllPDBs(oracleHome, oracleSid, true); //opening all pdbs
            // The set starts with PDB$SEED and keeps the query's con_id order, so the result looks
            // like "PDB$SEED,PDB1,PDB2". A second PDB$SEED returned by the query collapses into
            // the first entry.
            return String.join(",", pdbList);
        }
        logger.info(AppContext.lang.entxt("UCM_15", oracleSid, rawPdbs));
        // The PDBs are listed without opening them. A failing query throws IllegalStateException
        // out of this method instead of returning null.
        Set<String> allPDBs = getAllPDBs(oracleHome, oracleSid, false);
        
        Matcher matcher = pdbListPattern.matcher(rawPdbs);
        // The pattern check runs after the listing query, so a malformed list still costs one
        // round trip to the database.
        if (!matcher.find()) {
            logger.error(AppContext.lang.entxt("INVALID_VALUE", "pdbs", rawPdbs), AppContext.lang.txt("INVALID_VALUE", "pdbs", rawPdbs));
            System.err.println(AppContext.lang.txt("INVALID_VALUE", "pdbs", rawPdbs));
            return null;
        }
        //check PDBs for existence
        StringBuilder sb = new StringBuilder();
        // Root and seed names given by the user are skipped, so they are not duplicated, and
        // PDB$SEED is always appended last. For example, "PDB2,PDB$SEED" yields "PDB2,PDB$SEED".
        // The first unknown name aborts the whole list with null.
        for (String pdb : rawPdbs.split(",")) {
            if (pdb.equals("CDB$ROOT") || pdb.equals("PDB$SEED")) {
                continue;
            }
            if (!allPDBs.contains(pdb)) {
                logger.error(AppContext.lang.entxt("UCV_INVALID_PDB", pdb, oracleSid), AppContext.lang.txt("UCV_INVALID_PDB", pdb, oracleSid));
                System.err.println(AppContext.lang.txt("UCV_INVALID_PDB", pdb, oracleSid));
                return null;
            }
            sb.append(pdb).append(",");
        }
        //seed is always included
        sb.append("PDB$SEED");
        return sb.toString();
    }

    /**
     * Determines the edition of the Oracle Database.
     * If neither enterprise nor standard edition is found, an error is reported and XE is returned.
     * @param dbName name of the database
     * @param oracleHome source Oracle home
     * @param oracleSid source Oracle sid
     * @return the edition of the database
     */
    public DbEdition getDbEdition(String dbName, String oracleHome, String oracleSid) {
        // Replaces the shared executor; later calls such as generatePdbList will use this home and
        // SID.
        sql = ExecuteSql.execNoConfig(oracleHome, oracleSid, logger);
        String eeEditionQuery = "SELECT count(*) FROM v$version where upper(banner) like '%DATABASE%ENTERPRISE EDITION%';";
        String eeEdition = sql.simpleQueryNoError(eeEditionQuery);
        // Requires exactly one matching banner row; a null result from a failed query falls
        // through to the next check.
        if (eeEdition != null && eeEdition.equals("1")) {
            String displayEdition = DbEdition.EE_EDITION.getVal();
            DbEdition dbEdition = DbEdition.EE_EDITION;
            logger.info(AppContext.lang.entxt("DATABASE_WHICH_EDITION", displayEdition));
            return dbEdition;
        }
        String seEditionQuery = "SELECT count(*) FROM v$version where upper(banner) like '%DATABASE%STANDARD EDITION%';";
        String seEdition = sql.simpleQueryNoError(seEditionQuery);
        if (seEdition != null && seEdition.equals("1")) {
            String displayEdition = DbEdition.SE_EDITION.getVal();
            DbEdition dbEdition = DbEdition.SE_EDITION;
            logger.info(AppContext.lang.entxt("DATABASE_WHICH_EDITION", displayEdition));
            return dbEdition;
        }
        String msgloc = AppContext.lang.txt("EDITION_QUERY_ERR", dbName);
        String msgeng = AppContext.lang.entxt("EDITION_QUERY_ERR", dbName);
        logger.error(msgeng, msgloc);
        String displayEdition = AppContext.lang.entxt("INVALID");
        // The returned edition is XE even though the logged display value is the "INVALID" text,
        // so callers cannot tell an actual XE database from a failed detection.
        DbEdition dbEdition = DbEdition.XE_EDITION; //if cannot figure out, return XE
        System.err.println(msgloc);
        logger.info(AppContext.lang.entxt("DATABASE_WHICH_EDITION", displayEdition));
        return dbEdition;
    }

    /**
     * Determines whether the database is multitenant or not.
     * @param version version of the database
     * @param oracleHome source Oracle home
     * @param oracleSid source Oracle sid
     * @param dbName name of the database
     * @return the CDB value of the database for versions above 11.2.0.4, "NO" otherwise, null on error
     */
    public String findCDBValue(String version, String oracleHome, String oracleSid, String dbName) {
        sql = ExecuteSql.execNoConfig(oracleHome, oracleSid, logger);
        int val = Utilities.cmpVersions(version, "11.2.0.4");
        //analyze cdb column
        if (val >= 0 && val != 0) {
            String isCDB =  sql.simpleQueryNoError("select CDB from v$database;");
            if (isCDB == null) {
                logger.error(AppContext.lang.entxt("UCV_CDB_QUERY_ERR", dbName), AppContext.lang.txt("UCV_CDB_QUERY_ERR", dbName));
                return null;
            }
            // The value is returned exactly as the database gives it (for example "YES"), not
            // lowercased. Callers compare it with equalsIgnoreCase.
            Matcher matcher = yesNo.matcher(isCDB);
            if (!matcher.find()) {
                logger.error(AppContext.lang.entxt("UCV_CDB_RESULT_ERR", dbName, isCDB), AppContext.lang.txt("UCV_CDB_RESULT_ERR", dbName, isCDB));
                return null;
            }
            return isCDB;
        } else {
            return "NO";
        }
    }

    /**
     * Determine and validate the instance name of the oracle database.
     * @param oracleHome path to the Oracle home
     * @param oracleSid source SID
     * @param dbName name of the database
     * @return the instance name as found in the database, null on error
     */
    public String findInstanceName(String oracleHome, String oracleSid, String dbName) {
        sql = ExecuteSql.execNoConfig(oracleHome, oracleSid, logger);
        String instanceName = sql.simpleQueryNoError("select instance_name from v$instance;");
        if (instanceName == null) {
            logger.error(AppContext.lang.entxt("UCV_INSTANCE_QUERY_ERR", dbName), AppContext.lang.txt("UCV_INSTANCE_QUERY_ERR", dbName));
            return null;
        }
        // find with the anchored \w+ pattern rejects names containing characters such as '-' or
        // '.', which makes this method return null.
        Matcher matcher = instanceNamePattern.matcher(instanceName);
        if (!matcher.find()) {
            logger.error(AppContext.lang.entxt("UCV_INSTANCE_RESULT_ERR", dbName, instanceName), AppContext.lang.txt("UCV_INSTANCE_RESULT_ERR", dbName, instanceName));
            return null;
        }
        return instanceName;
    }

    /**
     * Determines the compatible parameter of the database. 
     * @param oracleHome source Oracle home
     * @param oracleSid source Oracle SID
     * @param dbName name of the database
     * @return the compatible parameter value
     */
    public String findDBCompatible(String oracleHome, String oracleSid, String dbName) {
        sql = ExecuteSql.execNoConfig(oracleHome, oracleSid, logger);
        String compatible = sql.simpleQueryNoError("select value from v$parameter where name='compatible';");
        if (compatible == null) {
            logger.error(AppContext.lang.entxt("UCV_COMPATIBLE_QUERY_ERR", dbName), AppContext.lang.txt("UCV_COMPATIBLE_QUERY_ERR", dbName));
            return null;
        }
        // The same five-part numeric pattern as for versions, so a compatible value like "19.0.0"
        // passes.
        Matcher matcher = versionPattern.matcher(compatible);
        if (!matcher.find()) {
            logger.error(AppContext.lang.entxt("UCV_COMPATIBLE_RESULT_ERR", dbName, compatible), AppContext.lang.txt("UCV_COMPATIBLE_RESULT_ERR", dbName, compatible));
            return null;
        }
        return compatible;
    }
    /**
     * Determines the source database version.
     * In upgrade mode the version is read from dba_registry, otherwise from v$instance.
     * @param oracleHome source Oracle home
     * @param oracleSid source Oracle sid
     * @param dbName name of the db
     * @param deployMode deployment mode
     * @return version of the oracle database
     */
    public String findDBVersion(String oracleHome, String oracleSid, String dbName, DeployMode deployMode) {
        // The parameter deployMode shadows the field of the same name, so the caller's mode
        // decides which query runs.
        sql = ExecuteSql.execNoConfig(oracleHome, oracleSid, logger);
        String version;
        if (deployMode == DeployMode.UPGRADE) {
            //get version of the catalog component from dba_registry
            version = sql.simpleQueryNoError("select trim(version) from dba_registry where lower(comp_id) = 'catalog';");
        } else {
            version = sql.simpleQueryNoError("select version from v$instance;");
        }
        if (version == null) {
            logger.error(AppContext.lang.entxt("UCV_VERSION_QUERY_ERR", dbName), AppContext.lang.txt("UCV_VERSION_QUERY_ERR", dbName));
            return null;
        }
        Matcher matcher = versionPattern.matcher(version);
        if (!matcher.find()) {
            logger.error(AppContext.lang.entxt("UCV_VERSION_RESULT_ERR", dbName, version), AppContext.lang.txt("UCV_VERSION_RESULT_ERR", dbName, version));
            return null;
        }
        return version;
    }

    /**
     * Establish whether the database is up and can be connected to
     * @param oracleHome path to the Oracle Home
     * @param oracleSid source Oracle SID
     * @return true when the database answers the test query
     */
    public boolean isDbUp(String oracleHome, String oracleSid) {
        sql = ExecuteSql.execNoConfig(oracleHome, oracleSid, logger);
        String query = "select 'alive' from sys.dual;";
        String result = "";
        // If the query throws, result stays "" rather than null, so the check below also fails and
        // a second, unexpected-result error is logged after the availability message.
        try {
            result = sql.simpleQuery(query);
        } catch (Exception e) {
            System.err.println(AppContext.lang.txt("DB_UNAVAILABLE", oracleSid, deployMode.name(), oracleHome));
            logger.error(AppContext.lang.entxt("DB_UNAVAILABLE", oracleSid, deployMode.name(), oracleHome), AppContext.lang.txt("DB_UNAVAILABLE", oracleSid, deployMode.name(), oracleHome));
        }
        // Only the exact text "alive" counts. Null, an empty string or any other row means the
        // database is treated as down.
        if (result == null || !result.equals("alive")) {
            logger.error(AppContext.lang.entxt("DB_UNEXPECTED_RESULT", result));
            return false;
        }
        return true;
    }
    /**
     * Validate the base configuration information
     * @param oracleHome path to the Oracle Home
     * @param sid oracle sid
     * @param isUpgrade whether the mode is upgrade
     * @return true when both the sid and the oracle home are set
     */
    public boolean validateOHSid(String oracleHome, String sid, boolean isUpgrade) {
        // The SID is checked first, so when both values are "N/A" only the SID error is reported.
        if (sid.equals("N/A")) {
            //no mandatory parameter
            System.err.println(AppContext.lang.txt("INVALID_VALUE", "SID", sid));
            logger.error(AppContext.lang.entxt("INVALID_VALUE", "SID", sid), AppContext.lang.txt("INVALID_VALUE", "SID", sid));
            return false;
        }
        if (oracleHome.equals("N/A")) {
            //no mandatory parameter
            String errHome;
            // The message names the parameter the home came from: target_home in upgrade mode,
            // source_home otherwise.
            if (isUpgrade) {
                errHome = "target_home";
            } else {
                errHome = "source_home";
            }
            System.err.println(AppContext.lang.txt("INVALID_VALUE", errHome, oracleHome));
            logger.error(AppContext.lang.entxt("INVALID_VALUE", errHome, oracleHome), AppContext.lang.txt("INVALID_VALUE", errHome, oracleHome));
            return false;
        }
        return true;
    }

    /**
     * Validate a yes/no value, defaulting to "yes" when the value is not set
     * @param attrName name of the attribute, for the exception
     * @param rawValue raw value found in the configuration file
     * @return the value in lower case, or "yes" if the value is not set
     */
    public String validateYesNoValue(String attrName, String rawValue) {
        return validateYesNoValue(attrName, rawValue, "yes");
    }

    /**
     * Validate a yes/no value, with a default parameter as the third one
     * @param attrName name of the attribute, for the exception
     * @param rawValue raw value found in the configuration file
     * @param def defined default value
     * @return the value in lower case, or the default if the value is not set
     * @throws IllegalArgumentException if the value is set but is neither yes nor no
     */
    public String validateYesNoValue(String attrName, String rawValue, String def) {
        // The pattern is tried before the "N/A" default, so "YES" returns "yes". A null raw value
        // fails in the matcher with a NullPointerException.
        Matcher runUtlrpMatcher = yesNo.matcher(rawValue);
        if (runUtlrpMatcher.find()) {
            return rawValue.toLowerCase();
        }
        if (rawValue.equals("N/A")) {
            return def;
        }
        // Any other value, such as "y" or "true", aborts with an exception instead of returning a
        // marker.
        throw new IllegalArgumentException("Invalid value for " + attrName + " " + rawValue);
    }

    /**
     * Finds the db name of the appropriate database and returns whether it was successful or not
     * @param oracleHome source Oracle home
     * @param oracleSid source Oracle sid
     * @param dbName database name defined in the configuration file
     * @return true if the database name matches the one found in the db
     */
    public boolean validateDbName(String oracleHome, String oracleSid, String dbName) {
        sql = ExecuteSql.execNoConfig(oracleHome, oracleSid, logger);
        String result = sql.simpleQueryNoError("select db_unique_name from sys.v$database;");
        if (result == null) {
            logger.error(AppContext.lang.entxt("UCV_DBNAME_QUERY_ERR", oracleHome, oracleSid), AppContext.lang.txt("UCV_DBNAME_QUERY_ERR", oracleHome, oracleSid));
            return false;
        }
        // db_unique_name is compared case-insensitively with the configured name, so "orcl"
        // matches "ORCL". A null configured name is logged as a mismatch.
        if (dbName == null || !dbName.equalsIgnoreCase(result)) {
            logger.error(AppContext.lang.entxt("UCV_DBNAME_RESULT_ERR", dbName, result), AppContext.lang.txt("UCV_DBNAME_RESULT_ERR", dbName, result));
            System.err.println(AppContext.lang.txt("INVALID_VALUE", "dbName", dbName));
            return false;
        }
        return true;
    }

    /**
     * Validates that the version is not null and parses as (x.y.z.w..), where each part is a number.
     * A version without dots must be 18 or higher.
     * @param targetVersion target version as read from the target_version parameter
     * @return true if the target version is correct
     */
    public boolean validateTargetVersion(String targetVersion) {
        if (targetVersion == null) {
            logger.error(AppContext.lang.entxt("INVALID_VALUE", "target_version", "null"), AppContext.lang.txt("INVALID_VALUE", "target_version", "null"));
            System.err.println(AppContext.lang.txt("INVALID_VALUE", "target_version", "null"));
            return false;
        }
        String val = targetVersion.trim();

        //check regexp of the value
        Pattern pattern = Pattern.compile("^(\\d+)(\\.\\d+)*$");
        // Group 2 holds the last ".n" part when there is one. So "12.2" is valid because it has a
        // dot part, "21" is valid because 21 >= 18, and "12" is rejected as a bare number below
        // 18.
        Matcher m = pattern.matcher(val);
        //a single number must be version 18 or higher
        if (!(m.find() && (m.group(2) != null || Integer.parseInt(m.group(1)) >= 18))) {
            logger.error(AppContext.lang.entxt("INVALID_VALUE", "target_version", val), AppContext.lang.txt("INVALID_VALUE", "target_version", val));
            System.err.println(AppContext.lang.txt("INVALID_VALUE", "target_version", val));
            return false;
        }
        return true;
    }

    /**
     * Determines whether the target is version 20 or later with a target cdb set.
     * @param targetVersion target version
     * @param targetCdb target cdb value
     * @return true if the major version is 20 or higher and a target cdb is set
     */
    public boolean isNCdb20(String targetVersion, String targetCdb) {
        // Throws NumberFormatException through getMajorVersion when the version does not start
        // with digits. For example, ("21", "CDB1") gives true, while ("19.3", "CDB1") and ("21",
        // "N/A") give false.
        int version = getMajorVersion(targetVersion);
        return (version >= 20 && !targetCdb.equals("N/A"));
    }

    /**
     * Extracts the major version, the number before the first dot.
     * @param targetVersion version of the database
     * @return major version number
     */
    public int getMajorVersion(String targetVersion) {
        // "19.3.0" becomes 19 and "21" becomes 21. Any non-digit text before the first dot,
        // including "N/A", makes Integer.parseInt throw NumberFormatException.
        if (targetVersion.contains(".")) {
            return Integer.parseInt(targetVersion.substring(0, targetVersion.indexOf(".")));
        }
        return Integer.parseInt(targetVersion);
    }

    /**
     * Validates whether the start time matches the expected kind of values, and returns the correctness.
     * Besides a date, 'now' and an unset value are accepted.
     * @param startTime value of startTime as found in the configuration file
     * @return true if the value matches specified patterns, false otherwise
     */
    public boolean validateStartTime(String startTime) {
        final String datePattern = "dd/MM/yyyy HH:mm:ss";
        final String startTimeStr = "startTime = ";
        String startTimeInfo = startTimeStr + datePattern;
        // if not specified or is now
        if (startTime.equalsIgnoreCase("now") || startTime.equals("N/A")) {
            return true;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
            Date date = sdf.parse(startTime);
            // The round trip rejects values that lenient parsing accepts. A day of 31 in a 30-day
            // month rolls into the next month, and fields without zero padding or with trailing
            // text format back differently, so all of these are refused.
            if (startTime.equals(sdf.format(date))) {
                return true;
            } else {
                logger.error(AppContext.lang.entxt("INVALID_VALUE", startTimeInfo, startTime), AppContext.lang.txt("INVALID_VALUE", startTimeInfo, startTime));
                System.err.println(AppContext.lang.txt("INVALID_VALUE", startTimeInfo, startTime));
                return false;
            }
        } catch (ParseException ex) {
            logger.error(AppContext.lang.entxt("INVALID_VALUE", startTimeInfo, ex.getMessage()), AppContext.lang.txt("INVALID_VALUE", startTimeStr, datePattern));
            System.err.println(AppContext.lang.txt("INVALID_VALUE", startTimeInfo, ex.getMessage()));
            return false;
        }
    }

    /**
     * Returns the list of PDBs, optionally opening all of them, for further processing (PDB list validation) and generation of the inclusion list.
     * @param oracleHome source Oracle home
     * @param oracleSid sid of the database
     * @param forceAll whether all PDBs are explicitly opened or not
     * @return list of PDBs in this db, including PDB$SEED
     */
    private Set<String> getAllPDBs(String oracleHome, String oracleSid, boolean forceAll) {
        sql = ExecuteSql.execNoConfig(oracleHome, oracleSid, logger);
        String PDBsQuery = "select name from v$pdbs order by con_id;";
        List<String> PDBList = new ArrayList<>();
        // PDB$SEED is seeded first so it is always present and leads the set, even if the query
        // omits it.
        PDBList.add("PDB$SEED");
        if (forceAll) {
            //open all PDBs, in upgrade mode when upgrading
            String openSql;
            // In UPGRADE mode the PDBs are opened in upgrade mode; every other mode uses a normal
            // open.
            if (deployMode == DeployMode.UPGRADE) {
                openSql = "alter pluggable database all open upgrade;";
            } else {
                openSql = "alter pluggable database all open;";
            }
            logger.info(AppContext.lang.entxt("UCV_OPEN_ALL", oracleSid));
            try {
                // A failed open is only logged at info level, and listing goes ahead with whatever
                // states the PDBs are in.
                sql.quickSQL(null, openSql, false);
            } catch (SQLException e) {
                //a failure to open the PDBs is only logged
                logger.info(AppContext.lang.entxt("UCM_12", e.getMessage()), e);
            }
        }
        try {
            logger.info(AppContext.lang.entxt("UCM_9", PDBsQuery, deployMode.name()));
            PDBList.addAll(sql.quickSQL(null, PDBsQuery, false));
        } catch (SQLException sqlException) {
            logger.error(AppContext.lang.entxt("UCM_13", sqlException.getMessage()), sqlException, AppContext.lang.txt("UCM_13", sqlException.getMessage()));
            System.err.println(AppContext.lang.txt("UCM_13", sqlException.getMessage()));
            // Unlike most methods here, a listing failure is thrown as IllegalStateException
            // rather than returned as null.
            throw new IllegalStateException(AppContext.lang.txt("UCM_13", sqlException.getMessage()));
        }
        logger.info(AppContext.lang.entxt("UCM_14", PDBList.size(), oracleSid));
        // Converting to a LinkedHashSet drops duplicates while keeping insertion order, which
        // fixes the order of the joined list in generatePdbList.
        return new LinkedHashSet<>(PDBList);
    }

    /**
     * Validate the TNS_ADMIN configuration
     * @param fileName value of the TNS_ADMIN parameter
     * @param reference name of the parameter, used in the messages
     * @return true when the value is not set or is an existing directory, otherwise false.
     */
    public boolean validateTNSFile(String fileName, String reference) {
        try {
            // "N/A" means TNS_ADMIN is unset and is accepted. A null value throws inside the try
            // and is reported by the catch below.
            if (fileName.equals("N/A")) {
                return true;
            }

            File tnsAdmin = new File(fileName);
            if (tnsAdmin.exists() && tnsAdmin.isDirectory()) {
                return true;
            }
            logger.error(AppContext.lang.entxt("INVALID_VALUE", reference, fileName), AppContext.lang.txt("INVALID_VALUE", reference, fileName));
            System.err.println(AppContext.lang.txt("INVALID_VALUE", reference, fileName));
            return false;
        } catch (NullPointerException e) {
            // This path prints only to standard error and writes nothing to the logger.
            System.err.println("Invalid " + reference + " TNS_ADMIN directory: " + e.getMessage());
            return false;
        }
    }

    /**
     * Validates if the check list file can be found when configured
     * @param checkListFile name of the file
     * @return true (correct) if the file is not configured, or if it specified and exists
     */
    public boolean validateCheckListFile(String checkListFile) {
        // Both null and the "N/A" of an unset value mean "not configured".
        if (checkListFile == null || checkListFile.equals("N/A")) {
            return true;
        }
        File f = new File(checkListFile);
        if (!f.exists() || !f.isFile()) {
            logger.error(AppContext.lang.entxt("INVALID_VALUE", "checkList", checkListFile), AppContext.lang.txt("INVALID_VALUE", "checkList", checkListFile));
            System.err.println(AppContext.lang.txt("INVALID_VALUE", "checkList", checkListFile));
            return false;
        }
        return true;
    }

    /**
     * Validates the action configuration
     * @param rawAction action raw configuration as found in the configuration file
     * @return a validated action with all the elements set
     */
    public UserAction validateAction(String rawAction) {
        if (rawAction.equals("N/A")) {
            return UserAction.newValidEmptyUserAction();
        } else {
            final UserAction.Type type;
            // For example, "/tmp/a.sql Y" gives path "/tmp/a.sql", extension ".sql" and flag "Y",
            // so the action is critical. "/tmp/a.sql" gives no flag and a non-critical action.
            // "/tmp/a.sql x" does not match at all and yields an invalid action.
            Matcher matcher = action.matcher(rawAction);
            if (!matcher.find()) {
                return UserAction.newInvalidUserAction();
            } else {
                // The trim removes the spaces that \s* inside group 1 captured in front of the
                // flag.
                String path = matcher.group(1).trim();
                // Lowercasing lets ".SQL" or ".Sh" select the same type as their lowercase forms.
                String extension = matcher.group(2).toLowerCase();
                String yN = matcher.group(4);
                boolean isCritical;
                if (yN == null) {
                    //noncritical, default
                    isCritical = false;
                } else {
                    //convert to boolean
                    isCritical = yN.equalsIgnoreCase("Y");
                }
                // An extension that matches the pattern but is not listed here, such as ".txt",
                // throws instead of returning an invalid action.
                switch (extension) {
                    case ".sql":
                        type = UserAction.Type.SQL;
                        break;
                    case ".sh":
                        type = UserAction.Type.SHELL;
                        break;
                    case ".ps1":
                        type = UserAction.Type.POWERSHELL;
                        break;
                    case ".bat":
                        type = UserAction.Type.BATCH;
                        break;
                    case ".cmd":
                        type = UserAction.Type.CMD;
                        break;
                    default:
                        //extension is not one of the supported action types
                        throw new IllegalArgumentException("Unsupported file type for an action " + extension);
                }
                return UserAction.newUserAction(path, type, isCritical);
            }
        }
    }
    /**
     * Validates whether the custom environment matches the expected parameter pattern.
     * Logs an error message when it does not.
     * @param customEnv custom environment values as assigned in the configuration file
     * @return true if the parameter is not set or matches the pattern, false otherwise
     */
    public boolean validateCustomEnv(String customEnv) {
        // "N/A" means no custom environment was set, which is accepted.
        if (customEnv.equals("N/A")) {
            return true;
        }

        Matcher envMatcher = envPattern.matcher(customEnv);
        // The result comes from find, so whether the whole value must match depends on the anchors
        // inside ExecutionEnv's pattern. A failure is logged but not printed to standard error.
        boolean envParamOK = envMatcher.find();
        if (!envParamOK) {
            logger.error(AppContext.lang.entxt("INVALID_VALUE", "env", customEnv), AppContext.lang.txt("INVALID_VALUE", "env", customEnv));
        }
        return envParamOK;
    }
}
