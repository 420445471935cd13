/*
 * Runs a fixed list of post-upgrade steps in order: Oratab, NetworkFiles, PasswordFile, then a
 * DBState. Stage progress and details are updated after each step, and a final JSON status is
 * recorded. A failing step does not stop the rest: the first AutoUpgException is kept, rethrown
 * after every step has run, and turned into return code 11 by runPostActions. Step detail text is
 * gathered from all steps in English and localized forms for the logs and the status.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.StagePostUpgradeProgress;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

import static oracle.upgrade.commons.context.AppContext.lang;
import static oracle.upgrade.commons.context.Constants.FILE_SEP;
import static oracle.upgrade.commons.context.Constants.NEW_LINE;

/**
 * This module executes the post-upgrade actions.
 *
 *
 */
public class PostActions extends BackBone {

    /**
     * The lower-cased name is the key used both to look up this job's progress and to write its
     * JSON status.
     */
    private final String dbName;
    // abstraction to manage status
    private final ManageStatus manageStatus;
    private final UpgLogger logger;
    /**
     * The user log path is shown in the status reason for both success and failure.
     */
    private final String dispUserLog;

    /**
     * Define individual status of Post-Upgrade Actions
     */
    public enum PostStatus {
        PENDING,
        SUCCESS,
        FAILURE
    }

    /**
     * List order is execution order, and DBState is always added last.
     */
    private final List<PostUpgradeStep> postUpgradeSteps = new ArrayList<>();

    /**
     * Constructor
     *
     * @param upgcfg the UpgradeConfig
     * @param logger the logger
     * @param jobId  the jobId of this operation
     */
    public PostActions(UpgradeConfig upgcfg, UpgLogger logger, int jobId) {
        this.setJobId(jobId);
        this.logger = logger;
        this.dbName = upgcfg.getDbName().toLowerCase();
        this.manageStatus = ManageStatus.getInstance();

        postUpgradeSteps.add(new Oratab(upgcfg, logger));
        postUpgradeSteps.add(new NetworkFiles(upgcfg, logger));
        postUpgradeSteps.add(new PasswordFile(upgcfg, logger));

        try {
            // If the saved DBState cannot be deserialized, an empty DBState is added instead, so
            // the list always holds four steps.
            DBState dbState = DBState.deserialize(logger, upgcfg);
            postUpgradeSteps.add(dbState);
        } catch (AutoUpgException e) {
            postUpgradeSteps.add(new DBState());
        }
        dispUserLog = upgcfg.path(Directories.JOB_DIRECTORY.name()) + FILE_SEP + "autoupgrade_" + getJob().getLogExtension() + "_user.log";
        logger.info(NEW_LINE +
                lang.entxt("DBNAME") + dbName + NEW_LINE +
                lang.entxt("SID") + upgcfg.getSID() + NEW_LINE +
                lang.entxt("SRCHOME") + upgcfg.getSourceHome() + NEW_LINE +
                lang.entxt("TGTHOME") + upgcfg.getTargetHome() + NEW_LINE
        );
    }

