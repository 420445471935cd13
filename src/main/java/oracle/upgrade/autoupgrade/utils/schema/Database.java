/*
 * Runs database lifecycle operations for an upgrade job: it reads instance status and open mode,
 * shuts down and starts the database or its pluggable databases in upgrade, restricted, normal,
 * mount or read-only mode, sorts containers into levels, switches the seed between read write and
 * read only, and builds a table of invalid objects. Instances come only from useSource or
 * useTarget, which bind one ExecuteSql and one CheckForErrors to a single Oracle home. Most
 * methods build a list of command strings, send it through executeSql.doSqlCmds or quickSQL, log
 * the returned buffer and pass it to checkForErrors.checkBuf, where a nonzero result means
 * failure. Status and open-mode lookups fall back to CLOSED when nothing can be read, and
 * dbOpenNormal relies on that fallback to decide whether to issue a startup.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Class Provides basic methods on Database level.
 *
 * Methods are unified to support as CDB as Not CDB.
 */
public class Database {

    /**
     * Sends every command of this instance; the factory picks whether it runs from the source or
     * the target home, so the same method can act on either side.
     */
    private final ExecuteSql executeSql;
    /**
     * Scans returned output buffers for errors; it is built for the same home and stage as
     * executeSql, so failures are checked against the home that ran the commands.
     */
    private final CheckForErrors checkForErrors;
    private final UpgLogger logger;
    /**
     * Home whose rdbms/admin directory supplies the session scripts that dbOpenPdb wraps around
     * its commands; for a useSource instance this is the source home.
     */
    private final String oracleHome;
    /**
     * Lowercased database name, used in failure messages and as the connection name for a non-CDB
     * in getDbUniqueName; the container checks in getDbStatus and getDbOpenMode compare against
     * upgCfg.getDbName() instead, so their matching keeps the configured case.
     */
    private final String dbName;
    private final UpgradeConfig upgCfg;
    /**
     * Table that createInvalidObjectTable drops and recreates in a container to hold the
     * owner-qualified names and types of objects that were invalid at that moment.
     */
    public static final String INVOBJ_TAB = "sys.registry$invobj_autoupgrade";

    /**
     * Private constructor of the class. External code should always use factory
     * methods to get instance of this class.
     *
     * @param executeSql
     * @param checkForErrors
     * @param logger
     * @param oracleHome
     * @param upgCfg
     */
    private Database(ExecuteSql executeSql, CheckForErrors checkForErrors, UpgLogger logger, String oracleHome,
            UpgradeConfig upgCfg) { //NOPMD
        this.executeSql = executeSql;
        this.checkForErrors = checkForErrors;
        this.logger = logger;
        this.oracleHome = oracleHome;
        this.upgCfg = upgCfg;
        // Lowercasing happens here once, so every message built from dbName uses the lowercase
        // form whatever case the configuration holds.
        this.dbName = upgCfg.getDbName().toLowerCase();

    }

    ;

    /**
     * Use source database. Creates an instance that executes SQL statements
     * from the source Oracle home.
     *
     * Typical usage of this method is select statements in source database.
     *
     * @param logger LOgger
     * @param upgCfg upgradeConfig
     * @param stageName Stage
     * @return Database instance working on the source home
     */
    public static Database useSource(UpgLogger logger,
            UpgradeConfig upgCfg,
            String stageName) {
        // The checker gets the source home, SID, lowercased database name, the ManageStatus
        // singleton and the caller's stage name, so errors it detects belong to the stage that
        // asked for this instance.
        logger.debug("Creating instance of CheckForErrors");
        CheckForErrors checkforErrors = new CheckForErrors(upgCfg.getSourceHome(),
                upgCfg.getSID(), 
                logger,
                upgCfg.getDbName().toLowerCase(),
                ManageStatus.getInstance(),
                stageName);
        logger.debug("Database instance creation in progress");
        // Source instance: execFromSource and getSourceHome are paired, keeping the SQL tools and
        // the script directory in the same home.
        return new Database(ExecuteSql.execFromSource(logger, upgCfg),
                checkforErrors,
                logger,
                upgCfg.getSourceHome(),
                upgCfg);
    }

    /**
     * Use target database. Creates an instance that executes SQL statements
     * from the target Oracle home.
     *
     * @param logger
     * @param upgCfg
     * @param stageName
     * @return Database instance working on the target home
     */
    public static Database useTarget(UpgLogger logger,
            UpgradeConfig upgCfg, String stageName) {
        // Mirrors useSource with the target home in every slot, including the checker, so nothing
        // from the source home is used by this instance.
        CheckForErrors checkforErrors = new CheckForErrors(upgCfg.getTargetHome(),
                upgCfg.getSID(),
                logger,
                upgCfg.getDbName().toLowerCase(),
                ManageStatus.getInstance(),
                stageName);
        // Target instance: execFromTarget and getTargetHome are paired, the same way useSource
        // pairs the source values.
        return new Database(ExecuteSql.execFromTarget(logger, upgCfg),
                checkforErrors,
                logger,
                upgCfg.getTargetHome(),
                upgCfg);
    }

    /**
     * DB open for upgrade. Method checks if the instance status is OPEN
     * MIGRATE.
     *
     * @param isErrorCheck - set true to collect status and display errors.
     * @return
     */
    public boolean isDBOpenedUpgrade(boolean isErrorCheck) {
        // Passing true means only the OPEN_MIGRATE status value counts as open; a plain OPEN
        // instance returns false here. No container is given, so the query runs without a
        // container argument.
        return isDBOpen(null, isErrorCheck, true);
    }
    
    public boolean isDBOpened(boolean isErrorCheck) {
        // Passing false means only the plain OPEN status value counts; no container is given.
        return isDBOpen(null, isErrorCheck, false);
    }    

    /**
     * 
     * @param containerName
     * @param isErrorCheck
     * @return 
     */
    public boolean isDBOpened(String containerName, boolean isErrorCheck) {
        // Same OPEN test as the one-argument overload, but the status query runs in the named
        // container and errors are checked against that container.
        return isDBOpen(containerName, isErrorCheck, false);
    }

