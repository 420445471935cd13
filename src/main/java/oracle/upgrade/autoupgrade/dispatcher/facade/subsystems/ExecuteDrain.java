/*
 * Runs the drain stage for the source database and writes its output to a dedicated log. The
 * constructor builds that log in the drain directory, opens the source Database, and hands both to
 * a DispatcherHelperEngine that does the actual work. executeStage sets progress to 0, marks DRAIN
 * as running, and runs the common step and then the Windows or POSIX step. It then marks DRAIN
 * finished, sets progress to 1, writes a success JSON record and stops the drain logger.
 * reinstateWindowsServices is a separate entry point used when a job is killed.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecuteDrain extends BackBone implements IExecFacade {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final UpgLogger drainLogger;
    private final DispatcherHelperEngine dispatcherHelperEngine;
    private final Database db;

    public ExecuteDrain(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        // Example: dbName "ORCL" gives "drain_ORCL.log", and lowercasing below makes the file
        // "drain_orcl.log".
        String lName = "drain_" + uc.getDbName() + ".log";
        // The drain logger shares the job logger's local and incident loggers and copies its debug
        // flag, so drain output follows the job's logging setup.
        this.drainLogger = new UpgLoggerBuilder(uc.path(Directories.DRAIN_DIR.name()))
                .newAppender(lName.toLowerCase())
                .shareLocalLoggers(this.logger)
                .shareIncidentLoggers(this.logger)
                .debug(this.logger.isDebug())
                .create();
        this.drainLogger.info(AppContext.lang.entxt("STARTING_DRAIN_LOGGER"));
        // Relies on setJobId having run first, because getJob is used to find the stage name for
        // the source connection.
        this.db = Database.useSource(this.logger, uc, this.getJob().getStageName());
        // The engine gets drainLogger rather than the job logger, so its messages land in the
        // drain log file.
        this.dispatcherHelperEngine = new DispatcherHelperEngine(uc, drainLogger, this.db, jobId);
    }

    @Override
    public void executeStage() throws AutoUpgException {

        try {
        this.dispatcherHelperEngine.updateProgress(0, "");
        this.updateAllFields(Stage.DRAIN,
                Operation.EXECUTING, Status.RUNNING,
                AppContext.lang.txt("SHUTTING_DOWN_DB", this.db));
        // This common step runs on both platforms and always before the platform-specific drain.
        this.dispatcherHelperEngine.nonDrainStuff();
        // On Windows the start and finish messages go to the job logger, while on POSIX they go to
        // the drain logger.
        if (Constants.IS_WINDOWS) {
            this.logger.info(AppContext.lang.entxt("STARTING_WINDOWS_DRAIN"));
            this.dispatcherHelperEngine.windowsWork();
            this.logger.info(AppContext.lang.entxt("FINISHING_WINDOWS_DRAIN"));
        } else {
            this.drainLogger.info(AppContext.lang.entxt("STARTING_POSIX_DRAIN"));
            this.dispatcherHelperEngine.posixWork();
            this.drainLogger.info(AppContext.lang.entxt("FINISHING_POSIX_DRAIN"));
        }
        this.updateAllFields(Stage.DRAIN,
                Operation.EXECUTING, Status.FINISHED,
                "");
        this.dispatcherHelperEngine.updateProgress(1, "");
        // Records DRAIN with a 0 code and success text. This point is reached only when every step
        // above returned without throwing.
        this.dispatcherHelperEngine.writeJson(uc.getDbName().toUpperCase(),
                Stage.DRAIN.name(), 0, "",
                AppContext.lang.txt("NONE"),
                AppContext.lang.txt("NONE"),
                AppContext.lang.txt("RETURN_SUCCESS"), false,
                AppContext.lang.txt("NONE"),
                "ERROR_WRITING_FILE",
                "CONTINUE");
        } finally {
            // Runs whether or not an earlier step in executeStage throws.
            this.drainLogger.stopStageLogger();
        }
    }

    /**
     * Each call from ExecutionWrapper.killTask runs on a freshly built ExecuteDrain, so it also
     * creates a new drain logger and source Database.
     */
    public void reinstateWindowsServices() throws AutoUpgException {
        logger.info(AppContext.lang.entxt("STARTING_WINDOWS_REINSTATE"));
        this.dispatcherHelperEngine.windowsWorkReinstate();
        logger.info(AppContext.lang.entxt("FINISHING_WINDOWS_REINSTATE"));
    }
}
