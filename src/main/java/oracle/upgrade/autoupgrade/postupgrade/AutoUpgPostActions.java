/*
 * Runs the post-upgrade stage of one job. It makes sure the POSTUPGRADE directory exists, runs
 * PostActions' fixed steps with a stage logger writing postupgrade.log, and, only if those steps
 * return 0, runs the user-defined after action when one is configured. Each failure is turned into
 * an AutoUpgException with its own error code. The finally block always logs END to the job logger
 * and stops the stage logger.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.File;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;

import static oracle.upgrade.commons.context.AppContext.lang;
import static oracle.upgrade.commons.context.Constants.ERROR1500;
import static oracle.upgrade.commons.context.Constants.ERROR1510;
import static oracle.upgrade.commons.context.Constants.ERROR1511;

/**
 * Launcher class for Post Upgrade actions.
 *
 *
 */
public class AutoUpgPostActions extends BackBone {

    private final UpgradeConfig uc;
    // job orchestrator logger
    private final UpgLogger jobLogger;
    // local POSTUPGRADE logger
    private final UpgLogger logger;
    // job ID for current execution of AutoUpgrade
    private final int jobId;

    /**
     * Constructor
     * @param uc - Instance of UpgradeConfig
     * @param jobLogger - Instance of UpgLogger
     * @param jobId - jobId of the current job.
     */
    public AutoUpgPostActions(UpgradeConfig uc, UpgLogger jobLogger, int jobId) {
        this.jobId = jobId;
        // The job id goes to BackBone through setJobId and is also kept in a field so it can be
        // passed on to PostActions.
        setJobId(jobId);
        this.uc = uc;
        this.jobLogger = jobLogger;
        // The stage logger appends to postupgrade.log in the POSTUPGRADE directory and shares the
        // job logger's local and incident loggers.
        logger = new UpgLoggerBuilder(uc.path(Directories.POSTUPGRADE_DIR.name())).newAppender("postupgrade.log")
                .shareLocalLoggers(jobLogger).shareIncidentLoggers(jobLogger).create();
    }

    /**
     * Method to run post Actions.
     * @throws AutoUpgException - AutoUpgException
     */
    public void runPostActions() throws AutoUpgException {
        try {
            jobLogger.info(lang.entxt("START"));

            File file = new File(uc.path(Directories.POSTUPGRADE_DIR.name()));
            // mkdirs is tried only when the directory is missing. A failure to create it is
            // reported to the job logger and ends the stage with ERROR1510.
            if (!file.exists() && !file.mkdirs()) {
                jobLogger.error("It was not possible to create " + Directories.POSTUPGRADE_DIR.name() + " error " + ERROR1510);
                throw new AutoUpgException(ERROR1510);
            }
            PostActions postActions = new PostActions(uc, logger, jobId);
            logger.info(lang.entxt("EXECUTING_POSTUPGRADE"));
            int runPostUpgradeActions = postActions.runPostActions();

            // PostActions returns 0 on success and 11 on failure. Any non-zero code updates the
            // message, logs to both loggers and raises ERROR1500, so the after action never runs.
            if (runPostUpgradeActions != 0) {
                updateMessage(lang.entxt("POSTACTIONS_FAIL"));
                logger.error(lang.entxt("RETURN_ERROR"), lang.entxt("RETURN_ERROR"));
                jobLogger.error(lang.entxt("RETURN_ERROR"), lang.entxt("RETURN_ERROR"));
                throw new AutoUpgException(ERROR1500);
            }

            if (uc.getAfterAction().isUndefined()) {
                logger.info("No postupgrade user action defined");
            } else {
                logger.info("Executing after upgrade user-defined action " + uc.getAfterAction().getScript() + " critical " + uc.getAfterAction().isCritical());
                try {
                    // Only an IllegalStateException from the after action is mapped to ERROR1511.
                    // Other unchecked exceptions propagate unchanged, but the finally block still
                    // runs.
                    ActionsExecutor.runAfterAction(uc, logger);
                } catch (IllegalStateException e){
                    throw new AutoUpgException(ERROR1511);
                }
            }
        } finally {
            jobLogger.info(lang.entxt("END"));
            // The stage logger is stopped on both normal return and exception, so it must not be
            // used after runPostActions.
            logger.stopStageLogger();
        }
    }
}
