/*
 * Drives the pre- or post-upgrade fixup stage for one database job. createFixupLists parses a
 * checklist file into fixup lists. executeFixups runs them on a background action thread through a
 * DBUpgradeInspector while a gossip worker reports progress, and scanResults turns each recorded
 * fixup error into a queue message. The inspector handed to executeFixups is stored in the
 * inherited field that scanResults and setFixupStatus later read, so both need a prior
 * executeFixups call. Callers set execStatus, msgLoc and moduleLoc through the setters, and only
 * setFixupStatus reads them, when it writes the stage's JSON status.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.FixupParser;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Contain the code that is common between the 2 sets of fixups.
 */
class FixesToolBox extends AbstractToolBox
{
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final Stage stage;
    /**
     * Sticky flag: scanResults sets it on the first fixup error and nothing in this class clears
     * it, so one instance keeps reporting errors for the rest of its life.
     */
    private boolean executionWithErrors = false;
    private int execStatus = 0;
    private String msgLoc = null;
    private String moduleLoc = null;

    /**
     * Private so that instances come only from the two factories, which fix the stage to PREFIXUPS
     * or POSTFIXUPS. The stage then picks the parser mode, the progress stage and the failed-log
     * file name.
     */
    private FixesToolBox(int jobId, UpgradeConfig uc, UpgLogger logger, final Stage stage) {
        super(logger, uc, stage);
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.stage = stage;
    }

    static FixesToolBox createPreInstance(int jobId, UpgradeConfig uc, UpgLogger logger) {
        return new FixesToolBox(jobId, uc, logger, Stage.PREFIXUPS);
    }

    static FixesToolBox createPostInstance(int jobId, UpgradeConfig uc, UpgLogger logger) {
        return new FixesToolBox(jobId, uc, logger, Stage.POSTFIXUPS);
    }

    /**
     * Passes the parser the stage, the checklist path, the checklist's own directory, a fixed true
     * flag and the time zone upgrade setting; for /a/b/list.cfg the directory is /a/b. A null or
     * empty path fails with ERROR1317 before parsing. Any parser failure is logged and rethrown as
     * ERROR1313, including a path with no separator, where lastIndexOf gives -1 and substring(0,
     * -1) throws.
     */
    Map<String, List<String>> createFixupLists(String rawCheckListFile) throws Exception {
        logger.info(AppContext.lang.entxt("AUC_2", rawCheckListFile));

        if (rawCheckListFile == null || rawCheckListFile.equals("")) {
            throw new AutoUpgException(Constants.ERROR1317);
        }
        try {
            FixupParser fixupParser = new FixupParser(logger);
            return fixupParser.parse(
                    stage,
                    rawCheckListFile,
                    rawCheckListFile.substring(0, rawCheckListFile.lastIndexOf(File.separator)),
                    true,
                    uc.isRunTimeZoneUpg()
            );
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new AutoUpgException(Constants.ERROR1313);
        }
    }

    /**
     * Looks up the job's progress entry by database name in the shared ManageStatus singleton and
     * sets both its fixup stage and its current stage name to this instance's stage.
     */
    void notifyStatus() {
        JobProgress jobProgress = ManageStatus.getInstance().getManageProgress().getProgress().getJob(uc.getDbName());
        if (stage == Stage.PREFIXUPS) {
            jobProgress.setFixupStage(Stage.PREFIXUPS);
            jobProgress.setCurrentStage(Stage.PREFIXUPS.name());
        } else {
            jobProgress.setFixupStage(Stage.POSTFIXUPS);
            jobProgress.setCurrentStage(Stage.POSTFIXUPS.name());
        }
    }

    /**
     * Starts the fixups on a thread named fixups-<jobId> and returns at once. If the run is
     * interrupted or throws, the gossip worker is interrupted too so the progress reporter stops.
     * Errors are only logged here, so callers learn of failed fixups through scanResults.
     */
    void executeFixups(DBUpgradeInspector dbUpgradeInspector, final Map<String, List<String>> fixupsList) {
        this.dbUpgradeInspector = dbUpgradeInspector;
        actionWorker = new Thread("fixups-" + getJob().getJobId()) {
            @Override
            public void run() {
                try {
                    updateStatus(Status.RUNNING);
                    dbUpgradeInspector.runUpgradeFixUps(fixupsList, stage);
                } catch (InterruptedException e) {
                    logger.info(AppContext.lang.txt( "INTERRUPTED_FIXUPS", uc.getDbName()));
                    gossipWorker.interrupt();
                } catch (Exception e) {
                    logger.error(
                            AppContext.lang.entxt("ERROR_FIXUPS"), e);
                    gossipWorker.interrupt();
                }
            }
        };

        actionWorker.start();
    }

    /**
     * Scans the fixups execution for runtime errors and reports each
     * of them in the queue.
     *
     * @param queue Queue receiving the error messages.
     */
    void scanResults(final BlockingQueue<String> queue) {

        // Each key maps to the check names whose fixups failed, and every pair yields one message.
        // For example, key c1 with check chk in stage S gives fixuperror@@S@@chk@@c1.
        Map<String, List<String>> execErrorsFixup = dbUpgradeInspector.getFixupError();

        for (String conName : execErrorsFixup.keySet()) {
            for (String checkName : execErrorsFixup.get(conName)) {
                String message = "fixuperror@@" + getJob().getStageName() + "@@" + checkName + "@@" + conName;
                queue.offer(message);
                executionWithErrors = true;
            }
        }
    }

