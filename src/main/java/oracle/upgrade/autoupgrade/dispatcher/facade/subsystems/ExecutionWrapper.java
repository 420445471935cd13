/*
 * Gives the dispatcher one method per upgrade stage, so callers never build the stage objects
 * themselves. Most methods create a fresh stage object on every call and run it at once. The
 * ExecuteDbChecks object is created once and kept, so killTask can stop the same checks that
 * executeDbChecks started. The constructor that takes an AutoUpgrade sets isAnalyze to false and
 * supplies the upgrade engine. The four-argument constructor sets isAnalyze to true and leaves
 * autoUpgrade null, so executeDbUpgrade and a DBUPGRADE kill need the five-argument constructor.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ExecutionWrapper {

    private final ExecuteDbChecks dbChecks;
    private final AutoUpgrade autoUpgrade;
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final AutoUpgChecks auto;
    private final boolean isAnalyze;
    private final int jobId;

    public ExecutionWrapper(UpgradeConfig uc, UpgLogger logger, int jobId, AutoUpgChecks auto, AutoUpgrade autoUpgrade) {
        this.isAnalyze = false;
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
        this.auto = auto;
        this.autoUpgrade = autoUpgrade;
        // Built without a stage, so executeDbChecks must supply one before the checks run.
        this.dbChecks = new ExecuteDbChecks(uc, auto, jobId, logger);
    }

    public ExecutionWrapper(UpgradeConfig uc, UpgLogger logger, int jobId, AutoUpgChecks auto) {
        this.isAnalyze = true;
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
        this.auto = auto;
        this.autoUpgrade = null;
        // Starts as PRECHECKS, but executeDbChecks replaces it with whatever stage it is given.
        this.dbChecks = new ExecuteDbChecks(uc, auto, jobId, logger, Stage.PRECHECKS);
    }

    public void executePreupgrade() throws AutoUpgException {
        ExecutePreupgrade preup = new ExecutePreupgrade(jobId, uc, logger);
        preup.executeStage();
    }

    /**
     * The stage is set on the shared instance before running. A later call with another stage,
     * such as POSTCHECKS, reuses the same object and AutoUpgChecks.
     */
    public void executeDbChecks(Stage stage) throws AutoUpgException {
        dbChecks.setStage(stage);
        dbChecks.executeStage();
    }

    public void executeGRP() throws AutoUpgException {
        ExecuteGRP grp = new ExecuteGRP(uc, logger, jobId);
        grp.executeStage();
    }

    public void executeFixups(Stage stage) throws AutoUpgException {
        ExecuteFixups executeFixups = new ExecuteFixups(uc, auto, jobId, logger);
        executeFixups.setStage(stage);
        executeFixups.executeStage();
    }

    /**
     * Returns a new instance on each call, so every use opens a new drain logger and a new source
     * Database connection object.
     */
    private ExecuteDrain drainInstance() {
        return new ExecuteDrain(uc, logger, jobId);
    }

    public void executeDrain() throws AutoUpgException {
        drainInstance().executeStage();

    }

    /**
     * Passes the field as it stands, which is null when this wrapper was built with the
     * four-argument constructor.
     */
    private ExecuteDbUpgrade dbUpgradeInstance() {
        return new ExecuteDbUpgrade(uc, jobId, logger, autoUpgrade);
    }

    public void executeDbUpgrade() throws AutoUpgException {
        dbUpgradeInstance().executeStage();
    }

    public void executePostUpgrade() throws AutoUpgException {
        ExecutePostUpgrade postUpgrade = new ExecutePostUpgrade(uc, logger, jobId);
        postUpgrade.executeStage();        
    }

    public void executeNonCDBToPDB() throws AutoUpgException {
        ExecuteNonCDBToPDB nonCDBToPDB = new ExecuteNonCDBToPDB(uc, logger, jobId);
        nonCDBToPDB.executeStage();
    }

    /**
     * The Windows service reinstate runs first for any stage whose value is at least DRAIN's, and
     * it runs before the switch. It therefore still happens when the switch then rejects the stage
     * with ERROR1605. The check stages stop the shared dbChecks thread. DBUPGRADE builds a new
     * ExecuteDbUpgrade around the same AutoUpgrade, which aborts the run in progress. Any other
     * stage throws.
     */
    public String killTask(Stage stage) throws AutoUpgException {
        String processKilled = "";
        if (stage.getVal() >= Stage.DRAIN.getVal() && Constants.IS_WINDOWS) {
            this.drainInstance().reinstateWindowsServices();
        }
        switch (stage) {
            case PRECHECKS:
            case PREFIXUPS:
            case POSTCHECKS:
            case POSTFIXUPS:
                this.dbChecks.killThread();
                break;
            case DBUPGRADE:
                this.dbUpgradeInstance().killUpgrade();
                break;
            default:
                throw new AutoUpgException(Constants.ERROR1605);
        }
        // Reached only for the check stages and DBUPGRADE. The message starts with the stage's
        // toString text.
        processKilled = stage.toString() + " " + "process was killed successfully.";
        return processKilled;
    }

}
