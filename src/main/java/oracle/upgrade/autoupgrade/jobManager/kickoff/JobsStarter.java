/*
 * Entry point that creates one dispatcher job per configured database. It first runs the bootstrap
 * validations, then picks the first-run or re-run flow from the settings. That flow receives this
 * object's scheduler and its jobs map, and it fills the map, which `getJobs()` then exposes keyed
 * by lower-cased database name.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.kickoff.verification.InitValidations;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * The class creates a job for each database configured in the settings.
 */

public final class JobsStarter {
    /**
     * Empty until `startMainFlow()` runs; the selected flow populates it.
     */
    private final Map<String, AutoUpgDispatcher> jobs;
    private final ScheduledExecutorService scheduler;
    private final UpgLogger logger;

    /**
     * Public constructor.
     *
     * @param scheduler Scheduler service.
     * @param logger    The error logger.
     */
    public JobsStarter(final ScheduledExecutorService scheduler, final UpgLogger logger) {
        this.jobs = new HashMap<>();
        this.scheduler = scheduler;
        this.logger = logger;
    }


    /**
     * main flow for jobs launcher
     */
    public void startMainFlow() {
        // create the validation service and trigger it
        final InitValidations validations = InitValidations.createInstance(AutoUpgMain.settings);
        // Validations run before any flow is chosen, so any failure they raise prevents every
        // launch.
        validations.runBootstrapValidations();

        // create the flow to run
        final AbstractFlow flow;
        if (AutoUpgMain.settings.isFirstExecution()) {
            this.logger.info(AppContext.lang.entxt("JS_16"));
            // a run starts with the global before action; a resumed run already had it
            ActionsExecutor.runGlobalBeforeAction(AutoUpgMain.settings, this.logger);
            flow = new FirstExecutionFlow(this.logger, this.scheduler, this.jobs);
        } else {
            this.logger.info(AppContext.lang.entxt("JS_17"));
            flow = new ReExecutionFlow(this.logger, this.scheduler, this.jobs);
        }

        // execute the flow
        flow.executeWorkFlow();
    }

    /**
     * Returns the live map, so later changes are visible to callers and changes by callers affect
     * this object.
     */
    public Map<String, AutoUpgDispatcher> getJobs() {
        return this.jobs;
    }
}
