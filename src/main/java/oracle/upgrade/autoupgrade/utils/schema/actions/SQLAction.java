/*
 * Runs a SQL script action through a SQL*Plus process connected as SYSDBA. It uses the source home
 * before the upgrade and the target home after it. A background reader copies the process output
 * into the job's preupgrade or postupgrade action_stdout.log while the script is fed to the same
 * process.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.sql.ExecuteSql;

class SQLAction implements Executable {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * True selects the source side, the preupgrade log and the before action; false selects the
     * target side, the postupgrade log and the after action.
     */
    private final boolean before;

    private SQLAction(UpgradeConfig uc, UpgLogger logger, boolean before) {
        this.uc = uc;
        this.logger = logger;
        this.before = before;
    }

    static SQLAction beforeAction(UpgradeConfig uc, UpgLogger logger) {
        return new SQLAction(uc, logger, true);
    }

    static SQLAction afterAction(UpgradeConfig uc, UpgLogger logger) {
        return new SQLAction(uc, logger, false);
    }

    @Override
    public void execute() {

        // On a container database the session targets CDB$ROOT; otherwise the database name is
        // used as the connection target.
        final String conn = uc.isCdb() ? "CDB$ROOT" : uc.getDbName();
        final ExecuteSql sql;
        final String actionLog;
        final UserAction action;
        final String time;
        final List<String> sqlplusCmd;

        if (before) {
            sql = ExecuteSql.execFromSource(logger, uc);
            actionLog = uc.path(Directories.PREUPGRADE_DIR.name()) + File.separator + "action_stdout.log";
            action = uc.getBeforeAction();
            time = "preupgrade";
            // The program path is built from the home: a source home of /u01/h gives
            // /u01/h/bin/sqlplus on Unix. It is followed by "/", "as" and "sysdba" as three
            // separate arguments.
            sqlplusCmd = Arrays.asList(uc.getSourceHome() + File.separator + "bin" + File.separator + "sqlplus", "/",
                    "as", "sysdba");
        } else {
            sql = ExecuteSql.execFromTarget(logger, uc);
            actionLog = uc.path(Directories.POSTUPGRADE_DIR.name()) + File.separator + "action_stdout.log";
            action = uc.getAfterAction();
            time = "postupgrade";
            sqlplusCmd = Arrays.asList(uc.getTargetHome() + File.separator + "bin" + File.separator + "sqlplus", "/",
                    "as", "sysdba");
        }

        try {
            ExecuteProcess execProcess = new ExecuteProcess(sql.getEnv(), logger);
            Process process = execProcess.startSqlPlusProcess(uc, conn, sqlplusCmd);
            // The reader thread starts before the script is sent, so output is drained into the
            // log while the script runs.
            ScriptRunner.stdoutReader(process, actionLog, logger);
            sql.executeSqlScript(process, conn, action.getScript(), uc, false, false);
        } catch (IOException e) {
            logger.warn(AppContext.lang.entxt("SR_ACTION_EXCEPTION", Utilities.formatTrace(e)));
            // An I/O failure stops the job only for a critical action, by logging an error and
            // throwing IllegalStateException; a non-critical action is logged and the job goes on.
            if (action.isCritical()) {
                logger.error(AppContext.lang.entxt("SR_CRITICAL_ERR", time, action.getScript()),
                        AppContext.lang.txt("SR_CRITICAL_ERR", time, action.getScript()));
                throw new IllegalStateException("Execution error on critical user action");
            } else {
                logger.warn(AppContext.lang.entxt("SR_ERR_CONTINUE"));
            }
        } catch (InterruptedException ie) {
            // An interruption restores the thread's interrupt flag and logs an error, but execute
            // then returns normally, even for a critical action.
            Thread.currentThread().interrupt();
            logger.error(AppContext.lang.entxt("SR_INTERRUPTION"));
        }
    }
}