    /**
     *
     * @param containerName
     * @param isErrorCheck
     * @param isDBOpenedForUpgrade
     * @return
     */
    private boolean isDBOpen(String containerName,
            boolean isErrorCheck,
            boolean isDBOpenedForUpgrade) {

        // Stays 0 when isErrorCheck is false, so the buffer is then judged only by the substring
        // test below and errors in it are not detected.
        int status = 0;

        boolean isOpened = false;

        String sqlRetBuffer = null;
        List<String> sqlCommands = null;
        String msgeng = null;
        String msgloc = null;

        logger.info(AppContext.lang.entxt("START"));
        logger.info(AppContext.lang.entxt("BEGIN")
                + AppContext.lang.entxt("DBOPEN"));

        sqlCommands = new ArrayList<>();
        sqlCommands.add("select status from v$instance;");

        logger.info(AppContext.lang.entxt("BEGIN")
                + AppContext.lang.entxt("DBOPEN_VALIDATE"));
        // Runs the v$instance query through doSqlCmds; a null container runs it without selecting
        // a container.
        sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, containerName, null, true);
        logger.info(AppContext.lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
        if (isErrorCheck) {
            // checkBuf is consulted only on request; any nonzero result forces isOpened to stay
            // false.
            status = checkForErrors.checkBuf(containerName, sqlRetBuffer);
        }
        logger.info(AppContext.lang.entxt("END")
                + AppContext.lang.entxt("DBOPEN_VALIDATE"));
        // Both a failed error check and a null buffer leave the result false. The test is a
        // substring search over the whole returned buffer, not an exact comparison of the status
        // column, and the flag decides which single status value is searched for.
        if (status == 0 && null != sqlRetBuffer) {

            if (!isDBOpenedForUpgrade
                    && sqlRetBuffer.contains(DBStatus.OPEN.getColumnVal())) {
                isOpened = true;
            }
            if (isDBOpenedForUpgrade
                    && sqlRetBuffer.contains(DBStatus.OPEN_MIGRATE.getColumnVal())) {
                isOpened = true;
            }
        }

        if (isOpened) {
            msgeng = AppContext.lang.entxt("DBOPEN_OKAY");
            msgloc = AppContext.lang.txt("DBOPEN_OKAY");
        } else {
            msgeng = AppContext.lang.entxt("DBOPEN_ERROR");
            msgloc = AppContext.lang.txt("DBOPEN_ERROR");
        }

        // With error checking on, the English and the localized message are both logged; otherwise
        // only the English text, so quiet probes do not produce user-facing output.
        if (isErrorCheck) {
            logger.info(msgeng, msgloc);
        } else {
            logger.info(msgeng);
        }

        logger.info(AppContext.lang.entxt("END")
                + AppContext.lang.entxt("DBOPEN"));
        logger.info(AppContext.lang.entxt("STOP"));
        return isOpened;
    }

    /**
     * Executes a simple query and returns a boolean value, indicating if
     * the database is open or not.
     *
     * <p>
     * The method issues a select that is supposed to return the string open.
     * If that string is returned the database is considered open; any other
     * result (including no result) means it is not.
     *
     * @return boolean
     */
    public boolean isDBOpen() {
        // simpleQueryNoError is expected to return null rather than throw on failure; null or
        // anything other than the exact text open is reported as not open.
        String result = executeSql.simpleQueryNoError("select 'open' from dual;");
        return result != null && result.equals("open");
    }

    /**
     * Open PDB for upgrade.
     *
     * <p>
     * The PDB is closed on all instances and then opened in upgrade mode,
     * wrapped by the sqlsessstart/sqlsessend scripts of the Oracle home.
     *
     * @param containerName containerName as String
     * @return return value
     */
    public int dbOpenPdbForUpgrade(String containerName) {
        // Passes true so the PDB is reopened with open upgrade; the result is the checkBuf value,
        // 0 meaning success.
        return dbOpenPdb(containerName, true);
    }

    public int dbOpenPdbNormalRestricted(String containerName) {
        // Passes false so the PDB is reopened with open read write restricted, using the same
        // script-wrapped batch as the upgrade variant.
        return dbOpenPdb(containerName, false);
    }
    
