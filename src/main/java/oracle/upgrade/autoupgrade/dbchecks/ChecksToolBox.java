/*
 * Runs the pre- or post-upgrade database checks for one job and records their outcome. A caller
 * first calls initialSetup to create the parameter files and the inspector. It starts the action
 * thread that fills checkList, and then the blocking reporter thread from the base class. After
 * the checks it writes reports, forwards execution errors to a queue, collects blocking errors and
 * writes a JSON status. The stage fixed by the factory method decides the directories, log names
 * and inspector calls used throughout.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

class ChecksToolBox extends AbstractToolBox {
    /**
     * Kept here as well because the base class holds its own copies as private fields.
     */
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final PFileActions pFileActions;
    private final Stage stage;
    private boolean executionWithErrors = false;

    /**
     * Set through the setters below and read only by setCheckStatus; an execStatus of 1 makes
     * failedList add msgLoc, or a generic error, to the failure text.
     */
    private int execStatus = 0;

    private String msgLoc = null;
    /**
     * Used as the prefix of each per-check module string in setCheckStatus, as moduleLoc followed
     * by " [checkName]".
     */
    private String moduleLoc = null;

    /**
     * Private so that the stage is always one of the two fixed by the factory methods.
     */
    private ChecksToolBox(int jobId, UpgradeConfig uc, UpgLogger logger, PFileActions pFileActions, Stage stage) {
        super(logger, uc, stage);
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.pFileActions = pFileActions;
        this.stage = stage;
    }

    static ChecksToolBox createPreInstance(int jobId, UpgradeConfig uc, UpgLogger logger, PFileActions pFileActions) {
        return new ChecksToolBox(jobId, uc, logger, pFileActions, Stage.PRECHECKS);
    }

    static ChecksToolBox createPostInstance(int jobId, UpgradeConfig uc, UpgLogger logger, PFileActions pFileActions) {
        return new ChecksToolBox(jobId, uc, logger, pFileActions, Stage.POSTCHECKS);
    }

    /**
     * Minimal job setup required for the checks to be performed in the DB which is under
     * modification.
     * @return a {@link DBUpgradeInspector} instance preset to perform DB actions.
     * @throws Exception if anything goes wrong.
     **/
    DBUpgradeInspector initialSetup() throws Exception {
        // Status becomes RUNNING on every call; a second call then returns the existing inspector
        // and creates no new parameter files.
        updateStatus(Status.RUNNING);
        if (dbUpgradeInspector != null) {
            return dbUpgradeInspector;
        }
        // Parameter files must exist first, because initializeDBUI reads their paths from
        // pFileActions.
        createPfiles();

        return initializeDBUI();
    }

    void startActionWorker() {
        // The thread stores its result in the inherited checkList field. On interruption or any
        // other failure it interrupts gossipWorker so the blocked reporter ends. This relies on
        // gossipWorker having been assigned, so the action thread is started before
        // startGossipWorker.
        actionWorker = new Thread("checks-" + getJob().getJobId()) {
            @Override
            public void run() {
                try {
                    if (stage == Stage.PRECHECKS) {
                        checkList = dbUpgradeInspector.runPreUpgradeChecks();
                    } else {
                        checkList = dbUpgradeInspector.runPostUpgradeChecks();
                    }
                } catch (InterruptedException e) {
                    logger.info(AppContext.lang.txt(
                        "INTERRUPTED_CHECKS",
                        uc.getDbName()
                    ));
                    gossipWorker.interrupt();
                } catch (Exception e) {
                    logger.error(AppContext.lang.entxt(
                        "ERROR_CHECKS"), e
                    );
                    gossipWorker.interrupt();
                }
            }
        };
        // Start the pre/post upgrade checks.
        actionWorker.start();
    }

    private void createPfiles() throws AutoUpgException{
        try {
            // Hidden parameters are removed from the files just created; an IOException in either
            // step is logged and turned into an AutoUpgException with ERROR1318.
            pFileActions.createPFiles();
            pFileActions.removeHiddenParameters();
        } catch (IOException e) {
            logger.error(AppContext.lang.entxt("CREATE_PFILE_FAILED"), e,
                    AppContext.lang.txt("CREATE_PFILE_FAILED"));
            throw new AutoUpgException(Constants.ERROR1318);
        }
    }

    DBUpgradeInspector initializeDBUI() {
        updateMessage("Loading DB info");

        // The progress entry is looked up by database name and passed to the inspector together
        // with the job's temp directory and the three parameter files.
        JobProgress jobProgress = ManageStatus.getInstance().getManageProgress().getProgress()
                .getJob(uc.getDbName());

        this.dbUpgradeInspector = DBUpgradeInspector.newInstanceWithProgressReporter(
                uc, logger, DBUpgradeInspector.ChecksSet.AUTOUPGRADE, jobProgress,
                uc.path(Directories.TEMP_DIR.name()),
                pFileActions.getBeforeUpgPFile(),
                pFileActions.getDuringUpgPFile(),
                pFileActions.getAfterUpgPFile()
        );

        return dbUpgradeInspector;
    }

    void notifyProgress() {
        JobProgress jobProgress = ManageStatus.getInstance().getManageProgress().getProgress()
                .getJob(uc.getDbName());
        // The check stage value depends only on whether this is the precheck or postcheck toolbox.
        if (stage == Stage.PRECHECKS) {
            jobProgress.setDBCheckStage(0);
        } else {
            jobProgress.setDBCheckStage(2);
        }
        jobProgress.setCurrentStage(stage.name());
    }

    String createChecksDir() throws IOException {
        String path = stage == Stage.PRECHECKS
                ? uc.path(Directories.PRECHECKS_DIR.name())
                : uc.path(Directories.POSTCHECKS_DIR.name());

        File dir = new File(path);
        // An existing directory is reused; otherwise mkdirs must succeed. A path that exists as a
        // plain file falls through to the IOException.
        if ((dir.exists() && dir.isDirectory()) || dir.mkdirs()) {
           return dir.getAbsolutePath();
        }
        throw new IOException(AppContext.lang.entxt("MKDIR_FAILED", path));
    }

    void generateReports(ReportAssistant assistant) throws AutoUpgException {
        assistant.createReports();
        // Only the first report path is stored in the job context; later calls log nothing and
        // keep the earlier path.
        if (!jobContextContainsKey(Parameters.CHECKLIST.val())) {
            logger.info(
                    AppContext.lang.entxt(
                            "AUC_1",
                            assistant.getCheckListFile()
                    ));
            addJobContext(Parameters.CHECKLIST.val(), assistant.getCheckListFile());
        }
    }

    void scanResults(BlockingQueue<String> queue) {
        List<ResultGear> execErrorsCheck = dbUpgradeInspector.getExecErrorsCheck();
        for (ResultGear result : execErrorsCheck) {
            if (result.isExecutionError()) {
                // Fields are joined with "@@" in the order tag, stage, check, container, error.
                // offer does not wait, so on a full bounded queue the message is not added.
                final String message = "checkerror" +
                        "@@" + getJob().getStageName() +
                        "@@" + result.getCheckName() +
                        "@@" + result.getConName()  +
                        "@@" + result.getErrorMessage();
                queue.offer(message);
                // Once set, this stays true for the life of the toolbox.
                executionWithErrors = true;
            }
        }
    }

    /**
     * Create a message with all error checks of the precheck stage that block the
     * upgrade.
     * @param checklist a map with all the checks and results.
     * @return a message with all the blocking checks with severity set to {@link Check.Severity#ERROR}.
     */
    String getPreCheckBlockers(Map<String, List<CheckResult>> checklist) {
        StringBuilder blockers = new StringBuilder();
        // Yields an empty string in ANALYZE mode or once the job's stage is past PREFIXUPS.
        if (AutoUpgMain.settings.getDepMode() != DeployMode.ANALYZE
                && getJob().getStage().getVal() <= Stage.PREFIXUPS.getVal()) {
            for (String conName : checklist.keySet()) {
                for (CheckResult result : checklist.get(conName)) {
                    if (result.getSeverity().equals(Check.Severity.ERROR)) {
                        if (result.getStage() == Stage.PRECHECKS) {
                            // Fixable errors block only when the job is in PREFIXUPS; errors
                            // allowed into the next stage block only in DEPLOY mode.
                            if (result.isFixable() && getJob().getStage() != Stage.PREFIXUPS) {
                                // Error fixable skip it
                                continue;
                            }
                            if (result.isAllowNextStage() && AutoUpgMain.settings.getDepMode() != DeployMode.DEPLOY) {
                                // Error can be fixed in starting phases ignore!. This is correct on deploy mode only.
                                continue;
                            }
                            // Each blocker adds a line, so two blocking checks give a newline, the
                            // database name and CHECK_A, then a newline, the database name and
                            // CHECK_B.
                            blockers.append(Constants.NEW_LINE)
                                    .append(uc.getDbName())
                                    .append(" ")
                                    .append(result.getCheckName());
                        }
                    }
                }
            }
            return blockers.toString();
        }
        return "";
    }

    boolean isExecutionWithErrors() {
        return executionWithErrors;
    }

    void setCheckStatus() {
        // The flow ends here: a later stop no longer interrupts the job's thread.
        jobWorker = null;
        ManageStatus manageStatus = ManageStatus.getInstance();

        String dbName = uc.getDbName().toLowerCase();
        int status = 0;
        String logFile = getJobContext(Parameters.CHECKLIST.val());

        // The failed-checks log lies in the inspector's logs directory and is named by stage.
        String failedChecks = dbUpgradeInspector.getLogsBase() + Constants.FILE_SEP;
        if (stage == Stage.PRECHECKS){
            failedChecks += "failed_prechecks.log";
        } else {
            failedChecks += "failed_postchecks.log";
        }
        String failedChecksList = failedList(failedChecks, execStatus, msgLoc);
        // Any failure text, from the log file or from execStatus 1, makes the overall status 1
        // before the results are examined.
        if (failedChecksList != null) {
            status = 1;
        } else {
            failedChecksList = "";
        }

        if (logFile == null) logFile =  AppContext.lang.txt("NONE");

        if (checkList != null) {
            // Per-check entries are written only when no failure text was found. Once a
            // non-fixable ERROR sets status to 1, the loop still writes an entry for every such
            // result.
            if (status == 0) {
                for (String key : checkList.keySet()) {
                    for (CheckResult cr : checkList.get(key)) {
                        boolean isFixable = cr.isFixable();
                        Check.Severity severity = cr.getSeverity();
                        if (!isFixable && severity == Check.Severity.ERROR) {
                            status = 1;
                            try {
                                manageStatus.writeJsonStatus(dbName, getJob().getStageName(), status, moduleLoc + " [" + cr.getCheckName() + "]", cr.getRule().getText(),
                                        cr.getAction().getText(), cr.getBrokenRule().getText(), false, AppContext.lang.txt("NONE"));
                            } catch (UpgException e) {
                                String msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE", e.getMessage(), AppContext.lang.entxt("CONTINUE"));
                                // Storing the warning in the msgLoc field means a later
                                // setCheckStatus call passes this text to failedList.
                                msgLoc = AppContext.lang.txt("ERROR_WRITING_FILE", e.getMessage(), AppContext.lang.txt("CONTINUE"));
                                logger.warn(msgeng, e, msgLoc);
                            }
                        }
                    }
                }
            }
        }

        try {
            // The final entry reports success with the checklist path, or failure with the path
            // followed by the failure text. For example, an empty failed log and execStatus 0 plus
            // one non-fixable ERROR produce a FAILED reason with nothing after the bracketed path.
            if (status == 0 ) {
                manageStatus.writeJsonStatus(dbName, getJob().getStageName(), status, null, AppContext.lang.txt("DBCHK_REASON", AppContext.lang.txt("SUCCEEDED"),
                        "[" + logFile + "]"), AppContext.lang.txt("NONE"), AppContext.lang.txt("RETURN_SUCCESS"), false, AppContext.lang.txt("NONE"));
            } else {
               manageStatus.writeJsonStatus(dbName, getJob().getStageName(), status, null, AppContext.lang.txt("DBCHK_REASON", AppContext.lang.txt("FAILED"),
                        "[" + logFile + "]" + failedChecksList), AppContext.lang.txt("MANUAL"), AppContext.lang.txt("RETURN_ERROR"), false, AppContext.lang.txt("NONE"));
            }
        } catch (UpgException e) {
            // A write failure is only logged as a warning, so the method always returns normally.
            String msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE", e.getMessage(), AppContext.lang.entxt("CONTINUE"));
            String msgloc = AppContext.lang.txt("ERROR_WRITING_FILE", e.getMessage(), AppContext.lang.txt("CONTINUE"));
            logger.warn(msgeng,e,msgloc);
        }
    }

    void setExecStatus(int execStatus){
        this.execStatus = execStatus;
    }

    void setMsgLoc(String msgLoc) {
        this.msgLoc = msgLoc;
    }

    void setModuleLoc(String moduleLoc) {
        this.moduleLoc = moduleLoc;
    }

}
