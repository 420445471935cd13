/*
 * Runs the drain stage for one job: stopping the source database or its Windows service, creating
 * or deleting the target service, and saving database state and the wallet, while recording
 * progress and JSON status. The constructor builds a DispatcherHelper tagged with the DRAIN stage
 * and takes the job's progress entry, looked up by database name, from the ManageStatus singleton,
 * marking DRAIN as current. windowsWork and windowsWorkReinstate choose which service actions to
 * run and pass them as Optionals to executeWindowsWork, which runs them in a fixed order and
 * reports failures through writeJson and updateProgress. posixWork shuts the database down
 * instead. The static helpers run a single service action with a helper the caller supplies.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.util.Optional;

import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.CreateService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.DeleteService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.StartService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.StopService;
import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.StageDrainProgress;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.autoupgrade.utils.wallet.Wallet;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Helper engine
 */
public final class DispatcherHelperEngine extends BackBone {

    /**
     * Built once in the constructor and shared by every service action this engine creates.
     */
    private DispatcherHelper dispHelper;
    private final UpgradeConfig uc;
    private final Database db;
    private final AutoJobProgress progress;
    private final UpgLogger logger;
    private final ManageStatus manageStatus;
    private Optional<String> serviceName;

    public DispatcherHelperEngine(UpgradeConfig uc, UpgLogger logger, Database db, int jobId) {
        setJobId(jobId);
        this.db = db;
        this.logger = logger;
        this.uc = uc;
        this.manageStatus = ManageStatus.getInstance();
        dispHelper = new DispatcherHelper.DispatcherHelperBuilder().db(db).uc(uc).logger(logger).job(getJob().getJobId()).stage(Stage.DRAIN.name()).build();
        // If the lookup yields null, updateProgress later fails with ERROR1800 instead of writing
        // progress.
        progress = manageStatus.getManageProgress().getProgress().getJob(uc.getDbName());
        progress.setCurrentStage(Stage.DRAIN.name());
    }

    // Runs the present service actions in order: stop, delete, create, start.
    private void executeWindowsWork(Optional<DeleteService> deleteService,
                                    Optional<StopService> stopService,
                                    Optional<CreateService> createService,
                                    Optional<StartService> startService) throws AutoUpgException {
        try {
            // The status message names stopping the service even when only a delete runs, as in
            // windowsWorkReinstate.
            updateOperationAndStatusAndMessage(Operation.EXECUTING, Status.RUNNING, AppContext.lang.txt("STOPPING_WINDOWS_SERVICE"));
            // Missing Optionals are skipped; windowsWork, for example, passes stop and create, so
            // the SOURCE service is stopped before the TARGET service is created.
            if (stopService.isPresent()) {
                stopService.get().action();
            }
            if (deleteService.isPresent()) {
                deleteService.get().action();
            }
            if (createService.isPresent()) {
                createService.get().action();
            }
            if (startService.isPresent()) {
                startService.get().action();
            }
        } catch (AutoUpgException e) {
            logger.error(AppContext.lang.entxt("FAILED_DRAIN", e.getMessage()));
            writeJson(uc.getDbName().toUpperCase(), Stage.DRAIN.name(), 1, null, AppContext.lang.entxt("FAILED_DRAIN", e.getMessage()), AppContext.lang.txt("NONE"), AppContext.lang.txt("NONE"), true, e.getMessage(), "ERROR_WRITING_FILE", "CONTINUE");
            throw e;
        } catch (Exception e) {
            logger.error(AppContext.lang.entxt("FAILED_DRAIN", e.getMessage()));
            writeJson(uc.getDbName().toUpperCase(), Stage.DRAIN.name(), 1, null, AppContext.lang.entxt("FAILED_DRAIN", e.getMessage()), AppContext.lang.txt("NONE"), AppContext.lang.txt("NONE"), true, e.getMessage(), "ERROR_WRITING_FILE", "CONTINUE");
            // Non-AutoUpgException failures also set drain progress to status 0.
            updateProgress(0, AppContext.lang.entxt("FAILED_DRAIN", e.getMessage()));
            throw e;
        }
    }

    /**
     * Stops the service on SOURCE, then creates one on TARGET; delete and start are left empty.
     */
    public void windowsWork() throws AutoUpgException {
        logger.info(AppContext.lang.entxt("CREATING_NEW_SERVICE_WINDOWS", uc.getDbName()));
        StopService stopService = new StopService(dispHelper, ExecutionEnv.SelectDB.SOURCE);
        CreateService createService = new CreateService(dispHelper, ExecutionEnv.SelectDB.TARGET);
        Optional<DeleteService> optionalDeleteService = Optional.empty();
        Optional<StopService> optionalStopService = Optional.of(stopService);
        Optional<CreateService> optionalCreateService = Optional.of(createService);
        Optional<StartService> optionalStartService = Optional.empty();
        executeWindowsWork(optionalDeleteService,
                optionalStopService,
                optionalCreateService,
                optionalStartService);
        logger.info(AppContext.lang.entxt("CREATING_NEW_SERVICE_WINDOWS_FINISHED_SUC", uc.getDbName()));
    }

