/*
 * Chooses and runs the pre- or post-upgrade check flow, then the matching fixup flow, for one
 * database job, and can stop both. The two flows share state through the checks flow's toolbox.
 * runDBChecks must therefore run on the same instance before runDBFixups, and killSwitch stops
 * only the flows created so far.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public final class AutoUpgChecks {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;
    private final BlockingQueue<String> queue;
    private Checkable checksFlow = null;
    private Fixable fixFlow = null;

    public AutoUpgChecks(UpgradeConfig uc, UpgLogger logger, int jobId, BlockingQueue<String> queue) {
        this.jobId = jobId;
        this.logger = Objects.requireNonNull(logger);
        this.uc = Objects.requireNonNull(uc);
        this.queue = queue;
    }

    /**
     * Only PRECHECKS and POSTCHECKS are accepted; any other stage throws IllegalArgumentException
     * carrying the stage name. Each call replaces the previous checks flow.
     */
    public void runDBChecks(Stage stage) throws AutoUpgException {
        if (stage == Stage.PRECHECKS) {
            checksFlow = new PreChecks(uc, logger, queue, jobId);
        } else if (stage == Stage.POSTCHECKS){
            checksFlow = new PostChecks(uc, logger, queue, jobId);
        } else {
            throw new IllegalArgumentException(stage.name());
        }
        checksFlow.executeChecks();
    }

    /**
     * The fixup flow receives the toolbox of the checks flow built by the last runDBChecks call,
     * which is how fixups see the inspector and results the checks produced.
     */
    public void runDBFixups(Stage stage, String checkListFile) throws AutoUpgException {
        // A job resumed at its fixups ran its checks in an earlier run: the fixups then get the
        // toolbox of a checks flow that has not run, which sets itself up when they start.
        if (checksFlow == null) {
            checksFlow = stage == Stage.POSTFIXUPS ? new PostChecks(uc, logger, queue, jobId)
                    : new PreChecks(uc, logger, queue, jobId);
        }
        if (stage == Stage.PREFIXUPS) {
            fixFlow = new PreFixups(uc, logger, checkListFile, queue, jobId, checksFlow.getChecksToolBox());
        } else if (stage == Stage.POSTFIXUPS){
            fixFlow = new PostFixups(uc, logger, checkListFile, queue, jobId, checksFlow.getChecksToolBox());
        } else {
            throw new IllegalArgumentException(stage.name());
        }
        fixFlow.executeFixups();
    }

    /**
     * Either flow may still be null if its run method was never called, hence the separate null
     * checks.
     */
    public void killSwitch() {
        if (checksFlow != null) {
            checksFlow.stopNow();
        }
        if (fixFlow != null) {
            fixFlow.stopNow();
        }
    }

}