    boolean isExecutionWithErrors() {
        return executionWithErrors;
    }

    /**
     * The steps run in this order: build the fixup lists, get an inspector from the checks tool
     * box, publish progress, point the inspector's logs at logsLocation, start the fixup thread,
     * start the gossip worker, then collect errors into the queue. Any fixup error ends the stage
     * with ERROR1316 after the finished message is logged.
     */
    void executeFixups(final String logsLocation, final BlockingQueue<String> queue,
                       final String checklistLocation, final ChecksToolBox checksToolBox)
            throws Exception
    {
        Map<String, List<String>> fixupsList = createFixupLists(checklistLocation);
        DBUpgradeInspector dbUpgradeInspector = checksToolBox.initialSetup();
        notifyStatus();
        logger.info(AppContext.lang.entxt(
                "EXECUTING_FIXUPS", uc.getDbName()));
        logger.info(AppContext.lang.entxt(
                "EXECUTING_COMMANDS", AppContext.lang.entxt("DBFIX_PREUPGRADE")));
        dbUpgradeInspector.setLogsBase(logsLocation);
        executeFixups(dbUpgradeInspector, fixupsList);
        startGossipWorker();
        scanResults(queue);
        logger.info(AppContext.lang.entxt(
                "FINISHED_FIXUPS", uc.getDbName()));
        if (isExecutionWithErrors()) {
            throw new AutoUpgException(Constants.ERROR1316);
        }
    }

    void evaluateNonFixables(Map<String, List<CheckResult>> fixupsListAfterFixes, final ChecksToolBox checksToolBox) throws Exception {
        String nonFixables = checksToolBox.getPreCheckBlockers(fixupsListAfterFixes);
        // An empty string from getPreCheckBlockers means nothing blocks. Any other text is logged
        // in English and localized form and ends the stage with ERROR1312.
        if (!nonFixables.equals("")) {
            logger.error(AppContext.lang.entxt(
                    "FIXUPS_NON_FIXABLE", nonFixables),
                    AppContext.lang.txt("FIXUPS_NON_FIXABLE", nonFixables));
            throw new AutoUpgException(Constants.ERROR1312);
        }
    }

    /**
     * Writes the status file for the fixup stage.
     */
    void setFixupStatus() {
        // The flow ends here: a later stop no longer interrupts the job's thread.
        jobWorker = null;
        String dbName = uc.getDbName().toLowerCase();
        int status = 0;
        // The failed-fixups log sits under the inspector's logs base and is named
        // failed_prefixups.log or failed_postfixups.log, depending on the stage.
        String failedFixUps = dbUpgradeInspector.getLogsBase() + Constants.FILE_SEP;
        ManageStatus manageStatus = ManageStatus.getInstance();

        if (stage == Stage.PREFIXUPS) {
            failedFixUps = failedFixUps + "failed_prefixups.log";
        } else {
            failedFixUps = failedFixUps + "failed_postfixups.log";
        }

        // A non-null result from failedList sets status 1, and the text is shown in brackets in
        // the reason. A null result keeps status 0 and an empty list.
        String failedFixUpsList = failedList(failedFixUps, execStatus, msgLoc);
        if (failedFixUpsList != null)
            status = 1;
        else
            failedFixUpsList = "";

        // A failure writing the status file is only logged as a warning, so it does not change the
        // stage outcome.
        try {
            if (status == 0) {
                manageStatus.writeJsonStatus(dbName,
                        getJob().getStageName(),
                        status,
                        null,
                        AppContext.lang.txt("DBFIXUP_REASON", moduleLoc,
                                AppContext.lang.txt("SUCCEEDED"), " "),
                        AppContext.lang.txt("NONE"),
                        AppContext.lang.txt("RETURN_SUCCESS"),
                        false,
                        AppContext.lang.txt("NONE"));
            } else {
                manageStatus.writeJsonStatus(dbName,
                        getJob().getStageName(),
                        status,
                        null,
                        AppContext.lang.txt("DBFIXUP_REASON", moduleLoc,
                                AppContext.lang.txt("FAILED"),
                                "["+failedFixUpsList+"]"),
                        AppContext.lang.txt("MANUAL"),
                        AppContext.lang.txt("RETURN_ERROR"),
                        false,
                        AppContext.lang.txt("NONE"));
            }
        } catch (UpgException e) {
            String msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE", e.getMessage(),
                    AppContext.lang.entxt("CONTINUE"));
            String msgloc1 = AppContext.lang.txt("ERROR_WRITING_FILE", e.getMessage(),
                    AppContext.lang.txt("CONTINUE"));
            logger.warn(msgeng, e, msgloc1);
        }
    }

    void setExecStatus(int execStatus) {
        this.execStatus = execStatus;
    }

    void setMsgLoc(String msgLoc) {
        this.msgLoc = msgLoc;
    }

    void setModuleLoc(String moduleLoc) {
        this.moduleLoc = moduleLoc;
    }
}
