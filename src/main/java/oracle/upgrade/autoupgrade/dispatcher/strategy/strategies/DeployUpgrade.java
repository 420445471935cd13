/*
 * Strategy of UPGRADE mode: the job runs DBUPGRADE, POSTCHECKS then POSTFIXUPS on a database
 * already started from the target home. A resumed job skips the stages it already finished. exec
 * and killJob forward to the helper.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DeployExecuteHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DeployUpgrade implements IExecuteTask {
    private final DeployExecuteHelper dpe;

    public DeployUpgrade(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgChecks auto, AutoUpgrade autoUpgrade) {
        Queue<String> queue = new LinkedList<>(Arrays.asList(Stage.DBUPGRADE.toString(), Stage.POSTCHECKS.toString(),
                Stage.POSTFIXUPS.toString()));
        this.dpe = new DeployExecuteHelper(uc, jobId, logger, queue, new ExecutionWrapper(uc, logger, jobId, auto, autoUpgrade));
    }

    @Override
    public void exec() throws AutoUpgException {
        dpe.executeDeployUpgrade(DeployMode.UPGRADE.name());
    }

    public void killJob() throws AutoUpgException {
        dpe.killStage();
    }
}
