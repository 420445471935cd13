/*
 * One stage of a job, as the ExecutionWrapper runs it.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.interfaces;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public interface IExecFacade {

    void executeStage() throws AutoUpgException;
}
