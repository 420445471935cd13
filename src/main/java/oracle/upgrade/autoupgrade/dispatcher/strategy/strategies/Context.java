/*
 * Holder of the strategy chosen for the deploy mode (STRATEGY PATTERN); executeCommand runs the
 * strategy last set.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class Context {

    private IExecuteTask task;

    public void setContext(IExecuteTask task) {
        this.task = task;
    }

    public IExecuteTask getContext() {
        return task;
    }

    public void executeCommand() throws AutoUpgException {
        task.exec();
    }
}
