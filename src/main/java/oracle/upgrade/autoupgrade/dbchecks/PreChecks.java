/*
 * Runs the pre-upgrade check phase for one job. Initial setup yields an inspector. Pfiles are then
 * updated, a new checks directory becomes the inspector's log base, progress is announced, the
 * action and gossip workers run, and reports are written through a pre-checks ReportAssistant.
 * Next, the results are scanned against the job queue. Execution errors end the phase with
 * ERROR1316, and any pre-check blockers end it with ERROR1303. The ChecksToolBox owned here is
 * exposed through getChecksToolBox, the finally block always sets the check status, and stopNow
 * marks an external stop before stopping the tool box.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Responsible for pre-checks execution
 *
 */
class PreChecks extends BackBone implements Checkable, Stoppable {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final PFileActions pFileActions;
    private final ChecksToolBox checksToolBox;
    private final BlockingQueue<String> queue;
    /**
     * Set by stopNow. When an interrupt arrives, this flag turns it into ERROR1314.
     */
    private boolean interruptedExternally = false;

    /**
     * Constructor, initializes the phase control
     *
     * @param uc        upgrade config
     * @param logger    logger
     * @param queue     job queue
     * @param jobId     job id
     */
    PreChecks(UpgradeConfig uc, UpgLogger logger, BlockingQueue<String> queue, int jobId) {
        super.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        // PFileActions must exist before the tool box because createPreInstance receives it.
        this.pFileActions = new PFileActions(uc, logger);
        this.checksToolBox = ChecksToolBox.createPreInstance(jobId, uc, logger, pFileActions);
        this.queue = queue;
    }

    /**
     * Executes pre checks
     *
     * @throws AutoUpgException
     */
    @Override
    public void executeChecks() throws AutoUpgException {
        try {
            // Setup runs first because it supplies the inspector that the later steps use for logs
            // and steady data.
            DBUpgradeInspector dbUpgradeInspector = checksToolBox.initialSetup();

            //pfile actions for preupgrades only case
            preUpgradeOnlyPfileActions();

            logger.info(AppContext.lang.entxt("EXECUTING_CHECKS", uc.getDbName()));

            // Each run gets the directory returned by createChecksDir as the inspector's log base.
            dbUpgradeInspector.setLogsBase(checksToolBox.createChecksDir());
            checksToolBox.setModuleLoc(AppContext.lang.txt("DBCHK_PREUPGRADE"));
            logger.info(AppContext.lang.entxt("EXECUTING_COMMANDS", AppContext.lang.entxt("DBCHK_PREUPGRADE")));

            this.checksToolBox.notifyProgress();

            // The action worker is started before the gossip worker. FINISHED_CHECKS is logged
            // once both calls return.
            checksToolBox.startActionWorker();
            checksToolBox.startGossipWorker();
            logger.info(AppContext.lang.entxt("FINISHED_CHECKS", uc.getDbName()));

            // The report combines the inspector's steady data with the checklist held by the tool
            // box, and the ReportAssistant writes them under the pre-checks directory.
            checksToolBox.generateReports(ReportAssistant.newPreChecksAssistant(
                    dbUpgradeInspector.getSteadyData(), checksToolBox.getCheckList(), uc, logger));
            // Results are scanned against the job queue before the error test below, so this scan
            // feeds the isExecutionWithErrors result.
            checksToolBox.scanResults(queue);
            if (checksToolBox.isExecutionWithErrors()) {
                // ERROR1316 passes through the AutoUpgException handler unchanged.
                throw new AutoUpgException(Constants.ERROR1316);
            }

            // check for non-fixables
            String nonFixables = checksToolBox.getPreCheckBlockers(checksToolBox.getCheckList());
            // An empty string means no blockers. A non-empty one names them in the log message.
            if (!nonFixables.equals("")) {
                //set status as ERROR as non fixables exist
                checksToolBox.setExecStatus(1);
                // The AutoUpgException handler below overwrites this message with the exception's
                // own message, which carries the same code.
                checksToolBox.setMsgLoc(Constants.ERROR1303);
                logger.error(AppContext.lang.entxt("FIXUPS_NON_FIXABLE", nonFixables), AppContext.lang.txt("FIXUPS_NON_FIXABLE", nonFixables));
                throw new AutoUpgException(Constants.ERROR1303);
            }
        } catch (InterruptedException e) {
            checksToolBox.setExecStatus(1);
            // An interrupt whose message already carries ERROR1302 is logged as an error and
            // rethrown under that code.
            if (e.getMessage() != null && e.getMessage().contains(Constants.ERROR1302)) {
                checksToolBox.setMsgLoc(e.getMessage() + " " + AppContext.lang.txt("INTERRUPTED_CHECKS", uc.getDbName()));
                logger.error(AppContext.lang.entxt("INTERRUPTED_CHECKS", uc.getDbName()), e, AppContext.lang.txt("INTERRUPTED_CHECKS", uc.getDbName()));
                throw new AutoUpgException(Constants.ERROR1302);
            } else {
                // A manual stop is logged as a warning and reported as ERROR1314. Any other
                // interrupt leaves the handler without throwing, after the status is set to 1.
                if (interruptedExternally) { //job was stopped manually
                    logger.warn(AppContext.lang.entxt("INTERRUPTED_CHECKS", uc.getDbName()), AppContext.lang.txt("INTERRUPTED_CHECKS", uc.getDbName()));
                    throw new AutoUpgException(Constants.ERROR1314);
                }
            }
        } catch (AutoUpgException e) {
            checksToolBox.setExecStatus(1);
            checksToolBox.setMsgLoc(e.getMessage());
            // Only ERROR1303, ERROR1316 and ERROR1318 propagate. Other AutoUpgExceptions only
            // record their message, and a null message is never rethrown.
            if (e.getMessage() != null && (e.getMessage().contains(Constants.ERROR1303) || e.getMessage()
                    .contains(Constants.ERROR1316) || e.getMessage().contains(Constants.ERROR1318))) {
                throw e;
            }
        } catch (Exception e) {
            checksToolBox.setExecStatus(1);
            logger.error(AppContext.lang.entxt("EXCEPTION_ERROR"), e, AppContext.lang.entxt("EXCEPTION_ERROR"));
            // Unexpected exceptions are logged and replaced by ERROR1306.
            throw new AutoUpgException(Constants.ERROR1306);
        } finally {
            // Runs on every path, including rethrows, so the check status always follows the exec
            // status set above.
            checksToolBox.setCheckStatus();
        }
    }

    /**
     * Return the checks tool box instance
     *
     * @return      tool box
     */
    @Override
    public ChecksToolBox getChecksToolBox() {
        return checksToolBox;
    }

    /**
     * Pfile actions performed for the pre-upgrade only case
     */
    private void preUpgradeOnlyPfileActions() throws Exception {
        // The pfiles are updated before the custom pfile step runs. Any exception from either call
        // falls to the generic handler and becomes ERROR1306.
        this.pFileActions.updatePFiles();
        this.pFileActions.customPFiles();
    }

    /**
     * Stops the job by force
     */
    @Override
    public void stopNow() {
        // The flag is set first, so an interrupt caused by stopping the tool box is classed as
        // manual.
        this.interruptedExternally = true;
        this.checksToolBox.stopNow();
    }
}
