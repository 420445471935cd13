/*
 * Common part of the file steps of the post-upgrade stage (Oratab, NetworkFiles, PasswordFile):
 * each keeps its status (PENDING until it runs, then SUCCESS or FAILURE) and the exception it
 * failed with, and builds its details from its own message keys, as DBState does.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Status and details of a post-upgrade step.
 */
abstract class AbstractPostUpgradeStep implements PostUpgradeStep {

    protected final UpgradeConfig upgcfg;
    protected final UpgLogger logger;
    /**
     * Message key of the status message, and key of the details: {0} the status, {1} the errors.
     */
    private final String msgKey;
    private final String detailsKey;
    private PostActions.PostStatus status = PostActions.PostStatus.PENDING;
    private AutoUpgException exception;

    AbstractPostUpgradeStep(UpgradeConfig upgcfg, UpgLogger logger, String msgKey, String detailsKey) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.msgKey = msgKey;
        this.detailsKey = detailsKey;
    }

    /**
     * The work of the step.
     *
     * @throws AutoUpgException if it failed
     */
    abstract void runStep() throws AutoUpgException;

    @Override
    public void executeStep() throws AutoUpgException {
        try {
            runStep();
            status = PostActions.PostStatus.SUCCESS;
        } catch (AutoUpgException e) {
            // Kept so that the details show the failure after the stage has moved on.
            status = PostActions.PostStatus.FAILURE;
            exception = e;
            throw e;
        }
    }

    @Override
    public String getMessage() {
        return AppContext.lang.txt(msgKey);
    }

    @Override
    public String getDetails() {
        String errors = status == PostActions.PostStatus.FAILURE ? exception.toString() : AppContext.lang.txt("NONE");
        return AppContext.lang.txt(detailsKey, AppContext.lang.txt(status.name()), errors);
    }

    @Override
    public String getENDetails() {
        String errors = status == PostActions.PostStatus.FAILURE ? exception.toString() : AppContext.lang.entxt("NONE");
        return AppContext.lang.entxt(detailsKey, AppContext.lang.entxt(status.name()), errors);
    }
}
