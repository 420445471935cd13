/*
 * One step of the post-upgrade stage. PostActions runs its steps in order, shows getMessage while a
 * step runs, and gathers every step's details (English and localized) for the logs and the status,
 * whether the step succeeded or not.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * A post-upgrade step.
 */
public interface PostUpgradeStep {

    /**
     * Runs the step.
     *
     * @throws AutoUpgException if the step failed; the other steps still run
     */
    void executeStep() throws AutoUpgException;

    /**
     * @return the status message shown while the step runs
     */
    String getMessage();

    /**
     * @return the localized summary of the step's result
     */
    String getDetails();

    /**
     * @return the English summary of the step's result
     */
    String getENDetails();
}
