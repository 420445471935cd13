/*
 * The strategy of one deploy mode: runs the stages of that mode for one job.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public interface IExecuteTask {

    void exec() throws AutoUpgException;
}
