/*
 * Chooses one strategy object from the global deploy mode and runs it through a shared Context,
 * logging and rethrowing any failure. The constructor only stores the configuration, the checks
 * object and the upgrade collaborators. executeDispatcher builds an AnalyzeDBS, DeployFixUps,
 * DeployUpgrade or DeployDBS from them, stores it in ctx and hands ctx to callExecuteContext.
 * Because ctx is a field holding the strategy last set, killCtx can later reach that same strategy
 * and call its killJob. A mode outside the four known ones is logged and turned into an
 * AutoUpgException.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.AnalyzeDBS;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.Context;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.DeployDBS;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.DeployFixUps;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.DeployUpgrade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This class executes the context logic (STRATEGY PATTERN) for the selected deploy mode.
 */
public class DispatcherExecuteContext extends BackBone {

    private final UpgradeConfig upgCfg;
    private final AutoUpgChecks auto;
    private final AutoUpgrade autoUpgrade;
    private final UpgLogger logger;

    /**
     * Shared by executeDispatcher and killCtx; killCtx acts only once this holds one of the four
     * strategy types.
     */
    private final Context ctx = new Context();

    public DispatcherExecuteContext(UpgradeConfig upgCfg, int jobId, UpgLogger logger, AutoUpgChecks auto,
                                    AutoUpgrade autoUpgrade) {
        setJobId(jobId);
        this.logger = logger;
        this.upgCfg = upgCfg;
        this.auto = auto;
        this.autoUpgrade = autoUpgrade;
    }

    public void executeDispatcher() throws AutoUpgException {
        // The mode is read from the static AutoUpgMain.settings on every comparison, so the branch
        // follows whatever the settings hold at call time.
        if (AutoUpgMain.settings.getDepMode().equals(DeployMode.ANALYZE)) {
            logger.info(AppContext.lang.entxt("EXECUTING_ANALYSIS", upgCfg.getDbName()));
            // Analysis is the only strategy built without the AutoUpgrade instance.
            ctx.setContext(new AnalyzeDBS(upgCfg, getJob().getJobId(), logger, auto));
            callExecuteContext("EXECUTING_ANALYSIS", ctx);
        } else if (AutoUpgMain.settings.getDepMode().equals(DeployMode.FIXUPS)) {
            ctx.setContext(new DeployFixUps(upgCfg, getJob().getJobId(), logger, auto, autoUpgrade));
            callExecuteContext("EXECUTING_FIXUPS_OF", ctx);
        } else if (AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE)) {
            ctx.setContext(new DeployUpgrade(upgCfg, getJob().getJobId(), logger, auto, autoUpgrade));
            callExecuteContext("EXECUTING_UPGRADE_OF", ctx);
        } else if (AutoUpgMain.settings.getDepMode().equals(DeployMode.DEPLOY)) {
            ctx.setContext(new DeployDBS(upgCfg, getJob().getJobId(), logger, auto, autoUpgrade));
            callExecuteContext("EXECUTING_DEPLOY", ctx);
        } else {
            // No strategy is set here, so ctx keeps whatever it held before.
            logger.error(AppContext.lang.entxt("DISPATCHER_FAILED"));
            throw new AutoUpgException(AppContext.lang.txt("ERROR"));
        }
    }

    /**
     * The message key is formatted with the database name before running. Only AutoUpgException is
     * caught: it is logged with its cause and rethrown unchanged, while other exceptions pass
     * through without this log line.
     */
    private void callExecuteContext(String message, Context ctx) throws AutoUpgException {
        String dbName = this.upgCfg.getDbName();
        logger.info(AppContext.lang.entxt(message, dbName));
        try {
            ctx.executeCommand();
        } catch (AutoUpgException e) {
            logger.error(AppContext.lang.entxt("DISPATCHER_FAILED_CAUSE", e.getMessage()), e);
            throw e;
        }
    }

    public void killCtx() throws AutoUpgException {
        try {
            // Each known strategy type is cast so its own killJob can be called.
            if (this.ctx.getContext() instanceof DeployDBS) {
                ((DeployDBS) this.ctx.getContext()).killJob();
            } else if (this.ctx.getContext() instanceof DeployUpgrade) {
                ((DeployUpgrade) this.ctx.getContext()).killJob();
            } else if (this.ctx.getContext() instanceof DeployFixUps) {
                ((DeployFixUps) this.ctx.getContext()).killJob();
            }
            else if (this.ctx.getContext() instanceof AnalyzeDBS) {
                ((AnalyzeDBS) this.ctx.getContext()).killJob();
            }
        } catch (Exception e) {
            // Any failure during the kill, checked or runtime, becomes an AutoUpgException whose
            // message is ERROR1602, a '#', then the cause's message.
            throw new AutoUpgException(Constants.ERROR1602 + "#" + e.getMessage());
        }
    }
}