    /**
     * Closes the named PDB with force on all instances, then opens it in the requested mode, both
     * from CDB$ROOT. A close failure is only logged at info level so the open is still attempted;
     * an open failure is logged as an error. Neither reaches the caller, so callers must verify
     * the mode themselves.
     */
    public void dbOpenPDB(DBOpenMode openMode, String conName) {
        try {
            executeSql.quickSQL(
                    "CDB$ROOT",
                    "alter pluggable database " + conName + " close immediate force instances=all;"
            );
        } catch (SQLException e) {
            logger.info(e.getMessage(), e);
        }
        try {
            // The open clause is the lowercased column value of openMode, appended after open in
            // the statement text.
            executeSql.quickSQL(
                    "CDB$ROOT",
                    "alter pluggable database " + conName + " open " + openMode.getColumnVal().toLowerCase() + ";"
            );
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Builds one batch of session-start script, close block, open statement and session-end
     * script, runs it in a single session and returns the checkBuf result, with 0 meaning success
     * and any other value returned unchanged after an error log.
     */
    private int dbOpenPdb(String containerName, Boolean isUpgradeMode) {
        int retStat = 0;
        List<String> sqlCommands = null; //NOPMD

        // Scripts are taken from this instance's own home, so a useSource instance runs the source
        // home's session scripts and a useTarget instance the target's.
        String targetHome
                = oracleHome
                + Constants.FILE_SEP
                + "rdbms"
                + Constants.FILE_SEP
                + "admin";

        // The @@ prefix makes the client run the named script file as part of the batch.
        String sqlStartSess
                = "@@"
                + targetHome
                + Constants.FILE_SEP
                + "sqlsessstart.sql";

        // The close runs inside an anonymous block so one expected error code, -65020, is
        // swallowed while any other error is re-raised; the trailing slash line makes the client
        // execute the block.
        String stopPdb
                = "begin execute immediate 'alter pluggable database "
                + containerName
                + " close immediate instances=all"
                + "'"
                + ";exception when others then if sqlcode = -65020 then null;"
                + "else raise; end if; end;\n/\n";
        String openUpgrade = " open upgrade;";
        String openRestricted = " open read write restricted;";
        String startPdb = "alter pluggable database " + containerName;
        String sqlEndSess
                = "@@"
                + targetHome
                + Constants.FILE_SEP
                + "sqlsessend .sql";
        String sqlRetBuffer = null;

        logger.info(AppContext.lang.entxt("START"));
        
        // Example: containerName PDB1 with upgrade mode gives alter pluggable database PDB1 open
        // upgrade; and without it gives alter pluggable database PDB1 open read write restricted;.
        if (isUpgradeMode){
            startPdb += openUpgrade;
        } else {
            startPdb += openRestricted;
        }

        // Order matters: the session-start script must run before the close and open, and the
        // session-end script after them, because all four share one session.
        sqlCommands = new ArrayList<>();
        sqlCommands.add(sqlStartSess);
        sqlCommands.add(stopPdb);
        sqlCommands.add(startPdb);
        sqlCommands.add(sqlEndSess);

        logger.info(
                AppContext.lang.entxt("BEGIN")
                + AppContext.lang.entxt("DBOPEN_UPGRADE_PDBS", containerName, startPdb));

        // No container is passed, so the batch runs without a container argument and the alter
        // statements name the PDB explicitly.
        sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null, true);
        logger.info(AppContext.lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
        // The buffer is checked with the PDB name; failure is logged with the full buffer and the
        // same nonzero value is returned, skipping the STOP log line.
        retStat = checkForErrors.checkBuf(containerName, sqlRetBuffer);
        logger.info(
                AppContext.lang.entxt("END")
                + AppContext.lang.entxt("DBOPEN_UPGRADE_PDBS", containerName, startPdb));

        if (retStat != 0) {
            logger.error(
                    AppContext.lang.entxt("DBOPEN_FAILED",
                            containerName, sqlRetBuffer),
                    AppContext.lang.txt("DBOPEN_FAILED",
                            containerName, sqlRetBuffer));
            return retStat;
        }
        logger.info(AppContext.lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Open database for upgrade.  Open database for upgrade at the root
     * level in a CDB.
     *
     * Commands executed as follows:
     *
     * <ul>
     * <li>Shutdown immediate</li>
     * <li>Startup upgrade pfile = 'initsid.ora'</li>
     * <li>alter pluggable database all open upgrade</li>
     * </ul>
     *
     * @param pFile name of pfile as String
     * @return return value of execution
     */
    public int dbOpenForUpgrade(String pFile) {
        // Flags are upgrade mode and open all PDBs afterwards; for a non-CDB the PDB step is
        // skipped inside dbOpen regardless.
        return dbOpen(pFile, true, true);
    }

    /**
     * Open database restricted. Open database restricted at the root
     * level in a CDB.
     *
     * Commands executed as follows:
     *
     * <ul>
     * <li>Shutdown immediate</li>
     * <li>Startup RESTRICT pfile = 'initsid.ora'</li>
     * <li>alter pluggable database all open read write restricted</li>
     * </ul>
     *
     * @param pFile name of pfile as String
     * @return return value of execution
     */
    public int dbOpenRestricted(String pFile) {
        // Flags are restricted mode and open all PDBs afterwards, read write restricted.
        return dbOpen(pFile, false, true);
    }

    /**
     * Open database for upgrade for root level only.
     * The pdbs are not opened by this.
     *
     * Commands executed as follows:
     *
     * <ul>
     * <li>Shutdown immediate</li>
     * <li>Startup upgrade pfile = 'initsid.ora'</li>
     * </ul>
     *
     * @param pFile name of pfile as String
     * @return return value of execution
     */
    public int dbOpenForUpgradeRootOnly(String pFile) {
        // Upgrade mode with the PDB step suppressed, so in a CDB only the root is opened.
        return dbOpen(pFile, true, false);
    }

    /**
     * Open database restricted for root level only.
     * The pdbs are not opened by this.
     *
     * Commands executed as follows:
     *
     * <ul>
     * <li>Shutdown immediate</li>
     * <li>Startup restricted pfile = 'initsid.ora'</li>
     * </ul>
     *
     * @param pFile name of pfile as String
     * @return return value of execution
     */
    public int dbOpenRestrictedRootOnly(String pFile) {
        // Restricted mode with the PDB step suppressed, so in a CDB only the root is opened.
        return dbOpen(pFile, false, false);
    }

    /**
     *
     * @param pFile
     * @param isUpgradeMode - if true database will be opened in upgrade mode, else in restricted mode.
     * @param isPdbsOpened - if true PDBS will be opened after opening the CDB/Database, else after opening the database only the root will be opened.
     * @return
     */
    private int dbOpen(String pFile, Boolean isUpgradeMode, boolean isPdbsOpened) {

        // Returns 0 on success, 1 when the pfile is missing, or the nonzero checkBuf value of the
        // first failing step.
        int retStat = 0;
        List<String> sqlCommands = null; //NOPMD
        String openUpgrade = " open upgrade;";

        String openRestricted = " open read write restricted;";
        String startUpgrade = "startup upgrade ";
        String startRestricted = "startup restrict ";

        String withPFile = "pfile='" + pFile + "';";
        String shutdownCmd = "shutdown immediate;";
        String startUpCmd = null;
        String startPdbs = "alter pluggable database all";
        String sqlRetBuffer = null;
        File file = null;

        logger.info(AppContext.lang.entxt("START"));
        // The pfile is checked before any shutdown, so a missing file returns 1 while the database
        // is still in its current state. A synthetic ORA-01078 line with the path is passed to
        // checkBuf so the checker sees the missing file as an error; its return value is discarded
        // in favour of the fixed 1.
        file = new File(pFile);
        if (!file.exists()) {
            retStat = checkForErrors.checkBuf("ORA-01078:" + pFile);
            logger.error(
                    AppContext.lang.entxt("PFILE", pFile),
                    AppContext.lang.txt("PFILE", pFile));
            return 1;
        }

        // Example: upgrade mode with pFile /u01/init.ora gives startup upgrade
        // pfile='/u01/init.ora'; and alter pluggable database all open upgrade;, while restricted
        // mode gives startup restrict and open read write restricted.
        if (isUpgradeMode) {
            startPdbs += openUpgrade;
            startUpCmd = startUpgrade + withPFile;
        } else {
            startPdbs += openRestricted;
            startUpCmd = startRestricted + withPFile;
        }

        sqlCommands = new ArrayList<>();
        // The shutdown output is only logged and never passed to checkBuf, so an error from it
        // does not stop the startup that follows.
        sqlCommands.add(shutdownCmd);
        sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null, true);

        logger.info(AppContext.lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
        // The list is cleared and reused so each doSqlCmds call carries exactly one command.
        sqlCommands.clear();

        sqlCommands.add(startUpCmd);
        logger.info(AppContext.lang.entxt("BEGIN")
                + AppContext.lang.entxt("DBOPEN_UPGRADE", startUpCmd));

        sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null, true);
        logger.info(AppContext.lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);

        // Only the startup buffer decides success; a nonzero value ends the method before any PDB
        // is touched.
        retStat = checkForErrors.checkBuf(sqlRetBuffer);

        logger.info(AppContext.lang.entxt("END")
                + AppContext.lang.entxt("DBOPEN_UPGRADE", startUpCmd));

        if (retStat != 0) {
            logger.error(AppContext.lang.entxt("DBOPEN_FAILED",
                    dbName,
                    sqlRetBuffer),
                    AppContext.lang.txt("DBOPEN_FAILED",
                            dbName,
                            sqlRetBuffer));

            return retStat;
        }

        // PDBs are opened only for a CDB and only when the caller asked for it; their command is
        // sent as a separate batch after a successful startup.
        if (upgCfg.isCdb() && isPdbsOpened) {
            sqlCommands.clear();
            sqlCommands.add(startPdbs);
            logger.info(AppContext.lang.entxt("BEGIN")
                    + AppContext.lang.entxt("DBOPEN_UPGRADE_PDBS",
                            dbName, startPdbs));
            sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null, true);

            logger.info(AppContext.lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
            retStat = checkForErrors.checkBuf(sqlRetBuffer);
            logger.info(AppContext.lang.entxt("END")
                    + AppContext.lang.entxt("DBOPEN_UPGRADE_PDBS",
                            dbName,
                            startPdbs));

            if (retStat != 0) {
                logger.error(AppContext.lang.entxt("DBOPEN_FAILED",
                        dbName,
                        sqlRetBuffer),
                        AppContext.lang.txt("DBOPEN_FAILED",
                                dbName,
                                sqlRetBuffer));

                return retStat;
            }
        }

        logger.info(AppContext.lang.entxt("STOP"));
        return retStat;
    }
    
    /**
     * Restarts the database into the state given by status: shutdown immediate first, then STARTUP
     * UPGRADE for OPEN_MIGRATE, STARTUP MOUNT for MOUNTED, or STARTUP MOUNT followed by an ALTER
     * DATABASE OPEN chosen by openMode for OPEN. Any other status value leaves only the shutdown
     * in the script. The script runs through quickSQL, and an SQLException is logged at info and
     * swallowed.
     */
    public void openDB (DBStatus status, DBOpenMode openMode, UpgradeConfig uc) {

        StringBuilder sb = new StringBuilder();
        sb.append("SHUTDOWN IMMEDIATE").append(Constants.NEW_LINE);
        if (status == DBStatus.OPEN_MIGRATE) {
            sb.append("STARTUP UPGRADE").append(Constants.NEW_LINE);
        } else if (status == DBStatus.MOUNTED) {
            sb.append("STARTUP MOUNT").append(Constants.NEW_LINE);
        } else if (status == DBStatus.OPEN) {
            sb.append("STARTUP MOUNT").append(Constants.NEW_LINE);
            // openMode is read only in the OPEN branch; MOUNTED adds just a blank line so the
            // database stays mounted, and other modes add nothing.
            switch (openMode) {
                case MOUNTED:
                    sb.append(" ").append(Constants.NEW_LINE);
                    break;
                case READ_WRITE:
                    sb.append("ALTER DATABASE OPEN READ WRITE;").append(Constants.NEW_LINE);
                    break;
                case READ_ONLY:
                    sb.append("ALTER DATABASE OPEN READ ONLY;").append(Constants.NEW_LINE);
                    break;
                default:
                    break;
            }
        }

        try {
            logger.info(AppContext.lang.entxt("DB_1", status.name()));
            // A CDB connects to CDB$ROOT, a non-CDB to the configured database name taken from uc
            // rather than from this instance's configuration.
            String conn = uc.isCdb() ? "CDB$ROOT" : uc.getDbName();
            executeSql.quickSQL(conn, sb.toString());
        } catch (SQLException e) {
            logger.info(e.getMessage());
        }
    }

    /**
     *
     * @param pFile
     * @return
     */
    public int dbOpenNormal(String pFile) {

        // Returns 0 on success, 1 when the pfile is missing, or the nonzero checkBuf value of the
        // failing step.
        int retStat = 0;
        List<String> sqlCommands = new ArrayList<>(); //NOPMD
        // Example: pFile /u01/init.ora gives startup pfile='/u01/init.ora'; with no mode keyword,
        // so the database opens normally.
        String startUpCmd = "startup pfile='" + pFile + "';";
        String startPdbs = "alter pluggable database all open;";
        String sqlRetBuffer = null;
        File file = null;

        logger.info(AppContext.lang.entxt("START"));
        file = new File(pFile);
        if (!file.exists()) {
            retStat = checkForErrors.checkBuf("ORA-01078:" + pFile);
            logger.error(
                    AppContext.lang.entxt("PFILE", pFile),
                    AppContext.lang.txt("PFILE", pFile));
            return 1;
        }

        // Startup is issued only when getDbStatus reports CLOSED, which it also reports when the
        // status cannot be read or the container check fails; an instance already started skips
        // straight to the PDB step.
        if (getDbStatus() == DBStatus.CLOSED) {
            sqlCommands.add(startUpCmd);

            logger.info(AppContext.lang.entxt("BEGIN")
                    + AppContext.lang.entxt("DBOPEN_NORMAL", startUpCmd));

            sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null, true);
            logger.info(AppContext.lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);

            retStat = checkForErrors.checkBuf(sqlRetBuffer);

            logger.info(AppContext.lang.entxt("END")
                    + AppContext.lang.entxt("DBOPEN_NORMAL", startUpCmd));

            if (retStat != 0) {
                logger.error(AppContext.lang.entxt("DBOPEN_FAILED",
                        dbName,
                        sqlRetBuffer),
                        AppContext.lang.txt("DBOPEN_FAILED",
                                dbName,
                                sqlRetBuffer));

                return retStat;
            }
        }

        // For a CDB all PDBs are opened even when the startup was skipped because the database was
        // already up.
        if (upgCfg.isCdb()) {
            sqlCommands.clear();
            sqlCommands.add(startPdbs);
            logger.info(AppContext.lang.entxt("BEGIN")
                    + AppContext.lang.entxt("DBOPEN_NORMAL_PDBS", startPdbs));
            sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null, true);

            logger.info(AppContext.lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
            retStat = checkForErrors.checkBuf(sqlRetBuffer);
            logger.info(AppContext.lang.entxt("END")
                    + AppContext.lang.entxt("DBOPEN_NORMAL_PDBS", startPdbs));

            if (retStat != 0) {
                logger.error(AppContext.lang.entxt("DBOPEN_FAILED",
                        dbName,
                        sqlRetBuffer),
                        AppContext.lang.txt("DBOPEN_FAILED",
                                dbName,
                                sqlRetBuffer));

                return retStat;
            }
        }

        logger.info(AppContext.lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Open database in mount mode.
     *
     * Commands executed as follows:
     *
     * <ul>
     * <li>startup mount pfile = 'initsid.ora'</li>
     * </ul>
     *
     * @param pFile name of pfile as String
     * @return return value of execution
     */
    public int dbStartupMount(String pFile) {

        // Starts the instance to mount state from the given pfile; the existence check comes first
        // and returns 1 without running any command if the file is absent.
        logger.info(AppContext.lang.entxt("START"));
        File file = new File(pFile);
        if (!file.exists()) {
            checkForErrors.checkBuf("ORA-01078:" + pFile);
            logger.error(
                    AppContext.lang.entxt("PFILE", pFile),
                    AppContext.lang.txt("PFILE", pFile));
            return 1;
        }

        String startUpCmd = "startup mount pfile='" + pFile + "';";
        List<String> sqlCommands = new ArrayList<>();
        sqlCommands.add(startUpCmd);

        logger.info(AppContext.lang.entxt("STARTING_DB_MOUNT", startUpCmd));

        // Runs the startup mount in its own batch without a container and logs the output before
        // checking it.
        String sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null, true);
        logger.info(AppContext.lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);

        int retStat = checkForErrors.checkBuf(sqlRetBuffer);

        logger.info(AppContext.lang.entxt("FINISHED_DB_MOUNT", startUpCmd));

        // A checkBuf result of 1 is logged with the buffer and returned; the method otherwise
        // returns 0.
        if (retStat == 1) {
            logger.error(AppContext.lang.entxt("DBOPEN_FAILED", dbName, sqlRetBuffer),
                    AppContext.lang.txt("DBOPEN_FAILED", dbName, sqlRetBuffer));
            return retStat;
        }

        logger.info(AppContext.lang.entxt("STOP"));
        return 0;
    }

    /**
     * Check, if situation is like the described from the query
     *
     * @param containerName
     * @param query
     * @return
     */
    private boolean isPresent(String containerName, String query)
            throws SQLException {

        // Runs a count query through quickSQL in the given container and takes the first returned
        // row; only the exact text 1 yields true, so 0 or 2 both give false. An empty result list
        // makes get(0) throw IndexOutOfBoundsException, which is not caught here.
        String value = null;
        boolean retStat = false;

        logger.info(AppContext.lang.entxt("START"));
        logger.info(AppContext.lang.entxt("BEGIN") + query);

        value = executeSql.quickSQL(containerName, query).get(0);
        if (value.equals("1")) {
            retStat = true;
        }
        logger.info(AppContext.lang.entxt("END") + query + " [" + value + "]");
        logger.info(AppContext.lang.entxt("STOP"));

        return retStat;
    }

    /**
     * Check, if the name passed in parameter containerName corresponds to an
     * existing application root
     *
     * @param containerName
     * @return
     */
    public boolean isPdbAppRoot(String containerName)
            throws SQLException {

        // The name is uppercased before being put into the query, so the match against
        // v$containers is effectively case-insensitive for ordinary names; the filter keeps
        // application roots that are not application root clones.
        String query
                = "select count(*) from v$containers where name = '"
                + containerName.toUpperCase()
                + "' AND APPLICATION_ROOT = 'YES' AND APPLICATION_ROOT_CLONE = 'NO';";

        boolean retStat = false;

        logger.info(AppContext.lang.entxt("START"));

        // The lookup always runs from CDB$ROOT, where v$containers lists every container; an
        // SQLException from it reaches the caller.
        retStat = isPresent("CDB$ROOT", query);
        logger.info(AppContext.lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Unlike isPdbAppRoot, an SQLException here is turned into false, so a failed query and a
     * container that is not an application root clone look the same to the caller.
     */
    public boolean isPdbAppRootClone(String containerName) {
        String query
                = "select count(*) from v$containers where name = '"
                + containerName.toUpperCase()
                + "' AND APPLICATION_ROOT_CLONE = 'YES';";
        boolean retStat = false;

        logger.info(AppContext.lang.entxt("START"));
        try {
            retStat = isPresent("CDB$ROOT", query);
        } catch (SQLException e) {
            retStat = false;
        } finally {
            logger.info(AppContext.lang.entxt("STOP"));
        }
        return retStat;
    }

    /**
     * Is Level1.
     *
     * Check, if the name passed in parameter containerName corresponds to an
     * existing first level pdb (not an application pdb, not a seed, not a clone..)
     *
     * @param containerName
     * @return
     */
    public boolean isLevel1(String containerName)
            throws SQLException {

        // Counts containers that are neither application PDBs, application seeds nor application
        // root clones, so an ordinary PDB or an application root both qualify.
        String query
                = "select count(*) from v$containers where name = '"
                + containerName.toUpperCase()
                + "' AND APPLICATION_PDB  = 'NO' AND APPLICATION_SEED = 'NO'"
                + " AND APPLICATION_ROOT_CLONE  = 'NO';";
        boolean retStat = false;

        logger.info(AppContext.lang.entxt("START"));

        // The root is excluded by name before any query, so CDB$ROOT in any letter case returns
        // false without a database round trip.
        if (!containerName.toUpperCase().equals("CDB$ROOT")) {
            retStat = isPresent("CDB$ROOT", query);
        }
        logger.info(AppContext.lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Is Level2 or 3.
     *
     * Check, if the pdbName corresponds to an application root and return
     * the list of PDB clones (next level) that are part of that application
     * root
     *
     * @param containerName
     * @return
     */
    public String getAppRootClonePdbs(String containerName)
            throws SQLException {
        // Lists, comma separated and ordered by application root container id, the application
        // clone PDBs whose application root is the named container and that also appear in v$pdbs.
        String query
                = "select listagg(app_pdbs.pdb_name,',') within group (order by app_pdbs.application_root_con_id) "
                + "from sys.dba_pdbs app_pdbs, sys.dba_pdbs app_root, sys.v$pdbs pdbs where "
                + "app_root.pdb_name = '" + containerName.toUpperCase() + "' and "
                + "app_pdbs.application_root_con_id = app_root.pdb_id and "
                + "app_pdbs.application_clone = 'YES' and "
                + "app_pdbs.pdb_id = pdbs.con_id;";

        String sqlRetBuffer = null;
        List<String> sqlCommands = null; //NOPMD
        int status = 0;
        boolean isPdbAppRoot = false;

        logger.info(AppContext.lang.entxt("START"));

        // The application-root test runs first and can throw SQLException; for any other container
        // the method returns null without running the listagg query.
        isPdbAppRoot = isPdbAppRoot(containerName);

        /* The query is run only if the APPLICATION_ROOT = YES */
        if (isPdbAppRoot) {
            sqlRetBuffer = " ";

            sqlCommands = new ArrayList<String>();
            sqlCommands.add(query);
            logger.info(AppContext.lang.entxt("BEGIN") + query);
            sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, "CDB$ROOT", null, true);

            // A nonzero checkBuf result turns the return value into null; otherwise newlines are
            // stripped, so a result printed over lines becomes one string such as APP1,APP2.
            status = checkForErrors.checkBuf(containerName, sqlRetBuffer);
            logger.info(AppContext.lang.entxt("END") + query + " [" + sqlRetBuffer + "]");
            if (status != 0) {
                sqlRetBuffer = null;
            } else {
                sqlRetBuffer = sqlRetBuffer.replaceAll(Constants.NEW_LINE, "");
            }
        }

        logger.info(AppContext.lang.entxt("STOP"));
        return sqlRetBuffer;
    }

    /**
     * Is Level4.
     *
     * Check, if the pdbName corresponds to an application pdb (not an
     * application root, not a clone).
     *
     * @param containerName
     * @return
     */
    public boolean isLevel4(String containerName) //NOPMD
            throws SQLException {
        // Matches application PDBs that are neither application roots nor application root clones;
        // the query runs from CDB$ROOT through isPresent.
        String query
                = "select count(*) from v$containers where name = '"
                + containerName.toUpperCase()
                + "' AND APPLICATION_PDB = 'YES' AND APPLICATION_ROOT = 'NO' "
                + "AND APPLICATION_ROOT_CLONE = 'NO';";
        boolean retStat = false;

        logger.info(AppContext.lang.entxt("START"));

        retStat = isPresent("CDB$ROOT", query);

        logger.info(AppContext.lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Method that issues the shutdown abort command
     *
     * @param jobId
     * @param moduleName
     * @param containerName
     * @param dbName
     * @return
     */
    public int dbAbortUpgrade(int jobId, String moduleName, String containerName, String dbName) {
        // The dbName parameter shadows the field of the same name, so messages here use the
        // caller's value.
        int retStat = 0;
        List<String> sqlCommands = null; //NOPMD
        String shutdownCmd = "shutdown abort;";
        String shutdownCmdPdb = "shutdown immediate;";
        String sqlRetBuffer = "";
        String msgeng = "";
        String msgloc = "";
        String sJobId = String.valueOf(jobId);
        // Example: dbName db1 and containerName PDB1 give the display name db1-pdb1; a null
        // container gives just db1.
        String dbNamDsp = (null != containerName)
                ? dbName + "-" + containerName.toLowerCase()
                : dbName;

        try {
            logger.info(AppContext.lang.entxt("START"));
            msgeng = AppContext.lang.entxt("START_ABORT_JOB", sJobId, moduleName, dbNamDsp);
            msgloc = AppContext.lang.txt("START_ABORT_JOB", sJobId, moduleName, dbNamDsp);
            logger.info(msgeng, msgloc);

            sqlCommands = new ArrayList<>();

            // A named container other than the root gets shutdown immediate in that container; a
            // null container or CDB$ROOT gets shutdown abort for the whole instance.
            if (null != containerName && !containerName.toUpperCase().equals("CDB$ROOT")) {
                sqlCommands.add(shutdownCmdPdb);
            } else {
                sqlCommands.add(shutdownCmd);
            }

            sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, containerName, null, true);

            logger.info(AppContext.lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);

            // retStat is the only result the caller sees; it stays 0 if an exception is thrown
            // before this line.
            retStat = checkForErrors.checkBuf(containerName, sqlRetBuffer);

            msgeng = AppContext.lang.entxt("END_ABORT_JOB", sJobId, moduleName, dbNamDsp);
            msgloc = AppContext.lang.txt("END_ABORT_JOB", sJobId, moduleName, dbNamDsp);
            logger.info(msgeng, msgloc);

            if (retStat != 0) {
                msgeng = AppContext.lang.entxt("FAILED_TO_ABORT_JOB", sJobId, moduleName, dbNamDsp);
                msgloc = AppContext.lang.txt("FAILED_TO_ABORT_JOB", sJobId, moduleName, dbNamDsp);
                logger.error(msgeng, msgloc);
            } else {
                msgeng = AppContext.lang.entxt("SUCCESS_ABORTING_JOB", sJobId, moduleName, dbNamDsp);
                msgloc = AppContext.lang.txt("SUCCESS_ABORTING_JOB", sJobId, moduleName, dbNamDsp);
                logger.error(msgeng, msgloc);
            }
        } catch (Exception e) {
            System.out.println("database abort error " + e);
        }

        logger.info(AppContext.lang.entxt("STOP"));
        return retStat;

    }

    /**
     * The getDbStatus method issues and retrieves the status value of the
     * V$INSTANCE view for the given container.
     *
     * <p>
     * The container has to be one of the configured PDBs, the root container
     * or the database itself, otherwise an exception is thrown. The returned
     * value is mapped to the corresponding <code>DBStatus</code>; if no value
     * could be retrieved, CLOSED is returned.
     *
     * <p>
     * The method is not supposed to be invoked when the database is in a
     * state of transition. In this case a wrong status could be returned.
     *
     * @param conName The name container to verify the status on.
     * @return dbstatus
     */
    public DBStatus getDbStatus(String conName) throws AutoUpgException {

        // Throws AutoUpgException for a name that is not a configured PDB, CDB$ROOT or the
        // configured database name; the comparisons are exact, so letter case must match the
        // configuration.
        logger.info(AppContext.lang.entxt("START"));
        DBStatus dbStatus = DBStatus.CLOSED;
        if (!upgCfg.getPdbNamesList().contains(conName)
                && !conName.equals("CDB$ROOT")
                && !conName.equals(upgCfg.getDbName())) {
            logger.error(AppContext.lang.entxt("INVALID_CONTAINER", conName),
                    AppContext.lang.txt("INVALID_CONTAINER", conName));

            logger.info(AppContext.lang.entxt("STOP"));

            throw new AutoUpgException(AppContext.lang.entxt("INVALID_CONTAINER", conName));
        }
        String query = "SELECT STATUS FROM V$INSTANCE;";

        // A null result from the status query leaves dbStatus at CLOSED; any non-null text is
        // mapped through DBStatus.getStatus.
        String queryStatus = executeSql.simpleQueryNoError(conName, query, false);

        logger.info(AppContext.lang.entxt("CONTAINER_NAME")
                + "[" + conName + "][" + queryStatus + "]");

        if (null != queryStatus) {
            dbStatus = DBStatus.getStatus(queryStatus);
        }
        logger.info(AppContext.lang.entxt("STOP"));
        return dbStatus;
    }

    /**
     * Queries CDB$ROOT for a CDB and the configured database name otherwise; an AutoUpgException
     * is mapped to CLOSED, so callers cannot tell an invalid name from a closed database.
     */
    public DBStatus getDbStatus() {
        try {
            if (upgCfg.isCdb()) {
                return getDbStatus("CDB$ROOT");
            } else {
                return getDbStatus(upgCfg.getDbName());
            }
        } catch (AutoUpgException e) {
            return DBStatus.CLOSED;
        }

    }

    /**
     * The getDbOpenMode method issues and retrieves the open mode value of
     * the V$DATABASE dynamic performance view for the given container.
     *
     * <p>
     * Once the value is returned by the query, it is mapped to the open modes
     * defined in the enumeration type <code>DBOpenMode</code>; if no value
     * could be retrieved, CLOSED is returned.
     *
     * <p>
     * The container has to be one of the configured PDBs, the root container
     * or the database itself, otherwise an exception is thrown.
     *
     * <p>
     * The getDbOpenMode method is *not* supposed to be invoked when the
     * database is in a state of transition. In this case a
     * wrong status could be returned.
     *
     * @param conName the name container name to verify the open mode on the given database
     * @return open mode of the CDB or container if exists.
     */
    public DBOpenMode getDbOpenMode(String conName) throws AutoUpgException {

        // Applies the same container-name check as getDbStatus and throws AutoUpgException for an
        // unknown name before running any query.
        logger.info(AppContext.lang.entxt("START"));
        DBOpenMode openMode = DBOpenMode.CLOSED;
        if (!upgCfg.getPdbNamesList().contains(conName)
                && !conName.equals("CDB$ROOT")
                && !conName.equals(upgCfg.getDbName())) {
            logger.error(AppContext.lang.entxt("INVALID_CONTAINER", conName),
                    AppContext.lang.txt("INVALID_CONTAINER", conName));

            logger.info(AppContext.lang.entxt("STOP"));

            throw new AutoUpgException(AppContext.lang.entxt("INVALID_CONTAINER", conName));
        }
        String query = "SELECT OPEN_MODE FROM V$DATABASE;";
        // The V$DATABASE open mode is read in the given container; null leaves the result at
        // CLOSED, and any other text is mapped by DBOpenMode.getOpenMode.
        String queryOpenMode = executeSql.simpleQueryNoError(conName, query);
        logger.info(AppContext.lang.entxt("CONTAINER_NAME")
                + "[" + conName + "][" + queryOpenMode + "]");

        if (null != queryOpenMode) {
            openMode = DBOpenMode.getOpenMode(queryOpenMode);
        }
        logger.info(AppContext.lang.entxt("STOP"));
        return openMode;
    }

    /**
     * Chooses CDB$ROOT or the configured database name and maps an AutoUpgException to CLOSED,
     * mirroring getDbStatus().
     */
    public DBOpenMode getDbOpenMode() {

        try {
            if (upgCfg.isCdb()) {
                return getDbOpenMode("CDB$ROOT");
            } else {
                return getDbOpenMode(upgCfg.getDbName());
            }
        } catch (AutoUpgException e) {
            return DBOpenMode.CLOSED;
        }
    }

    /**
     * For a CDB, reopens PDB$SEED read write when it is not already in that mode and does nothing
     * if it is; a non-CDB gets an error log and an AutoUpgException. Callers such as
     * createInvalidObjectTable call setPdbSeedReadOnly afterwards to restore it.
     */
    public void setPdbSeedReadWrite() throws AutoUpgException {

        if (upgCfg.isCdb()) {
            String command = "alter session set container=PDB$SEED;\n";
            String closeSeed = "";
            if (Utilities.cmpVersions(upgCfg.getSourceVersion(), "12.1.0.1") == 0) {
                closeSeed = "alter pluggable database PDB$SEED close immediate instances=all;\n";
            } else {
                closeSeed = "alter pluggable database close immediate force instances=all;\n";
            }

            if (getDbOpenMode("PDB$SEED") != DBOpenMode.READ_WRITE) {
                logger.info(AppContext.lang.entxt("SETTING_PDBSEED_READWRITE"));
                // The script switches the session to the seed, sets _oracle_script, closes the
                // seed and opens it read write, all in one quickSQL call against PDB$SEED.
                command += "alter session set \"_oracle_script\"=true;\n";
                command += closeSeed;
                command += "alter pluggable database open read write;\n";
                try {
                    executeSql.quickSQL("PDB$SEED", command, 60000L);
                } catch (SQLException e) {
                    logger.error(AppContext.lang.entxt("SQLEXCEPTION"), e);
                    // An SQLException becomes an AutoUpgException whose message is ERROR1604, a
                    // hash sign and the database message.
                    throw new AutoUpgException(Constants.ERROR1604 + "#" + e.getMessage());
                }
                logger.info(AppContext.lang.entxt("FINISHED_PDBSEED_READWRITE"));
            }
        } else {
            logger.error(AppContext.lang.entxt("ERROR_PDBSEED_READWRITE"),
                    AppContext.lang.txt("ERROR_PDBSEED_READWRITE"));
            throw new AutoUpgException(AppContext.lang.entxt("NOT_CDB"));

        }
    }

    /**
     * Reverse of setPdbSeedReadWrite: for a CDB, reopens PDB$SEED read only unless it already is,
     * and for a non-CDB throws NOT_CDB.
     */
    public void setPdbSeedReadOnly() throws AutoUpgException {

        if (upgCfg.isCdb()) {
            String command = "alter session set container=PDB$SEED;\n";
            String closeSeed = null;

            if (Utilities.cmpVersions(upgCfg.getSourceVersion(), "12.1.0.1") == 0) {
                closeSeed = "alter pluggable database PDB$SEED close immediate instances=all;\n";
            } else {
                closeSeed = "alter pluggable database close immediate force instances=all;\n";
            }

            try {
                // The open-mode lookup sits inside the try, but only SQLException is converted
                // here; an AutoUpgException from getDbOpenMode reaches the caller as it is.
                if (getDbOpenMode("PDB$SEED") != DBOpenMode.READ_ONLY) {
                    logger.info(AppContext.lang.entxt("SETTING_PDBSEED_READONLY"));
                    command += "alter session set \"_oracle_script\"=true;\n";
                    command += closeSeed;
                    command += "alter pluggable database PDB$SEED open read only;\n";
                    // This script runs with a null container and names PDB$SEED in its final open
                    // statement, while the session switch at its start targets the seed.
                    executeSql.quickSQL(null, command);
                    logger.info(AppContext.lang.entxt("FINISHED_PDBSEED_READONLY"));
                }
            } catch (SQLException e) {
                throw new AutoUpgException(e.getMessage());
            }
        } else {
            logger.error(AppContext.lang.entxt("ERROR_PDBSEED_READONLY"),
                    AppContext.lang.txt("ERROR_PDBSEED_READONLY"));
            throw new AutoUpgException(AppContext.lang.entxt("NOT_CDB"));

        }
    }

    /**
     * Only MOUNTED yields false; every other open mode, including the CLOSED returned when no
     * value could be read, yields true. An unknown container name throws.
     */
    public boolean isDbOpened(String containerName) throws AutoUpgException {
        return getDbOpenMode(containerName) != DBOpenMode.MOUNTED;
    }

    public void shutDownDatabase() throws AutoUpgException {

        String query = "shutdown immediate;";
        String shutDb;
        try {
            // Only the first line returned by quickSQL is logged; an SQLException is rethrown as
            // AutoUpgException with the database message.
            shutDb = executeSql.quickSQL(null, query).get(0);
            logger.info(AppContext.lang.entxt("SQLPLUS_BUF") + shutDb);
        } catch (SQLException e) {
            throw new AutoUpgException(e.getMessage());
        }
    }

    public boolean isLocalUndoEnabled() {
        String query
                = "select property_value from database_properties "
                + "where PROPERTY_NAME='LOCAL_UNDO_ENABLED';";

        // A fresh source-home executor is used regardless of which home this instance was created
        // for, so the property is always read from the source side.
        ExecuteSql execSql = ExecuteSql.execFromSource(logger, upgCfg);
        String localUndoEnabled = "";

        if (Utilities.cmpVersions(upgCfg.getSourceVersion(), "12.2.0.1") < 0) {
            return false;
        }

        try {
            localUndoEnabled = execSql.quickSQL("CDB$ROOT", query).get(0);
        } catch (SQLException e) {
            // treated as local undo not enabled
        }

        return localUndoEnabled.equals("TRUE");
    }

    /**
     * Reads db_unique_name from CDB$ROOT for a CDB or from the lowercased dbName otherwise; a
     * query failure or an empty result leaves null.
     */
    public String getDbUniqueName() {
        String db_unique_name = null;
        String query
                = "select value from v$parameter where name='db_unique_name';";
        try {
            if (upgCfg.isCdb()) {
                db_unique_name = executeSql.quickSQL("CDB$ROOT", query).get(0);
            } else {
                db_unique_name = executeSql.quickSQL(dbName, query).get(0);
            }
        } catch (IndexOutOfBoundsException | SQLException e) { //NOPMD
            //do nothing
        }
        return db_unique_name;
    }

    public void createInvalidObjectTable(String ContainerName, Stage stage) throws AutoUpgException {
        // Runs only in the PREFIXUPS stage and when the deploy mode is DEPLOY; every other
        // combination returns at once without touching the database.
        if (stage != Stage.PREFIXUPS || !AutoUpgMain.settings.getDepMode().equals(DeployMode.DEPLOY)) {
            return;
        }
        // For a CDB messages name the container, for a non-CDB the configured database name.
        String rptName = upgCfg.isCdb() ? ContainerName : upgCfg.getDbName();
        logger.info(AppContext.lang.entxt("INVOBJ_CREATE_START",
                rptName));

        // The seed is opened read write only when needed and set back to read only afterwards
        boolean pdb_seed_set_rw = false;
        try {
            // The seed is normally read only, so it is switched to read write only when it is the
            // target and not already in that mode, and the flag records that the switch must be
            // undone.
            if (upgCfg.isCdb() && ContainerName.equals("PDB$SEED")
                    && getDbOpenMode("PDB$SEED") != DBOpenMode.READ_WRITE) {
                setPdbSeedReadWrite();
                pdb_seed_set_rw = true;
            }
            // Drops the table if present; error -942 is bound to no_table_found and ignored, so a
            // first run with no table proceeds to the create.
            String drop_invobj_table_sql
                    = String.join(System.lineSeparator(),
                            "declare",
                            "  no_table_found exception;",
                            "  pragma exception_init(no_table_found, -942);",
                            "begin",
                            "  execute immediate 'drop table " + INVOBJ_TAB + "';",
                            "exception when no_table_found then null;",
                            "end;",
                            "/"
                    );

            executeSql.quickSQL(ContainerName, drop_invobj_table_sql);

            // Snapshots objects with status INVALID, joining owner and name, so an object EMP_V
            // owned by HR is stored as HR.EMP_V.
            String create_invobj_table_sql
                    = "create table " + INVOBJ_TAB
                    + " as (select owner || '.' || object_name object_name, object_type from dba_objects where status = 'INVALID');\n";
            executeSql.quickSQL(ContainerName, create_invobj_table_sql);
        } catch (SQLException e) {
            // A failure of either statement is logged as a warning and rethrown as
            // AutoUpgException carrying the database message.
            String msgloc = e.getMessage();

            logger.warn(
                    AppContext.lang.entxt(
                            "INVOBJ_CREATE_ERROR",
                            rptName,
                            msgloc),
                    AppContext.lang.txt(
                            "INVOBJ_CREATE_ERROR",
                            rptName,
                            msgloc));
            throw new AutoUpgException(msgloc);
        } finally {
            // Runs on success and on failure alike, so the seed goes back to read only only if
            // this call opened it read write.
            if (pdb_seed_set_rw) {
                setPdbSeedReadOnly();
            }
            logger.info(AppContext.lang.entxt(
                    "INVOBJ_CREATE_END",
                    rptName));
        }
    }

    public void restartDB() throws AutoUpgException {
        // An empty pfile makes the overload issue a plain startup.
        restartDB("");
    }

    public void restartDB(String pfile) throws AutoUpgException {

        List<String> sqlCommands = new ArrayList<String>();
        sqlCommands.add("shutdown immediate");
        // Null or empty pfile means a plain startup; otherwise the [] placeholder is replaced, so
        // /u01/init.ora gives startup pfile = '/u01/init.ora'.
        if (null == pfile || pfile.equals("")) {
            sqlCommands.add("startup");
        } else {
            sqlCommands.add("startup pfile = '[]'".replace("[]", pfile));
        }

        // Shutdown and startup go in one batch, and their output is not checked until the PDB step
        // has also run.
        String sqlRetBuffer
                = executeSql.doSqlCmds(sqlCommands, null, null, true, false);

        if (upgCfg.isCdb()) {
            sqlCommands.clear();
            // For a CDB each configured PDB that isDbOpened reports as not opened, meaning
            // MOUNTED, gets an open statement; all of them run in one batch after the restart.
            for (String conName : upgCfg.getPdbNamesList()) {
                if (!isDbOpened(conName)) {
                    sqlCommands.add("alter pluggable database [] open;"
                            .replace("[]", conName));
                }
            }
            // The PDB output is appended to the restart output so a single checkBuf call covers
            // both batches.
            sqlRetBuffer += executeSql.doSqlCmds(sqlCommands, null, null, true, false);
        }

        logger.info(AppContext.lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
        int retStat = checkForErrors.checkBuf(sqlRetBuffer);
        // Any error in the combined buffer is logged and raised as AutoUpgException with
        // ERROR1604.
        if (retStat != 0) {
            logger.error(
                    AppContext.lang.entxt("DISPATCHER_FAILED_CAUSE", sqlRetBuffer),
                    sqlRetBuffer);
            throw new AutoUpgException(Constants.ERROR1604);
        }
    }
    
    /**
     * dbOpenReadOnly method - open a database in read only mode
     *
     * <p>
     * Commands executed as follows:
     *
     * <ul>
     * <li>startup mount</li>
     * <li>alter database open read only</li>
     * </ul>
     * 
     *
     * @exception AutoUpgException  Thrown if the database startup command fails.
     */
    public void dbOpenReadOnly() throws AutoUpgException {
        // No shutdown is issued first, so the instance is expected to be down when this is called.
        int retStat = 0;
        List<String> sqlCommands = null; //NOPMD
        // Both statements go in one list element separated by a newline, so they are sent as one
        // command string in one batch.
        String startUpCmd = 
            "startup mount\n" + 
            "alter database open read only;\n" ;
        
        String sqlRetBuffer = null;

        logger.info(AppContext.lang.entxt("START"));
        
        sqlCommands = new ArrayList<String>();
        sqlCommands.add(startUpCmd);

        logger.info(AppContext.lang.entxt("BEGIN")
                + AppContext.lang.entxt("DBOPEN_READ_ONLY", startUpCmd));

        sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null, true);
         

        logger.info(
                AppContext.lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
        retStat = checkForErrors.checkBuf(sqlRetBuffer);

        logger.info(AppContext.lang.entxt("END")
                + AppContext.lang.entxt("DBOPEN_READ_ONLY", startUpCmd));

        // A failed check is logged and raised as AutoUpgException whose message is ERROR2002, a
        // hash sign and the full output buffer.
        if (retStat != 0) {
            logger.error(
                    AppContext.lang.entxt(
                            "DBOPEN_FAILED_READ_ONLY",
                            dbName,
                            sqlRetBuffer),
                    AppContext.lang.txt(
                            "DBOPEN_FAILED_READ_ONLY",
                            dbName,
                            sqlRetBuffer));
            // print out message and stop
            throw new AutoUpgException(Constants.ERROR2002 + "#" + sqlRetBuffer);
        }
        
        logger.info(AppContext.lang.entxt("STOP"));
    }  // dbOpenReadOnly

    /**
     * Returns the configured SID, so logging or concatenating an instance shows the SID rather
     * than the database name.
     */
    @Override
    public String toString() {
        return upgCfg.getSID();    
    };

}