    /**
     * Main entry point to execute post-upgrade actions.
     *
     * @return 0 If success
     * 11 if failed
     */
    int runPostActions() {
        // PREPARING is marked FINISHED right away, then EXECUTING is set to RUNNING before the
        // steps start.
        updateAllFields(Stage.POSTUPGRADE, Operation.PREPARING, Status.FINISHED, "");
        logger.info(lang.entxt("START"));

        updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.RUNNING, "");
        int retStat;
        try {
            retStat = upgPostActionsDriver();
        } catch (AutoUpgException e) {
            // upgPostActionsDriver returns only 0 or throws, so 11 is the only failure code this
            // method produces.
            retStat = 11;
        }

        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Selects and runs PostUpgrade steps
     * @throws AutoUpgException if one of the steps threw exception
     */
    private int upgPostActionsDriver() throws AutoUpgException {

        logger.info(lang.entxt("START"));
        AutoUpgException firstException = null;

        // The stage progress for this database is cast to StagePostUpgradeProgress. A progress
        // object of another type would raise a ClassCastException here.
        StagePostUpgradeProgress progress = (StagePostUpgradeProgress) manageStatus.getManageProgress()
                .getProgress()
                .getJob(dbName)
                .getStageProgress(Stage.POSTUPGRADE.name());

        // A double avoids integer division. With four steps, progress goes 25, 50, 75, 100.
        double stepsDone = 0;

        for (PostUpgradeStep step : postUpgradeSteps) {
            try {
                updateMessage(step.getMessage());
                step.executeStep();
            } catch (AutoUpgException e) {
                // Only the first failure is kept for rethrowing. Later failures show up only in
                // the step details.
                if (firstException == null) {
                    firstException = e;
                }
            } finally {
                // Progress advances in finally, so a failed step still counts toward 100.
                progress.update((int) ((++stepsDone / postUpgradeSteps.size()) * 100), getDetails());
                updateDetails(getDetails());
            }
        }
        updateMessage("");
        // The status is written before the exception is rethrown, so the JSON status records the
        // failure even though the exception propagates.
        writeStatusLog(firstException);
        if (firstException != null) {
            String msgeng = lang.entxt("POST_UPGRADE_EXCEPTION", dbName);
            String msgloc = lang.txt("POST_UPGRADE_EXCEPTION", dbName);
            logger.error(msgeng, firstException, msgloc);
            logger.error(getENDetails(), getDetails());
            throw firstException;
        }
        logger.info(getENDetails(), getDetails());
        logger.info(lang.entxt("STOP"));
        return 0;
    }

    /**
     * Joins every step's English details, each followed by two line breaks.
     */
    private String getENDetails() {
        StringBuilder details = new StringBuilder();
        for (PostUpgradeStep step : postUpgradeSteps) {
            details.append(step.getENDetails())
                    .append(NEW_LINE)
                    .append(NEW_LINE);
        }
        return details.toString();
    }

    /**
     * Same layout as getENDetails, but built from each step's localized details.
     */
    private String getDetails() {
        StringBuilder details = new StringBuilder();
        for (PostUpgradeStep step : postUpgradeSteps) {
            details.append(step.getDetails())
                    .append(NEW_LINE)
                    .append(NEW_LINE);
        }
        return details.toString();
    }

    /**
     * Generate/update job log
     */
    private void writeStatusLog(AutoUpgException exception) {
        final String errorMessage;
        try {
            if (exception == null) {
                String msgeng = lang.entxt("RETURN_SUCCESS");
                String msgloc = lang.txt("RETURN_SUCCESS");
                logger.info(msgeng, msgloc);
                updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.FINISHED, msgloc);
                manageStatus.writeJsonStatus(dbName, getJob().getStageName(),
                        0,
                        msgloc, lang.txt("POSTUPG_REASON", lang.txt("SUCCEEDED"), "[" + dispUserLog + "]"), lang.txt("NONE"), msgloc, false, lang.txt("NONE")
                );
            } else {
                // A null or empty message falls back to the stack trace text. The raw message is
                // still passed separately to writeJsonStatus.
                if (exception.getMessage() == null || exception.getMessage().equals("")) {
                    errorMessage = Arrays.toString(exception.getStackTrace());
                } else {
                    errorMessage = exception.getMessage();
                }
                String msgeng = lang.entxt("RETURN_ERROR") + NEW_LINE + NEW_LINE + getENDetails();
                String msgloc = lang.txt("RETURN_ERROR") + NEW_LINE + NEW_LINE + getDetails();
                logger.error(msgeng, msgloc);
                updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.FINISHED, msgloc);
                manageStatus.writeJsonStatus(dbName, getJob().getStageName(),
                        11,
                        msgloc, lang.txt("POSTUPG_REASON", lang.txt("FAILED"), "[" + dispUserLog + "]"), lang.txt("MANUAL"), exception.getMessage(), true, errorMessage
                );
            }
        } catch (UpgException e) {
            // An UpgException from the status updates is only logged as a warning, so a status
            // write failure does not change the outcome of the steps.
            String msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE"));
            String msgloc = lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
            logger.warn(msgeng, e, msgloc);
        }
    }
}
