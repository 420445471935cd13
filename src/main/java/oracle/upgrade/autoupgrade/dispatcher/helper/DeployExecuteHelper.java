/*
 * Drives one upgrade job through its ordered stages and skips the stages a resumed job has already
 * completed. The constructor turns the caller's queue of stage names into an insertion-ordered map
 * from Stage to StageStatus, with every entry NOT_STARTED. cleanLinkedHashMap then polls completed
 * stages off that same shared queue and marks them FINISHED. Each entry point (executeFixups,
 * executeStages, executeDeployUpgrade) runs its own fixed subset of stages in order, and a stage
 * runs only while the map holds NOT_STARTED for it. apply and apply2 wrap every stage in RUNNING
 * and FINISHED status updates; an exception stops the sequence and leaves that stage NOT_STARTED
 * in the map.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.JobState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.sql.ExecuteSql;

public class DeployExecuteHelper extends BackBone {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * The same queue object the caller owns; cleanLinkedHashMap polls from it, so the caller's
     * queue shrinks as well.
     */
    private final Queue<String> queue;

    private final ExecutionWrapper wrapper;
    private final Database database;
    /**
     * Holds the name of the last stage that apply or apply2 completed, and getStage returns it; it
     * stays empty until a stage finishes.
     */
    private String stag = "";
    /**
     * Set by executeFixups and executeDeployUpgrade from their argument; it stays empty when only
     * executeStages runs.
     */
    private String whichDeployMode = "";
    private final ExecuteSql executeSql;
    private final ManageStatus manageStatus;
    /**
     * Keys keep the queue's order. A stage missing from the queue has no entry, so get returns
     * null, which never equals NOT_STARTED, and that stage is skipped.
     */
    private final Map<Stage, StageStatus> linkedHashMap = new LinkedHashMap<>();
    private final String duringUpgradePfileSourcePath;// Source File Location For duringUpgradePfile
    /**
     * Holds only a file name with no directory; copyPfile receives the source directory separately
     * as duringUpgradePfileSourcePath.
     */
    private final String duringUpgradePfile;
    private final String pfileForTZUpgTargetPath;// target File Location for the pfile
    /**
     * Records the job's stage once, at construction. SETUP marks a first execution; any other
     * value marks a resumed job whose completed stages cleanLinkedHashMap skips.
     */
    private final Stage initialStage;

    Map<String, JobState> jobState;


    // deployment constructor
    public DeployExecuteHelper(UpgradeConfig uc, int jobId, UpgLogger logger, Queue<String> queue,
                               ExecutionWrapper wrapper) {
        setJobId(jobId);
        jobState = getJob().getJobState();
        this.uc = uc;
        this.logger = logger;
        this.queue = queue;
        this.wrapper = wrapper;
        manageStatus = ManageStatus.getInstance();
        initialStage = getJob().getStage();
        executeSql = ExecuteSql.execFromTarget(logger, uc);
        database = Database.useTarget(logger, uc, getJob().getStageName());
        Iterator<String> iterator = queue.iterator();

        if (iterator != null) {
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Stage.valueOf throws IllegalArgumentException for any queue string that is not
                // an exact Stage constant name. A duplicate name keeps its first position in the
                // LinkedHashMap.
                linkedHashMap.put(Stage.valueOf(key), StageStatus.NOT_STARTED);
            }
        }

        // Source File Location For duringUpgradePfile
        duringUpgradePfileSourcePath = uc.path(Directories.DBUPGRADE_DIR.name());

        // Only the file name is built here; dbOpenForUpgrade builds its own full path to the same
        // file under DBUPGRADE_DIR.
        duringUpgradePfile = PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
        // target File Location for the pfile
        pfileForTZUpgTargetPath = uc.getTargetHome() + Constants.pfileForTZUpgPath;

        logger.info(AppContext.lang.entxt("ORIGINAL_Q", linkedHashMap.keySet()));
    }

    /**
     * Marks the stage FINISHED instead of deleting the entry, so later NOT_STARTED checks skip it,
     * and returns the stage name for setStage.
     */
    private String removeStage(Stage stage) {
        linkedHashMap.put(stage, StageStatus.FINISHED);
        return stage.toString();
    }

    /**
     * On a resumed job, drops the already-completed stages from the front of the queue and marks
     * them FINISHED. On a first run it changes nothing and only logs.
     */
    private void cleanLinkedHashMap() {
        List<Stage> stagesToProcess = new ArrayList<>(linkedHashMap.keySet());

        if (initialStage != Stage.SETUP) {
            Stage stage = getJob().getStage();
            logger.info(AppContext.lang.entxt("RESTORING_JOB", uc.getDbName(),
                                              stage.toString(),
                                              getJob().getStatusName(),
                                              getJob().getOperationName()));
            pulse();

            // When the stored job already counts as successful, the loop below does not stop at
            // the current stage and drains the whole queue.
            boolean finishedJob = JobsMonitor.checkForSuccessfulJob(getJob());
            // remove all elements until we reach a point
            // where a job failed and stop removing
            String queueElement;

            // Example: queue [PREUPGRADE, PRECHECKS, PREFIXUPS, DRAIN] with the job at DRAIN and
            // not finished. The loop polls the first three and stops at DRAIN, so DRAIN stays
            // NOT_STARTED and runs again. If the job is at SETUP or PREUPGRADE, nothing is removed
            // and every stage reruns.
            while ((queueElement = queue.peek()) != null
                    && (!queueElement.equals(stage.toString()) || finishedJob)
                    && stage != Stage.SETUP && stage != Stage.PREUPGRADE) {
                Stage thisStage = Stage.valueOf(queue.poll());
                linkedHashMap.put(thisStage, StageStatus.FINISHED);
                // stagesToProcess is a local copy used only for the JOB_Q log line; removing a
                // stage here does not affect which stages run.
                stagesToProcess.remove(thisStage);
            }
        } else {
            logger.info(AppContext.lang.entxt("STARTING_JOB_FIRST_EXECUTION"));
        }

        logger.info(AppContext.lang.entxt("JOB_Q",
                                          stagesToProcess));
    }

    /**
     * Runs only PREUPGRADE, PRECHECKS and PREFIXUPS, in that order. Each one is skipped when
     * cleanLinkedHashMap marked it FINISHED or the queue never listed it.
     */
    public void executeFixups(String whichDeployMode) throws AutoUpgException {
        this.whichDeployMode = whichDeployMode;
        cleanLinkedHashMap();

        ExecHelper2 execHelper2 = null;
        ExecHelper<Stage> execHelper = null;

        if (linkedHashMap.get(Stage.PREUPGRADE) == StageStatus.NOT_STARTED) {
            execHelper2 = () -> {
                wrapper.executePreupgrade();
            };
            updateStage(Stage.PREUPGRADE);
            apply2(Stage.PREUPGRADE, execHelper2);
        }


        if (linkedHashMap.get(Stage.PRECHECKS) == StageStatus.NOT_STARTED) {
            execHelper = (s) -> wrapper.executeDbChecks(s);
            updateStage(Stage.PRECHECKS);
            apply(Stage.PRECHECKS, execHelper);
        }


        if (linkedHashMap.get(Stage.PREFIXUPS) == StageStatus.NOT_STARTED) {
            execHelper = (st) -> wrapper.executeFixups(st);
            updateStage(Stage.PREFIXUPS);
            apply(Stage.PREFIXUPS, execHelper);
        }

        logger.info(AppContext.lang.entxt("DISPATCHER_FINISHED", uc.getDbName()));
    }

    /**
     * Runs the full stage sequence, from PREUPGRADE through NONCDBTOPDB. It then either restarts
     * the database or removes the Windows service, and marks the job FINISHED.
     */
    public void executeStages() throws AutoUpgException {

        // On Windows, a resumed job needs its service back before any stage runs. A stage value
        // below DRAIN starts the source service; DBUPGRADE or later creates the upgrade-mode
        // service. A value from DRAIN up to just before DBUPGRADE does neither.
        if (initialStage != Stage.SETUP) {
            if (Constants.IS_WINDOWS) {
                if (getJob().getStage().getVal() < Stage.DRAIN.getVal()) {
                   startWindowsService();
                } else if (getJob().getStage().getVal() >= Stage.DBUPGRADE.getVal()) {
                    createWindowsService();
                }
            }
        }

        // This runs after the Windows service step, so the service handling sees the resumed stage
        // before any queue entries are dropped.
        cleanLinkedHashMap();

        ExecHelper2 execHelper2 = null;
        ExecHelper<Stage> execHelper = null;

        if (linkedHashMap.get(Stage.PREUPGRADE) == StageStatus.NOT_STARTED) {
            execHelper2 = () -> {
                wrapper.executePreupgrade();
            };
            updateStage(Stage.PREUPGRADE);
            apply2(Stage.PREUPGRADE, execHelper2);
        }


        if (linkedHashMap.get(Stage.PRECHECKS) == StageStatus.NOT_STARTED) {
            updateStage(Stage.PRECHECKS);
            execHelper = (s) -> wrapper.executeDbChecks(s);
            apply(Stage.PRECHECKS, execHelper);
        }

        if (linkedHashMap.get(Stage.GRP) == StageStatus.NOT_STARTED) {
            updateStage(Stage.GRP);
            execHelper2 = () -> wrapper.executeGRP();
            apply2(Stage.GRP, execHelper2);
        }

        if (linkedHashMap.get(Stage.PREFIXUPS) == StageStatus.NOT_STARTED) {
            updateStage(Stage.PREFIXUPS);
            execHelper = (st) -> wrapper.executeFixups(st);
            apply(Stage.PREFIXUPS, execHelper);
        }

        if (linkedHashMap.get(Stage.DRAIN) == StageStatus.NOT_STARTED) {
            updateStage(Stage.DRAIN);
            execHelper2 = () -> wrapper.executeDrain();
            apply2(Stage.DRAIN, execHelper2);
        }

        if (linkedHashMap.get(Stage.DBUPGRADE) == StageStatus.NOT_STARTED) {
            updateStage(Stage.DBUPGRADE);
            execHelper2 = () -> wrapper.executeDbUpgrade();
            apply2(Stage.DBUPGRADE, execHelper2);
            updateMessage(AppContext.lang.entxt("RESTARTING_DB"));
            // The database is reopened for upgrade only when DBUPGRADE ran in this call. A job
            // resumed past DBUPGRADE skips this whole block.
            dbOpenForUpgrade();
        }

        if (linkedHashMap.get(Stage.POSTCHECKS) == StageStatus.NOT_STARTED) {
            updateStage(Stage.POSTCHECKS);
            execHelper = (st) -> wrapper.executeDbChecks(st);
            apply(Stage.POSTCHECKS, execHelper);
        }

        if (linkedHashMap.get(Stage.POSTFIXUPS) == StageStatus.NOT_STARTED) {
            updateStage(Stage.POSTFIXUPS);
            execHelper = (st) -> wrapper.executeFixups(st);
            apply(Stage.POSTFIXUPS, execHelper);
        }

        if (linkedHashMap.get(Stage.POSTUPGRADE) == StageStatus.NOT_STARTED) {
            updateStage(Stage.POSTUPGRADE);
            execHelper2 = () -> wrapper.executePostUpgrade();
            apply2(Stage.POSTUPGRADE, execHelper2);
        }

        if (linkedHashMap.get(Stage.NONCDBTOPDB) == StageStatus.NOT_STARTED) {
            updateStage(Stage.NONCDBTOPDB);
            execHelper2 = () -> wrapper.executeNonCDBToPDB();
            apply2(Stage.NONCDBTOPDB, execHelper2);
        }

            // On Windows the service is deleted and no restart happens here. Elsewhere the
            // database is restarted only when the configured target CDB is the literal "N/A".
            if (Constants.IS_WINDOWS) {
                deleteWindowsService();
            }
            else if ("N/A".equals(uc.getTargetCdb())) {
                updateMessage(AppContext.lang.entxt("RESTARTING_DB"));
                database.restartDB();
            }

        // Uses the job's current stage, which the last updateStage call set, and not a fixed
        // stage.
        updateAllFields(getJob().getStage(), Operation.EXECUTING, Status.FINISHED, AppContext.lang.txt(
                "DISPATCHER_FINISHED", uc.getDbName()));
        updateMessage(AppContext.lang.entxt("FINISH_JOB", getJob().getJobId()));

        logger.info(AppContext.lang.entxt("DISPATCHER_FINISHED", uc.getDbName()));
    }

    void deleteWindowsService() throws AutoUpgException {
        DispatcherHelperEngine.deleteService(new DispatcherHelper.DispatcherHelperBuilder()
                                                     .db(database)
                                                     .uc(uc)
                                                     .logger(logger)
                                                     .job(getJob().getJobId()).build());

    }

    void createWindowsService() throws AutoUpgException {
        DispatcherHelperEngine.createServiceUpgradeMode(new DispatcherHelper.DispatcherHelperBuilder()
                                                                .db(database)
                                                                .uc(uc)
                                                                .logger(logger)
                                                                .job(getJob().getJobId()).build());

    }

    void startWindowsService() throws AutoUpgException{
        DispatcherHelperEngine.startServiceSource(new DispatcherHelper.DispatcherHelperBuilder()
                                                          .db(database)
                                                          .uc(uc)
                                                          .logger(logger)
                                                          .job(getJob().getJobId()).build());
    }

    /**
     * Runs the PRECHECKS checks directly. It does not call cleanLinkedHashMap or apply, so the
     * stage map, stag and the RUNNING/FINISHED status updates are left untouched.
     */
    public void executeAnalyze() throws AutoUpgException {
        logger.info(AppContext.lang.entxt("JOB_Q", linkedHashMap.keySet()));
        wrapper.executeDbChecks(Stage.PRECHECKS);
    }

    /**
     * Runs only DBUPGRADE, POSTCHECKS and POSTFIXUPS. On Windows it creates the upgrade-mode
     * service every time, whatever stage is being resumed.
     */
    public void executeDeployUpgrade(String upgrade) throws AutoUpgException {
        whichDeployMode = upgrade;
        cleanLinkedHashMap();
        ExecHelper2 execHelper2 = null;
        ExecHelper<Stage> execHelper = null;
        Stage stage = Stage.POSTUPGRADE;
        if (Constants.IS_WINDOWS) {
            createWindowsService();
        }

        if (linkedHashMap.get(Stage.DBUPGRADE) == StageStatus.NOT_STARTED) {
            execHelper2 = () -> wrapper.executeDbUpgrade();
            updateStage(Stage.DBUPGRADE);
            apply2(Stage.DBUPGRADE, execHelper2);
            updateMessage(AppContext.lang.entxt("RESTARTING_DB"));
            dbOpenForUpgrade();
        }

        // The during-upgrade pfile is copied into the target home whether or not DBUPGRADE ran in
        // this call. The copy stays in place for POSTCHECKS and POSTFIXUPS.
        boolean isPfileCopied =
                DispatcherOSHelper.copyPfile(duringUpgradePfileSourcePath, pfileForTZUpgTargetPath
                        , duringUpgradePfile, uc, logger);

        if (linkedHashMap.get(Stage.POSTCHECKS) == StageStatus.NOT_STARTED) {
            execHelper = (st) -> wrapper.executeDbChecks(st);
            updateStage(Stage.POSTCHECKS);
            apply(Stage.POSTCHECKS, execHelper);
        }

        if (linkedHashMap.get(Stage.POSTFIXUPS) == StageStatus.NOT_STARTED) {
            execHelper = (st) -> wrapper.executeFixups(st);
            updateStage(Stage.POSTFIXUPS);
            apply(Stage.POSTFIXUPS, execHelper);
        }

        // The pfile is removed only when copyPfile reported that it copied it. If POSTCHECKS or
        // POSTFIXUPS throws, this point is never reached.
        if (isPfileCopied) {
            DispatcherOSHelper.removePfileAfterDbUpgrade(pfileForTZUpgTargetPath,
                    uc, logger);
        }

        if (Constants.IS_WINDOWS) {
            deleteWindowsService();
        }
        logger.info(AppContext.lang.entxt("DISPATCHER_FINISHED", uc.getDbName()));
        updateMessage(AppContext.lang.entxt("FINISH_JOB", getJob().getJobId()));
        getJob();
    }

    void setStage(String stage) {
        this.stag = stage;
    }

    public String getStage() {
        return stag;
    }

    /**
     * Any failure from killTask, checked or unchecked, becomes an AutoUpgException: ERROR1602,
     * then "#", then the original exception's text.
     */
    public void killStage() throws AutoUpgException {
        try {
            wrapper.killTask(getJob().getStage());
        } catch (Exception e) {
            throw new AutoUpgException(Constants.ERROR1602 + "#" + e);
        }
    }

    /**
     * Runs one stage through a functor that receives the stage, so a single wrapper method
     * (executeDbChecks or executeFixups) can serve both the pre and post variants.
     */
    public void apply(Stage stage, ExecHelper<Stage> functorWithParameter) throws AutoUpgException {

        updateAllFields(stage, Operation.EXECUTING, Status.RUNNING, "");
        logger.info(AppContext.lang.entxt("EXECUTING_JOB", stage.name()));
        // If the functor throws, the status stays RUNNING, the map entry stays NOT_STARTED and
        // stag keeps the previous stage. The exception then reaches the entry point and no later
        // stage runs.
        functorWithParameter.apply(stage);
        updateAllFields(stage, Operation.EXECUTING, Status.FINISHED, " ");
        logger.info(AppContext.lang.entxt("FINISH_JOB", stage.name()));
        // The map is updated only after the FINISHED status, so a stage counts as done only once
        // every step above has succeeded.
        setStage(removeStage(stage));
    }

    /**
     * Same sequence as apply, for wrapper calls that take no stage argument.
     */
    public void apply2(Stage stage, ExecHelper2 functorWithoutParameter) throws AutoUpgException {
        updateAllFields(stage, Operation.EXECUTING, Status.RUNNING, "");
        logger.info(AppContext.lang.entxt("EXECUTING_JOB", stage.name()));
        functorWithoutParameter.apply2();
        updateAllFields(stage, Operation.EXECUTING, Status.FINISHED, " ");
        logger.info(AppContext.lang.entxt("FINISH_JOB", stage.name()));
        setStage(removeStage(stage));
    }

    /**
     * Opens the target database in upgrade mode with the during-upgrade pfile. If that fails, it
     * writes a manual-action failure into the JSON status and throws ERROR1401.
     */
    void dbOpenForUpgrade() throws AutoUpgException {
        String dbName = uc.getDbName().toLowerCase();
        String targetHomePath = uc.getTargetHome();
        String dbSID = uc.getSID();
        String containerName = null;
        String tmpLoc = uc.path(Directories.TEMP_DIR.name());

        String msgloc = "";
        String msgeng = "";
        int retStat=0;

        //Get pfile during upgrade
        String duringUpgradePfile = uc.path(Directories.DBUPGRADE_DIR.name()) + "" + Constants.FILE_SEP +
                                    PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
        // This path appears only in the failure reason, so the status points the user to the job's
        // user log.
        String dispUserLog = uc.path(Directories.JOB_DIRECTORY.name()) + Constants.FILE_SEP + "autoupgrade_" +
                             getJob().getLogExtension() + "_user.log";

        //status dir
        tmpLoc = uc.path(Directories.STATUS_DIR.name());

        // A return value of zero means the open succeeded; any other value takes the failure path.
        retStat = database.dbOpenForUpgrade(duringUpgradePfile);

        if (retStat != 0) {
            msgeng = AppContext.lang.entxt("DBOPEN_FAILED", dbName, "");
            msgloc = AppContext.lang.txt("DBOPEN_FAILED", dbName, "");
            logger.error(msgeng, msgloc);
            try {
                // A failure to write the status is only logged as a warning, so the exception
                // below is still thrown.
                manageStatus.writeJsonStatus(dbName, getJob().getStageName(), 1,
                                             null, AppContext.lang.txt("DEPLOYUPG_REASON", AppContext.lang.txt(
                                "FAILED"),
                                                                       "[" + dispUserLog + "]"), AppContext.lang.txt(
                                "MANUAL"),
                                             AppContext.lang.txt("RETURN_ERROR"), false, "");
            } catch (UpgException e) {
                msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE",
                                               e.getMessage(),
                                               AppContext.lang.entxt("CONTINUE"));

                msgloc = AppContext.lang.txt("ERROR_WRITING_FILE",
                                             e.getMessage(),
                                             AppContext.lang.txt("CONTINUE"));
                logger.warn(msgeng, e, msgloc);
            }

            // The throw is reached whether or not the status write succeeded.
            throw new AutoUpgException(Constants.ERROR1401);
        }//end if retStat

        else {
            msgeng = AppContext.lang.entxt("DBOPEN_UPGRADE_OKAY", dbName);
            logger.info(msgeng);
        }
    }

}
