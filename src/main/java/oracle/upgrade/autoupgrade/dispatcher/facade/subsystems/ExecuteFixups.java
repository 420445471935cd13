/*
 * Runs the fixup stage, either before or after the upgrade depending on the stage set through
 * setStage. The stage decides whether it connects to the source database (PREFIXUPS) or the target
 * database (any other value). Fixups run only when the deploy setting is on. For a CDB, the PDB
 * seed is switched to read-write before the fixups and back to read-only afterwards if the
 * database is still open. runFixups picks the checklist file, calls AutoUpgChecks.runDBFixups, and
 * records running and finished states, logging failures and rethrowing them.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecuteFixups extends BackBone implements IExecFacade {

    private UpgradeConfig uc;
    private AutoUpgChecks auto;
    private UpgLogger logger;
    /**
     * Null until setStage is called. A null stage falls into the target-database branch, because
     * only PREFIXUPS selects the source.
     */
    private Stage stage;

    public ExecuteFixups(UpgradeConfig uc, AutoUpgChecks auto, int jobId, UpgLogger logger) {
        this.setJobId(jobId);
        this.auto = auto;
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStage() throws AutoUpgException {

        Database database;
        if (stage == Stage.PREFIXUPS) {
            database = Database.useSource(logger, uc, this.getJob().getStageName());
        } else {
            database = Database.useTarget(logger, uc, this.getJob().getStageName());
        }
        // Always recorded, even when deploy is off and no fixups run afterwards.
        this.updateAllFields(stage,
                Operation.PREPARING, Status.FINISHED,
                AppContext.lang.txt("STARTING_FIXUPS"));
        this.setName(uc.getDbName() + " FIXUPS");
        // Outcomes: CDB with deploy on gets the seed handling around the fixups. Non-CDB with
        // deploy on runs the fixups directly. With deploy off, only the status update and job name
        // above take effect.
        if (uc.isCdb() && AutoUpgMain.settings.isDeploy()) {
            // The seed open mode is logged before and after the switch, so the log shows whether
            // the read-write change took effect.
            DBOpenMode openMode = DispatcherDBHelper.checkOpenModeSeed(database, logger);
            logger.info(AppContext.lang.entxt("PDB_SEED_OPEN_BEFORE_RW", openMode));
            DispatcherDBHelper.setReadWriteSeed(database, logger);
            openMode = DispatcherDBHelper.checkOpenModeSeed(database, logger);
            logger.info(AppContext.lang.entxt("PDB_SEED_OPEN_AFTER_RW", openMode));
            runFixups();
            // The seed is returned to read-only only if the database is still open after the
            // fixups. If runFixups throws, this block is skipped entirely.
            if (database.isDBOpened(false)) {
                DispatcherDBHelper.setReadOnlySeed(database, logger);
                openMode = DispatcherDBHelper.checkOpenModeSeed(database, logger);
                logger.info(AppContext.lang.entxt("PDB_SEED_OPEN_AFTER_RO", openMode));
            }
        } else if (AutoUpgMain.settings.isDeploy()) {
            runFixups();
        }
    }

    private void runFixups() throws AutoUpgException {
        // The job context value is the default checklist and is replaced by the configured file
        // whenever the config holds anything other than "N/A".
        String ckFile = getJobContext(Parameters.CHECKLIST.val());

        // Example: a config value of "N/A" keeps the job context checklist, while a value such as
        // "/tmp/ck.cfg" overrides it.
        if (!uc.getCheckListFile().equals("N/A")) {
            ckFile = uc.getCheckListFile();
        }
        logger.info(AppContext.lang.entxt("FIXUPS_CHECKLIST_FILE", ckFile),
                AppContext.lang.txt("FIXUPS_CHECKLIST_FILE", ckFile));
        try {
            logger.info(AppContext.lang.entxt("STARTING_FIXUPS"));
            this.updateAllFields(stage,
                    Operation.EXECUTING, Status.RUNNING,
                    AppContext.lang.txt("STARTING_FIXUPS"));
            auto.runDBFixups(stage, ckFile);
            logger.info(AppContext.lang.entxt("FIXUPS_SUCCESSFUL"));
            // Marks FINISHED only after runDBFixups returns. Both catch blocks rethrow without
            // touching the stage status.
            this.updateAllFields(stage, Operation.EXECUTING,
                    Status.FINISHED, AppContext.lang.txt("FIXUPS_SUCCESSFUL"));
        } catch (AutoUpgException ex) {
            logger.error(AppContext.lang.entxt("DBFIXUPS_ENDED_UNSUCCESSFULLY"));
            throw ex;
        } catch (Exception ex) {
            // Through precise rethrow, only unchecked exceptions reach this block, because
            // AutoUpgException is the only checked type the try body declares and it is caught
            // above.
            logger.error(AppContext.lang.entxt("DBFIXUPS_ENDED_UNSUCCESSFULLY_DUE_TO", ex.getMessage()));
            throw ex;
        }
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }
}
