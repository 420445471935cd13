/*
 * Runs the post-upgrade fixup phase for one job, against the target database. It passes the
 * post-fixups directory, the job queue and the checklist location to its own FixesToolBox. It then
 * re-runs the post-upgrade checks through an inspector taken from the shared ChecksToolBox, so
 * that remaining non-fixable issues get evaluated. Finally it records invalid objects for the root
 * and each listed PDB. Every failure marks the fixup tool box with status 1 and maps to an
 * AutoUpgException code, and the finally block always finalizes the fixup status. stopNow sets a
 * flag and forwards the stop to both tool boxes.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Phase control for post-upgrade fixups
 *
 */
class PostFixups extends BackBone implements Fixable, Stoppable {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final String checklistLocation;
    private final ChecksToolBox checksToolBox;
    private final FixesToolBox fixupsToolBox;
    private final BlockingQueue<String> queue;
    /**
     * Set only by stopNow and read only in the InterruptedException handler, where it decides
     * between ERROR1315 and ERROR1300.
     */
    private boolean interruptedExternally = false;

    /**
     * Constructor, initializes attributes
     *
     * @param uc                  upgrade config file
     * @param logger              logger to use
     * @param checklistLocation   the location of checklist file for fixups
     * @param queue               queue to monitor
     * @param jobId               job id from config file
     * @param checksToolBox       instance of checks tool box
     */
    PostFixups(
            UpgradeConfig uc,
            UpgLogger logger,
            String checklistLocation,
            BlockingQueue<String> queue,
            int jobId,
            ChecksToolBox checksToolBox) {
        super.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.checklistLocation = checklistLocation;
        this.checksToolBox = checksToolBox;
        // The fixup tool box is created here in post mode and owned by this phase, while the
        // checks tool box comes from the caller.
        this.fixupsToolBox = FixesToolBox.createPostInstance(jobId, uc, logger);
        this.queue = queue;
    }

    /**
     * Executes post check fixes
     *
     * @throws AutoUpgException
     */
    @Override
    public void executeFixups() throws AutoUpgException {
        // Steps run in a fixed order: apply fixups, re-check, evaluate non-fixables, then record
        // invalid objects, so a failure in any step skips the ones after it.
        try {
            // execute postupgrade fixups
            fixupsToolBox.executeFixups(this.uc.path(Directories.POSTFIXUPS_DIR.name()), queue, checklistLocation,
                    checksToolBox);

            // The inspector is taken from the checks tool box only after the fixups have run, so
            // the re-check sees the database as the fixups left it.
            DBUpgradeInspector
                    dbUpgradeInspector = checksToolBox.initializeDBUI();

            // Re run post upgrade checks to ensure all the fixes are OK
            dbUpgradeInspector.setLogsBase(this.uc.path(Directories.POSTFIXUPS_DIR.name()));

            // The module label is set just before the re-check, so progress shown during the
            // checks carries the post-upgrade fixup label.
            fixupsToolBox.setModuleLoc(AppContext.lang.txt("DBFIX_POSTUPGRADE"));

            //run the fix dbup checks
            Map<String, List<CheckResult> > fixupsListAfterFixes = dbUpgradeInspector.runPostUpgradeChecks();

            // Results gathered after the fixes are weighed against the checks tool box to find
            // issues the fixups could not clear.
            fixupsToolBox.evaluateNonFixables(fixupsListAfterFixes, this.checksToolBox);

            // The post phase opens the target database, while PreFixups opens the source.
            Database database = Database.useTarget(logger, uc, Stage.POSTFIXUPS.name());
            // In a CDB the root container is passed by the name "CDB$ROOT". A non-CDB passes null.
            database.createInvalidObjectTable(uc.isCdb() ? "CDB$ROOT" : null, Stage.POSTFIXUPS);

            // Each listed PDB name gets its own call. When the database is not a CDB, every
            // iteration passes null as the container.
            for (String container : uc.getPdbNamesList()) {
                database.createInvalidObjectTable(uc.isCdb() ? container : null, Stage.POSTFIXUPS);
            }
        } catch (InterruptedException e) {
            fixupsToolBox.setExecStatus(1);
            fixupsToolBox.setMsgLoc(AppContext.lang.txt("INTERRUPTED_FIXUPS", uc.getDbName()));
            this.logger.error(AppContext.lang.entxt("INTERRUPTED_FIXUPS", uc.getDbName()), e,
                    AppContext.lang.txt("INTERRUPTED_FIXUPS", uc.getDbName()));
            // ERROR1315 marks an interrupt that follows a stopNow call. Any other interrupt
            // becomes ERROR1300.
            if (interruptedExternally) {
                throw new AutoUpgException(Constants.ERROR1315);
            }
            throw new AutoUpgException(Constants.ERROR1300);
        } catch (AutoUpgException ex) {
            fixupsToolBox.setExecStatus(1);
            fixupsToolBox.setMsgLoc(ex.getMessage() + " " + AppContext.lang.txt("FIXUPS_NOT_COMPLETED", uc.getDbName()));
            // Only ERROR1312, ERROR1316 and ERROR1318 are rethrown unchanged. Any other
            // AutoUpgException is recorded on the tool box, and the method then returns normally.
            if (ex.getMessage().contains(Constants.ERROR1312) || ex.getMessage().contains(Constants.ERROR1316) || ex.getMessage()
                    .contains(Constants.ERROR1318)) {
                throw ex; //just re-throwing
            }
        } catch (Exception e) {
            fixupsToolBox.setExecStatus(1);
            this.logger.error(AppContext.lang.entxt("FIXUPS_NOT_COMPLETED", uc.getDbName()), e,
                    AppContext.lang.txt("FIXUPS_NOT_COMPLETED", uc.getDbName()));
            // Any other exception is logged with its cause and replaced by ERROR1301.
            throw new AutoUpgException(Constants.ERROR1301);
        } finally {
            // This runs after success and after every throw, so the fixup status always reflects
            // the exec status and message set above.
            fixupsToolBox.setFixupStatus();
        }
    }

    @Override
    public void stopNow() {
        // The flag is set before the tool boxes are stopped, so an interrupt raised by stopping
        // them already sees it as an external stop.
        this.interruptedExternally = true;
        this.checksToolBox.stopNow();
        this.fixupsToolBox.stopNow();
    }
}
