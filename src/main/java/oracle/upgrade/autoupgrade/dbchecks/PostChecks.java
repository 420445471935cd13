/*
 * Runs the post-upgrade checks for one job through a ChecksToolBox built with its own
 * PFileActions. executeChecks sets up the inspector, points its logs at a new checks directory,
 * starts the action and gossip workers, builds the post-checks report and queues any runtime
 * errors. Its finally block writes the check status on every path. stopNow records the external
 * stop before forwarding it, so an interruption seen in executeChecks can be told apart from other
 * interrupts.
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
 * Handler for the complete logic of post checks.
 */
class PostChecks extends BackBone implements Checkable {
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final ChecksToolBox checksToolBox;
    private final BlockingQueue<String> queue;
    // to implement stopNow.
    private boolean interruptedExternally = false;

    PostChecks(UpgradeConfig uc, UpgLogger logger,
               BlockingQueue<String> queue,
               int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        PFileActions pFileActions = new PFileActions(uc, logger);
        checksToolBox = ChecksToolBox.createPostInstance(jobId, uc, logger, pFileActions);
        this.queue = queue;
    }

    @Override
    public void executeChecks() throws AutoUpgException {
        try {
            DBUpgradeInspector dbUpgradeInspector = checksToolBox.initialSetup();
            logger.info(AppContext.lang.entxt(
                    "EXECUTING_COMMANDS", AppContext.lang.entxt("DBCHK_POSTUPGRADE")));
            dbUpgradeInspector.setLogsBase(checksToolBox.createChecksDir());
            checksToolBox.setModuleLoc(AppContext.lang.txt("DBCHK_POSTUPGRADE"));
            checksToolBox.notifyProgress();
            checksToolBox.startActionWorker();
            checksToolBox.startGossipWorker();
            logger.info(AppContext.lang.entxt("FINISHED_CHECKS", uc.getDbName()));
            checksToolBox.generateReports(ReportAssistant.newPostChecksAssistant(
                    dbUpgradeInspector.getSteadyData(), checksToolBox.getCheckList(),
                    uc, logger));
            checksToolBox.scanResults(queue);
            if (checksToolBox.isExecutionWithErrors()) {
                throw new AutoUpgException(Constants.ERROR1316);
            }
        } catch (InterruptedException e) {
            checksToolBox.setExecStatus(1);
            // An interrupt whose message contains ERROR1302 is recorded for the status and
            // rethrown as ERROR1302. Otherwise an external stop becomes ERROR1314, and any other
            // interrupt lets the method return normally with execStatus 1.
            if (e.getMessage() != null && e.getMessage().contains(Constants.ERROR1302)) {
                checksToolBox.setMsgLoc(e.getMessage() + " " + AppContext.lang.txt("INTERRUPTED_CHECKS",
                        uc.getDbName()));
                logger.error(AppContext.lang.entxt("INTERRUPTED_CHECKS", uc.getDbName()),
                        e, AppContext.lang.txt("INTERRUPTED_CHECKS", uc.getDbName()));
                throw new AutoUpgException(Constants.ERROR1302);
            } else {
                if (interruptedExternally) {
                    logger.warn(AppContext.lang.entxt("INTERRUPTED_CHECKS", uc.getDbName()),
                            AppContext.lang.txt("INTERRUPTED_CHECKS", uc.getDbName()));
                    throw new AutoUpgException(Constants.ERROR1314);
                }
            }
        } catch (AutoUpgException e) {
            checksToolBox.setExecStatus(1);
            checksToolBox.setMsgLoc(e.getMessage());
            // Every AutoUpgException marks the run failed and stores its message for the status.
            // Only ERROR1303, ERROR1316 and ERROR1318 propagate; the others are absorbed here.
            if (e.getMessage()!=null && (
                            e.getMessage().contains(Constants.ERROR1303) ||
                            e.getMessage().contains(Constants.ERROR1316) ||
                            e.getMessage().contains(Constants.ERROR1318) ) ) {
                throw e;
            }
        } catch (Exception e) {
            // Unexpected exceptions are logged and surfaced as ERROR1308.
            checksToolBox.setExecStatus(1);
            logger.error(AppContext.lang.entxt("EXCEPTION_ERROR"), e,
                    AppContext.lang.entxt("EXCEPTION_ERROR"));
            throw new AutoUpgException(Constants.ERROR1308);
        } finally {
            // Runs after the catch blocks have recorded execStatus and msgLoc, so the status
            // written sees them on every exit path.
            checksToolBox.setCheckStatus();
        }
    }

    @Override
    public ChecksToolBox getChecksToolBox() {
        return checksToolBox;
    }

    @Override
    public void stopNow() {
        // Set before forwarding the stop, so the InterruptedException handler in executeChecks
        // treats the interrupt as an external stop.
        interruptedExternally = true;
        checksToolBox.stopNow();
    }
}
