/*
 * Stops scheduler jobs on the source database by setting job_queue_processes to 0 in memory, and
 * writes a separate log file for each container. drainDatabaseJobs runs three steps in a fixed
 * order. prepareTempLoggers fills tmpLogs with one logger each for CDB$ROOT and every PDB, or only
 * the database name for a non-CDB. alterJobQueueProcesses then looks up those same keys while it
 * runs the SQL, and cleanUpTempLoggers stops the loggers. Every lookup assumes its logger was
 * created under exactly that key.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

public class AlterJobProcesses {

    private final UpgradeConfig uc;
    /**
     * Keyed by container name, or by database name for a non-CDB. prepareTempLoggers writes it and
     * the other two steps only read it.
     */
    private final Map<String, UpgLogger> tmpLogs = new HashMap<>();
    private final UpgLogger logger;

    /**
     * The two statements are joined by the platform line separator, with the session flag first.
     * scope=memory applies the change to the running instance only and does not persist it.
     */
    private final String sqlStmt = "alter session set \"_oracle_script\" = true;" + System.lineSeparator()
            + "alter system set job_queue_processes=0 scope=memory;";
    private final String stage;


    public AlterJobProcesses(DispatcherHelper dispatcherHelper) {
        this.uc           = dispatcherHelper.getUc();
        this.logger       = dispatcherHelper.getLogger();
        this.stage        = dispatcherHelper.getStage();
    }

    /**
     * For a non-CDB only the logger under the database name was created, so it is the only one
     * stopped.
     */
    private void cleanUpTempLoggers() {
        if(uc.isCdb()){
            for(String key:tmpLogs.keySet()) {
                UpgLogger tmp = tmpLogs.get(key);
                tmp.stopStageLogger();
            }
        } else {
            UpgLogger tmp = tmpLogs.get(uc.getDbName());
            tmp.stopStageLogger();
        }
    }

    /**
     * Any exception is caught and logged on the main logger, so this method returns normally. In
     * that case some containers may be left unchanged.
     */
    private void alterJobQueueProcesses() throws AutoUpgException {
        UpgLogger logger;
        ExecuteSql sql;

        try {
            if (uc.isCdb()) {
                logger = tmpLogs.get("CDB$ROOT");
                sql = ExecuteSql.execFromSource(logger, uc);
                sql.quickSQL("CDB$ROOT", sqlStmt);
                logger.info(AppContext.lang.entxt("JOBS_STOPPED", uc.getDbName() + "[" + "CDB$ROOT" + "]"));

                if (Utilities.cmpVersions("12.1.0.1", uc.getSourceVersion())==-1) {
                    for (String conName : uc.getPdbNamesList()) {
                        logger = tmpLogs.get(conName);
                        sql = ExecuteSql.execFromSource(logger, uc);
                        sql.quickSQL(conName, sqlStmt);
                        logger.info(AppContext.lang.entxt("JOBS_STOPPED", uc.getDbName() + "[" + conName + "]"));
                    }
                }
            } else {
                //NONCDB
                logger = tmpLogs.get(uc.getDbName());
                sql = ExecuteSql.execFromSource(logger, uc);
                // A non-CDB gets only the alter system statement, with a null container and
                // without the session flag.
                sql.quickSQL(null, "alter system set job_queue_processes=0 scope=memory;");
                logger.info(AppContext.lang.entxt("JOBS_STOPPED", uc.getDbName()));

            }
        } catch (Exception e) {
            this.logger.error(AppContext.lang.entxt("DISPATCHER_FAILED_CAUSE",e), e);
        }


    }

    /**
     * Log names are stage_container.log, lower-cased, with $ replaced by _. For example, stage
     * DRAIN and CDB$ROOT give drain_cdb_root.log. Each logger shares the main logger's local and
     * incident loggers and its debug setting.
     */
    private void prepareTempLoggers() {
        String lName;
        UpgLogger tmp;
        if(uc.isCdb()){
            lName = stage + "_" + "CDB$ROOT".replace("$", "_") + ".log";
            tmp = new UpgLoggerBuilder(uc.path(Directories.DRAIN_DIR.name())).newAppender(lName.toLowerCase())
                    .shareLocalLoggers(logger).shareIncidentLoggers(logger)
                    .debug(logger.isDebug()).create();
            tmp.info(AppContext.lang.entxt("DBUI_STARTING_LOG", "CDB$ROOT"));
            tmpLogs.put("CDB$ROOT", tmp);

            for (String conName : uc.getPdbNamesList()) {
                lName = stage + "_" + conName.replace("$", "_") + ".log";
                tmp = new UpgLoggerBuilder(uc.path(Directories.DRAIN_DIR.name())).newAppender(lName.toLowerCase())
                        .shareLocalLoggers(logger).shareIncidentLoggers(logger)
                        .debug(logger.isDebug()).create();
                tmp.info(AppContext.lang.entxt("DBUI_STARTING_LOG", conName));
                tmpLogs.put(conName, tmp);
            }
        }else{
            // Unlike container names, the database name is used without replacing $.
            lName = stage + "_" + uc.getDbName() + ".log";
            tmp = new UpgLoggerBuilder(uc.path(Directories.DRAIN_DIR.name())).newAppender(lName.toLowerCase())
                    .shareLocalLoggers(logger).shareIncidentLoggers(logger)
                    .debug(logger.isDebug()).create();
            tmp.info(AppContext.lang.entxt("DBUI_STARTING_LOG", uc.getDbName()));
            tmpLogs.put(uc.getDbName(), tmp);
        }
    }



    /**
     * Loggers must exist before the SQL step looks them up, and they are stopped only after it.
     */
    public void drainDatabaseJobs() throws AutoUpgException {
        prepareTempLoggers();
        alterJobQueueProcesses();
        cleanUpTempLoggers();
    }

}
