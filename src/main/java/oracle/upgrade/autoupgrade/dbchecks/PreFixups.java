/*
 * Runs the pre-upgrade fixup phase for one job, against the source database. Its own FixesToolBox
 * applies the fixups from the pre-fixups directory using the queue and checklist location. The
 * pre-upgrade checks are then repeated through the inspector of the shared ChecksToolBox, and any
 * issues still present are weighed as non-fixables. Invalid objects are then recorded for the root
 * and each listed PDB. Failures set exec status 1 and map to AutoUpgException codes, and the fixup
 * status is always finalized. stopNow flags an external stop and stops both tool boxes.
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
 * Phase control for pre-upgrade fixups
 *
 */
class PreFixups extends BackBone implements Fixable, Stoppable {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final String checklistLocation;
    private final ChecksToolBox checksToolBox;
    private final FixesToolBox fixupsToolBox;
    private final BlockingQueue<String> queue;
    /**
     * Written only by stopNow. The interrupt handler reads it to choose ERROR1315 over ERROR1300.
     */
    private boolean interruptedExternally = false;

    /**
     * Constructor, initializes attributes
     *
     * @param uc                    upgrade config
     * @param logger                logger
     * @param checklistLocation     location of check list
     * @param queue                 jobs queue
     * @param jobId                 job id
     * @param checksToolBox         instance of checks tool box
     */
    PreFixups(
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
        // The fixup tool box is built in pre mode for this job, and the checks tool box is shared
        // with the caller.
        this.fixupsToolBox = FixesToolBox.createPreInstance(jobId, uc, logger);
        this.queue = queue;
    }

    /**
     * Executes pre checks fixes
     *
     * @throws AutoUpgException
     */
    @Override
    public void executeFixups() throws AutoUpgException {
        // A failure in any step skips every later step, including the invalid-object recording.
        try {
            // execute preupgrade fixups
            fixupsToolBox.executeFixups(this.uc.path(Directories.PREFIXUPS_DIR.name()), queue, checklistLocation,
                    checksToolBox);

            // re-check to see if all fixes are ok. Note the pre-upgrade dbupgrade checks.
            DBUpgradeInspector dbUpgradeInspector = checksToolBox.initializeDBUI();

            // run the fix dbup checks
            dbUpgradeInspector.setLogsBase(this.uc.path(Directories.PREFIXUPS_DIR.name()));
            // The label is set before the re-check, so output from that check carries the
            // pre-upgrade fixup label.
            fixupsToolBox.setModuleLoc(AppContext.lang.txt("DBFIX_PREUPGRADE"));
            // The checks run after the fixups, so their results show only issues that the fixups
            // left in place.
            Map<String, List<CheckResult> > fixupsListAfterFixes = dbUpgradeInspector.runPreUpgradeChecks();
            // The checks tool box provides the comparison basis when non-fixables are evaluated.
            fixupsToolBox.evaluateNonFixables(fixupsListAfterFixes, this.checksToolBox);

            // Pre-fixups work on the source database, before any upgrade.
            Database database = Database.useSource(logger, uc, Stage.PREFIXUPS.name());
            // A CDB records its root under "CDB$ROOT". A non-CDB passes null as the container.
            database.createInvalidObjectTable(uc.isCdb() ? "CDB$ROOT" : null, Stage.PREFIXUPS);

            // One call per listed PDB name. Outside a CDB, each call passes null.
            for (String container : uc.getPdbNamesList()) {
                database.createInvalidObjectTable(uc.isCdb() ? container : null, Stage.PREFIXUPS);
            }
        } catch (InterruptedException e) {
            fixupsToolBox.setExecStatus(1);
            fixupsToolBox.setMsgLoc(AppContext.lang.txt("INTERRUPTED_FIXUPS", uc.getDbName()));
            this.logger.error(AppContext.lang.entxt("INTERRUPTED_FIXUPS", uc.getDbName()), e,
                    AppContext.lang.txt("INTERRUPTED_FIXUPS", uc.getDbName()));
            // An interrupt after stopNow becomes ERROR1315, and any other interrupt becomes
            // ERROR1300.
            if (interruptedExternally) {
                throw new AutoUpgException(Constants.ERROR1315);
            }
            throw new AutoUpgException(Constants.ERROR1300);
        } catch (AutoUpgException ex) {
            fixupsToolBox.setExecStatus(1);
            fixupsToolBox.setMsgLoc(ex.getMessage() + " " + AppContext.lang.txt("FIXUPS_NOT_COMPLETED", uc.getDbName()));
            // ERROR1312, ERROR1316 and ERROR1318 are rethrown as they are. Any other code is kept
            // only in the tool box message, and the method returns.
            if (ex.getMessage().contains(Constants.ERROR1312) || ex.getMessage().contains(Constants.ERROR1316) || ex.getMessage()
                    .contains(Constants.ERROR1318)) {
                throw ex; //just re-throwing
            }
        } catch (Exception e) {
            fixupsToolBox.setExecStatus(1);
            this.logger.error(AppContext.lang.entxt("FIXUPS_NOT_COMPLETED", uc.getDbName()), e,
                    AppContext.lang.txt("FIXUPS_NOT_COMPLETED", uc.getDbName()));
            // Other exceptions are logged with their cause and turned into ERROR1301.
            throw new AutoUpgException(Constants.ERROR1301);
        } finally {
            // Always runs, so the fixup status matches whatever exec status and message the try or
            // catch blocks left.
            fixupsToolBox.setFixupStatus();
        }
    }

    /**
     * Stops the job by force
     */
    @Override
    public void stopNow() {
        // The flag is raised before stopping the tool boxes, so the resulting interrupt counts as
        // external.
        this.interruptedExternally = true;
        this.checksToolBox.stopNow();
        this.fixupsToolBox.stopNow();
    }
}
