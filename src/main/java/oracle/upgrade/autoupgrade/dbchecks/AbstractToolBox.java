/*
 * Base for the check and fixup toolboxes: it holds the worker threads, the inspector and the
 * per-container check results that subclasses fill in. It also runs the reporting thread, stops
 * everything on request and builds failure text from a log file. startGossipWorker blocks its
 * caller until the reporter thread ends, so any action thread must already be running before it is
 * called.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The implements {@link Stoppable} this allows the calling class to stop execution on
 * the fly.
 */
class AbstractToolBox extends BackBone implements Stoppable {
    protected Thread actionWorker = null;
    protected Thread gossipWorker = null;
    /**
     * The job's thread, from its wait in startGossipWorker until its flow sets its status; stopNow
     * interrupts it once, so that the flow ends with its stop error.
     */
    protected volatile Thread jobWorker = null;
    protected DBUpgradeInspector dbUpgradeInspector = null;
    /**
     * Keyed by container name; stays null until a subclass's action thread assigns the inspector's
     * results.
     */
    protected Map<String, List<CheckResult>> checkList = null;

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * True only for the PRECHECKS and POSTCHECKS stages, and handed to every Gossip reporter
     * created in startGossipWorker.
     */
    private final boolean checks;

    AbstractToolBox(UpgLogger logger, UpgradeConfig uc, Stage stage) {
        this.logger = logger;
        this.uc = uc;
        this.checks = stage == Stage.PRECHECKS || stage == Stage.POSTCHECKS;
    }

    /**
     * Starts the reporting worker for the running checks/fixups and waits until it finishes.
     */
    void startGossipWorker() throws InterruptedException {
        final int jobId = getJob().getJobId();
        final String name = "rep_checks-" + jobId;
        this.gossipWorker = new Thread(new Gossip(jobId, dbUpgradeInspector, checks), name);

        // The inspector's reporter is initialised before the thread starts; join then holds the
        // caller until the reporter ends. A stop interrupts the caller during that wait, and the
        // InterruptedException ends the caller's stage; join may also return with the interrupt
        // pending when the stopped reporter ends at the same time.
        dbUpgradeInspector.reporterInit();
        jobWorker = Thread.currentThread();
        gossipWorker.start();
        gossipWorker.join();
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    @Override
    public void stopNow() {
        logger.warn(
            AppContext.lang.entxt(
                "INTERRUPTED_CHECKS", uc.getDbName()
            ),
            AppContext.lang.txt(
                "INTERRUPTED_CHECKS", uc.getDbName()
            )
        );
        // The job's thread is interrupted first, while it still waits for the workers. Then
        // whichever worker threads exist are interrupted and shutdownNow is called on each of the
        // inspector's executors, so dbUpgradeInspector must already be set when this runs.
        final Thread job = jobWorker;
        jobWorker = null;
        if (job != null) {
            job.interrupt();
        }
        if (actionWorker != null) {
            actionWorker.interrupt();
        }
        if (gossipWorker != null) {
            gossipWorker.interrupt();
        }
        //noinspection ResultOfMethodCallIgnored
        dbUpgradeInspector.getExecutors().forEach(ExecutorService::shutdownNow);
    }

    public Map<String, List<CheckResult>> getCheckList() {
        return this.checkList;
    }

    /**
     * Returns null when the file is missing or empty and runStatus is not 1. For example, a file
     * with two lines and runStatus 1 with msgloc null gives the joined lines, a space, then the
     * localized ERROR text.
     */
    String failedList(String failedFileName, int runStatus, String msgloc) {
        String failedList = null;
        String msg = msgloc;
        List<String> list = new ArrayList<>();
        File file = new File (failedFileName);
        if (file.exists()) {
            try {
                list.addAll(Utilities.readFileToAry(failedFileName));
            } catch (UpgException e) {
                list.add(e.getMessage());
            } finally {
                // Because this runs in finally, a read failure's message, added in place of the
                // file lines, still becomes the returned text.
                if (list.size() > 0) {
                    failedList = Utilities.list2text(list);
                }
            }
        }
        if (runStatus == 1) {
            if (msgloc == null) {
                msg = AppContext.lang.txt("ERROR");
            }
            if(failedList == null) {
                failedList = msg;
            } else {
                failedList = failedList  + " " + msg;
            }
        }
        return  failedList;
    }
}
