/*
 * Strategy of ANALYZE mode: the job runs the PRECHECKS stage only, through the analyze wrapper,
 * which has no upgrade engine. exec and killJob forward to the helper.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.LinkedList;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DeployExecuteHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class AnalyzeDBS implements IExecuteTask {
    private final DeployExecuteHelper dpe;

    public AnalyzeDBS(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgChecks auto) {
        Queue<String> queue = new LinkedList<>();
        queue.add(Stage.PRECHECKS.toString());
        this.dpe = new DeployExecuteHelper(uc, jobId, logger, queue, new ExecutionWrapper(uc, logger, jobId, auto));
    }

    @Override
    public void exec() throws AutoUpgException {
        dpe.executeAnalyze();
    }

    public void killJob() throws AutoUpgException {
        dpe.killStage();
    }
}
