/*
 * Carries out the database and SQL*Plus work behind each conversion task against two targets:
 * executeSql reaches the non-CDB from the target home, and executeSqlCDB reaches the target CDB.
 * describeDBtoXML writes a descriptor to tempPath/<dbname lower-cased>.xml, which
 * checkPlugInCompat and createPDB later read through getDescriptFileString, so describe must run
 * first. changeCompatDB restarts the database from the after-upgrade pfile and builds an spfile
 * from it. Statements that change the CDB go through execCommands. It drives a "sqlplus / as
 * sysdba" process in CDB$ROOT and turns any collected output lines into an AutoUpgException that
 * carries the first plug-in violation.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.dbupgrade.DbCreateSpFile;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBBuilder;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.sql.ExecuteSql;

public class NonCDBToPDBDBHelper {

    private final UpgLogger upgLogger;
    private final UpgradeConfig uc;
    private DbCreateSpFile dbCreateSpFile;
    private final ExecuteSql executeSql;
    private final ExecuteSql executeSqlCDB;
    /**
     * Stage name passed to every Database.useTarget call so that starts and shutdowns are recorded
     * under NONCDBTOPDB.
     */
    private final String stage = Stage.NONCDBTOPDB.name();
    private final String afterUpgPFile;
    private final String tempPath;

    public NonCDBToPDBDBHelper(final NonCDBToPDBBuilder nonCDBToPDBBuilder) {
        this.upgLogger = nonCDBToPDBBuilder.getLogger();
        this.uc = nonCDBToPDBBuilder.getUc();
        tempPath = uc.path(Directories.TEMP_DIR.name());
        executeSql = ExecuteSql.execFromTarget(upgLogger, uc);
        // Example: with SID "orcl" this is <tempPath><FILE_SEP><AFTER_UPGRADE prefix>orcl.ora, the
        // pfile that changeCompatDB opens the database with.
        afterUpgPFile = tempPath + Constants.FILE_SEP
                + PFileScope.AFTER_UPGRADE.getFileNamePrefix()
                + nonCDBToPDBBuilder.getUc().getSID() + ".ora";
        CheckForErrors checkForErrors = new CheckForErrors(uc.getTargetHome(), uc.getSID(),
                upgLogger, uc.getDbName(), nonCDBToPDBBuilder.getManageStatus(),
                nonCDBToPDBBuilder.getStage().name());
        // A bounded queue of 2048 entries handed to DbCreateSpFile. ArrayBlockingQueue makes
        // producers block when it is full.
        BlockingQueue<String> queue = new ArrayBlockingQueue<>(2048);
        dbCreateSpFile = new DbCreateSpFile(uc,
                upgLogger, executeSql, checkForErrors, queue);
        // Built from only the target home and target CDB name, without the job config. It is used
        // for the plug-in check, the violation query and the sqlplus environment.
        executeSqlCDB = ExecuteSql.execNoConfig(uc.getTargetHome(), uc.getTargetCdb(), upgLogger);


    }

    //Change Compatible
    public void changeCompatDB() throws AutoUpgException {
        upgLogger.info(AppContext.lang.txt("SHUTTING_DOWN_DB", uc.getDbName()));
        // Shutdown errors are swallowed, so a database that is already down still goes on to the
        // pfile start and spfile creation.
        shutDb();

        upgLogger.info(AppContext.lang.txt("STARTING_DATABASE_WITH_PFILE"));
        startDBWithPfile();

        upgLogger.info(AppContext.lang.txt("CREATE_SP"));
        createSpfileFromPfile();
    }

    //perform describe
    public void describeDBtoXML() throws AutoUpgException {

        // The database is restarted read-only for dbms_pdb.describe and then shut again, so it is
        // left closed for the plug-in check and PDB creation that follow.
        shutDb();

        upgLogger.info(AppContext.lang.txt("STARTING_DATABASE_RO"));
        startDBReadOnly();

        upgLogger.info(AppContext.lang.txt("PERFORMING_DESCRIBE", uc.getDbName(), getDescriptorFileCreationString()));
        execDescription();

        upgLogger.info(AppContext.lang.txt("SHUTTING_DOWN_DB", uc.getDbName()));
        shutDb();
        upgLogger.info(AppContext.lang.txt("DATABASE_IS_CLOSED"));

    }

    //Execute checking plug in
    public void checkPlugInCompat() throws AutoUpgException {

        upgLogger.info(AppContext.lang.txt("CHECK_PLUG_IN", getDescriptFileString()));
        execCheckPlugIn();
        upgLogger.info(AppContext.lang.txt("CHECK_PLUG_IN_OK"));
    }

    //Create PDB
    public void createPDB() throws AutoUpgException {

        upgLogger.info(AppContext.lang.txt("CREATE_PLUGGABLE_PDB", uc.getDbName(), uc.getTargetCdb()));
        executeCreatePluggableDatabase();
        upgLogger.info(AppContext.lang.txt("CREATE_PLUGGABLE_PDB_SUCCESSFUL", uc.getDbName(), uc.getTargetCdb()));
    }

    //Run the non-CDB to PDB conversion script
    public void execNonCDBToPDBScript() throws AutoUpgException {

        upgLogger.info(AppContext.lang.txt("FINAL_PLUG_IN_PDB", uc.getDbName()));
        execNonCDBScript();
        upgLogger.info(AppContext.lang.txt("FINAL_PLUG_IN_PDB_FINISHED", uc.getDbName()));

    }

    /**
     * Catches every Exception, not only AutoUpgException, so this method never throws.
     */
    private void shutDb() {
        try {
            Database.useTarget(upgLogger, uc, stage).shutDownDatabase();
        } catch (Exception e) {
            //shutdown failures are ignored
        }
    }

    private void startDBWithPfile() {
        Database.useTarget(upgLogger, uc, stage).dbOpenNormal(afterUpgPFile);
    }

    private void createSpfileFromPfile() throws AutoUpgException {
        dbCreateSpFile.fromPfile();
    }

    private void startDBReadOnly() throws AutoUpgException {
        Database.useTarget(upgLogger, uc, stage).dbOpenReadOnly();
    }

    private void execDescription() throws AutoUpgException {
        try {
            executeSql.quickSQL(uc.getDbName(), getDescriptorFileCreationString());
        } catch (SQLException e) {
            upgLogger.error(AppContext.lang.txt("DATABASE_ERROR", e.getErrorCode()), e);
            throw new AutoUpgException(Constants.ERROR3001 + "#" + e.toString());
        }
    }

    private void execCheckPlugIn() throws AutoUpgException {
        try {
            final String chkPlugIn = executeSqlCDB.simpleQuery(
                    oracle.upgrade.autoupgrade.utils.schema.Constants.getChkPlgStmt(getDescriptFileString(), uc.getDbName()));
            // Only the exact string "NO" counts as failure. The rows from the plug-in violations
            // query are logged before the ERROR3003 exception is thrown.
            if (chkPlugIn.equals("NO")) {
                upgLogger.error(AppContext.lang.txt("CHECK_PLUG_IN_FAILURE", checkPDBPlugInViolations()));
                throw new AutoUpgException(Constants.ERROR3003 + "#"
                        + AppContext.lang.txt("CHECK_PLUG_IN_NOT_OK", uc.getTargetCdb(), uc.getDbName()));
            }
        } catch (SQLException e) {
            upgLogger.error(AppContext.lang.txt("DATABASE_ERROR", e.getErrorCode()), e);
            throw new AutoUpgException(Constants.ERROR3003 + "#" + e.toString());
        }
    }

    private void executeCreatePluggableDatabase() throws AutoUpgException {
        execCommands(oracle.upgrade.autoupgrade.utils.schema.Constants.getCreatePDBStmt(uc.getDbName(), getDescriptFileString()),
                Constants.ERROR3004, oracle.upgrade.autoupgrade.utils.schema.Constants.CREATE_PLUGGABLE_DB_SCRIPT);
    }

    private List<String> checkPDBPlugInViolations() throws SQLException {
        return executeSqlCDB.quickSQL(uc.getTargetCdb(),
                oracle.upgrade.autoupgrade.utils.schema.Constants.CHECK_PDB_PLUG_IN_VIOLATIONS);
    }

    private void execNonCDBScript() throws AutoUpgException {
        String finalPlug = oracle.upgrade.autoupgrade.utils.schema.Constants.getNCDBPDBSQL(
                uc.path(Directories.NONCDB_TO_PDB_DIR.name()), uc.getDbName(), uc.getTargetHome());
        execCommands(finalPlug, Constants.ERROR3005,
                oracle.upgrade.autoupgrade.utils.schema.Constants.NON_CDB_TO_PDB_SCRIPT);
    }

    private void execCommands(String statement, String error, String who) throws AutoUpgException {

        // Example: <targetHome>/bin/sqlplus with arguments "/", "as", "sysdba", a local
        // OS-authenticated connection.
        final List<String> sqlplusCmd = Arrays.asList(uc.getTargetHome() + File.separator + "bin" + File.separator + "sqlplus", "/", "as", "sysdba");
        try {
            upgLogger.info(AppContext.lang.txt("EXECUTING_STMT_FROM_NCDB", statement));
            ExecuteProcess execProcess = new ExecuteProcess(executeSqlCDB.getEnv(), upgLogger);

            // The process is started before the command file is written and before stdoutReader is
            // attached. The script then runs in CDB$ROOT with executeSqlCDB's environment.
            Process process = execProcess.startSqlPlusProcess(uc, "CDB$ROOT", sqlplusCmd);
            final String sqlCmdFile = NonCDBToPDBOSHelper.createWindowsCmdFile(statement, uc, upgLogger, who);
            final List<String> exec = NonCDBToPDBOSHelper.stdoutReader(process, uc, upgLogger);
            executeSqlCDB.executeSqlScript(process, "CDB$ROOT", sqlCmdFile,
                    uc, false, false);
            // Any line returned by stdoutReader is treated as a failure. The exception text is the
            // first plug-in violation row, the collected output lines when there is no such row,
            // or, if that query fails, the SQLException text. Example:
            // ERROR3004#<first violation> for CREATE PLUGGABLE DATABASE.
            if (exec.size() != 0) {
                upgLogger.error(AppContext.lang.txt("DATABASE_ERROR", exec));
                String pluginViolations;
                try {
                    final List<String> violations = checkPDBPlugInViolations();
                    pluginViolations = violations.isEmpty() ? exec.toString() : violations.get(0);
                } catch (SQLException sq) {
                    pluginViolations = sq.toString();
                    upgLogger.error(AppContext.lang.txt("DATABASE_ERROR", sq.getErrorCode()), sq);
                }
                throw new AutoUpgException(error + "#" + pluginViolations);
            }
        } catch (IOException e) {
            upgLogger.warn(AppContext.lang.entxt("IO_ERROR", e));
            upgLogger.warn(AppContext.lang.entxt("SR_ERR_CONTINUE"));
            throw new AutoUpgException(error + "#" + e.getMessage());
        } catch (InterruptedException ie) {
            // The interrupt flag is restored before the exception is wrapped, so callers can still
            // see that the thread was interrupted.
            Thread.currentThread().interrupt();
            upgLogger.error(AppContext.lang.entxt("SR_INTERRUPTION"));
            throw new AutoUpgException(error + "#" + ie.getMessage());
        }
    }

    private String getDescriptorFileCreationString() {
        // Example: with tempPath "/tmp/w", separator "/" and database "ORCL" this gives " exec
        // dbms_pdb.describe(pdb_descr_file => '/tmp/w/orcl.xml');". The path matches
        // getDescriptFileString exactly.
        return String.join("", " exec dbms_pdb.describe(pdb_descr_file => '", tempPath, Constants.FILE_SEP,
                uc.getDbName().toLowerCase(), ".xml", "');");
    }

    private String getDescriptFileString() {
        // Must build the same path as getDescriptorFileCreationString, because the plug-in check
        // and CREATE PLUGGABLE DATABASE read the file that describe wrote.
        return String.join("", tempPath, Constants.FILE_SEP, uc.getDbName().toLowerCase(), ".xml");

    }

}