    /**
     * Only deletes the TARGET service, and clears serviceName first.
     */
    public void windowsWorkReinstate() throws AutoUpgException {
        logger.info(AppContext.lang.entxt("RECREATING_NEW_SERVICE_WINDOWS", uc.getDbName()));
        serviceName = Optional.empty();
        DeleteService deleteService = new DeleteService(dispHelper, ExecutionEnv.SelectDB.TARGET);
        Optional<DeleteService> optionalDeleteService = Optional.of(deleteService);
        Optional<StopService> optionalStopService = Optional.empty();
        Optional<CreateService> optionalCreateService = Optional.empty();
        Optional<StartService> optionalStartService = Optional.empty();
        executeWindowsWork(optionalDeleteService,
                optionalStopService,
                optionalCreateService,
                optionalStartService);
        logger.info(AppContext.lang.entxt("RECREATING_NEW_SERVICE_WINDOWS_FINISHED_SUC", uc.getDbName()));
    }

    /**
     * Each static helper builds a new action and runs it once on the given helper; only
     * startServiceSource targets SOURCE.
     */
    public static void deleteService(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new DeleteService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
    }

    public static void createServiceUpgradeMode(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new CreateService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
    }

    public static void startService(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new StartService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
    }

    public static void startServiceSource(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new StartService(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
    }

    /**
     * A shutdown failure is written to JSON with status 1 and an empty cause, drain progress is
     * set to 0, and the same exception is rethrown.
     */
    public void posixWork() throws AutoUpgException {
        try {
            db.shutDownDatabase();
        } catch (AutoUpgException aEx) {
            logger.error(AppContext.lang.entxt("SHUTDOWN_DB_FAILED", db, aEx.getMessage()));
            writeJson(uc.getDbName().toUpperCase(), Stage.DRAIN.name(), 1, "", AppContext.lang.entxt("SHUTDOWN_DB_FAILED", db, aEx.getMessage()), AppContext.lang.txt("NONE"), AppContext.lang.txt("NONE"), true, aEx.getMessage(), "ERROR_WRITING_FILE", "CONTINUE");
            updateProgress(0, AppContext.lang.entxt("SHUTDOWN_DB_FAILED", db, aEx.getMessage()));
            throw aEx;
        }
    }


    /**
     * fixStateOnSource runs before serialize on the same DBState, so serialize works on the state
     * that call left behind.
     */
    private void saveDBState() throws AutoUpgException {
        DBState dbState = new DBState(uc, logger);
        dbState.fixStateOnSource();
        dbState.serialize();
    }

    /**
     * msgeng and msgloc never reach writeJsonStatus; they only build the warning when writing
     * fails, with msgeng used as a message key formatted with the error text and msgloc. The error
     * is logged and swallowed, so a failed status write never stops the drain. All callers shown
     * pass ERROR_WRITING_FILE and CONTINUE.
     */
    public void writeJson(String dbName, String stage, int status, String cause, String reason, String action, String info, boolean isExecutionError, String errorMessage, String msgeng, String msgloc) {
        try {
            manageStatus.writeJsonStatus(dbName, stage, status, cause, reason, action, info, isExecutionError, errorMessage);
        } catch (UpgException ee) {
            String msgen = AppContext.lang.entxt(msgeng, ee.getMessage(), msgloc);
            String msglo = AppContext.lang.txt(msgeng, ee.getMessage(), msgloc);
            logger.warn(msgen, ee, msglo);
        }

    }

    /**
     * The current stage is set to DRAIN again on every call, and the DRAIN entry is cast to
     * StageDrainProgress before it gets the status and message.
     */
    public void updateProgress(int status, String message) throws AutoUpgException {
        if (null != progress) {
            logger.info(message);
            progress.setCurrentStage(Stage.DRAIN.name());
            StageDrainProgress drainProgress = (StageDrainProgress) progress.getStageProgress(Stage.DRAIN.name());
            drainProgress.update(status, message);
        } else {
            throw new AutoUpgException(Constants.ERROR1800);
        }
    }

    /**
     * Message and details name each step before it runs, so the shown status reflects the step in
     * progress. They are cleared only after both steps succeed, because an exception skips the
     * final two calls.
     */
    public void nonDrainStuff() throws AutoUpgException {
        updateMessage(AppContext.lang.txt("DBS_SAVING_MSG"));
        updateDetails(AppContext.lang.txt("DBS_DRAIN_DETAILS"));
        saveDBState();
        updateMessage(AppContext.lang.txt("WALLET_MSG"));
        updateDetails(AppContext.lang.txt("WALLET_DETAILS"));
        new Wallet(uc, logger).copyWallet();
        updateMessage("");
        updateDetails("");
    }

    public static String getOracleAutoUpgradeServiceName(DispatcherHelper dispHelper) {
        // The SID is appended with no separator, so a SID of ORCL gives
        // OracleServiceAutoUpgradeORCL.
        return "OracleServiceAutoUpgrade" + dispHelper.getUc().getSID();
    }
}
