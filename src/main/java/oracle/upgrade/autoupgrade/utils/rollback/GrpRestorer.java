/*
 * Rolls a database back to its guaranteed restore point after an upgrade, running as a Runnable
 * job. run calls restoreGrp, which checks that the job may be restored, reads the source and
 * target states, and shuts both down. On Windows it then swaps the database services. It mounts
 * the source with the before-upgrade pfile, checks that the restore point exists, flashes back,
 * opens with RESETLOGS and opens normally. Each failing phase sets msgeng and msgloc and throws
 * AutoUpgException, which run turns into a FAILED queue entry and an ERROR status. Progress is
 * published through the shared workQueue map keyed by jobId and through the stage, operation and
 * status updaters inherited from BackBone.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;

import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.WindowsServiceRestorer;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.sql.ExecuteSql;

public final class GrpRestorer extends BackBone implements Runnable {

  /**
   * Job record being restored
   */
  private final Job job;

  /**
   * User Configuration
   */
  private final UpgradeConfig uc;

  /**
   * Job identifier
   */
  private final int jobId;

  /**
   * Logger
   */
  private final UpgLogger logger;

  /**
   * Map of jobs to process
   */
  private final Map<Integer, TaskState> workQueue;

  /**
   * Source Database instance
   */
  private final Database dbSource;

  /**
   * Target Database instance
   */
  private final Database dbTarget;

  /**
   * Guaranteed Restore Point name
   */
  private final String grpName;

  /**
   * Before upgrade pfile name
   */
  private final String beforeUpgPFile;

  /**
   * msg-eng saved from any function call
   */
  private String msgeng = null;

  /**
   * msg-loc saved from any function call
   */
  private String msgloc = null;

  /**
   * Restore GRP class
   * 
   * @param uc User Configuration
   * @param logger Logging the messages
   * @param workQueue Queue locator
   * @param jobId Job record locator
   */
  public GrpRestorer(UpgradeConfig uc, int jobId,
      Map<Integer, TaskState> workQueue, UpgLogger logger) {
    // getJob takes no argument, so the id is handed to the base class before the job record is
    // fetched.
    setJobId(jobId);
    this.uc = uc;
    this.job = this.getJob();
    this.jobId = jobId;
    this.logger = logger;
    this.workQueue = workQueue;
    // The restore point name is this fixed prefix with the database name appended; reviewGRPStatus
    // looks for exactly this name, so both must stay in step.
    this.grpName = "AUTOUPGRADE_221145114461854_"
        + uc.getDbName();
    // Built as the TEMP_DIR path, the separator, the BEFORE_UPGRADE prefix, the SID and ".ora";
    // both mountDatabase and openDatabase start the source with this file.
    this.beforeUpgPFile =
        uc.path(Directories.TEMP_DIR.name()) + File.separator
            + PFileScope.BEFORE_UPGRADE.getFileNamePrefix()
            + uc.getSID() + ".ora";
    // Both handles are created up front with the GRP stage name; only dbSource is mounted and
    // opened later, while dbTarget is only queried and shut down.
    this.dbSource = Database.useSource(logger, uc, Stage.GRP.name());
    this.dbTarget = Database.useTarget(logger, uc, Stage.GRP.name());
  }

  /**
   * Top-level starter instance for the restorer
   */
  @Override
  public void run() {
    logger.info(AppContext.lang.entxt("REST_START", jobId, uc.getDbName()),
        AppContext.lang.txt("REST_START", jobId, uc.getDbName()));
    // Expected failures arrive as AutoUpgException with msgeng/msgloc already filled in by
    // restoreGrp; anything else is logged with its message, and both paths leave the job FAILED,
    // STOPPED and in ERROR.
    try {
      this.restoreGrp();
    } catch (AutoUpgException e) {
      // msgloc can be null: the invalid-state check sets only msgeng, so in that case the details
      // are left unchanged but the error is still logged.
      if (msgloc != null) {
        this.updateDetails(msgloc);
      }
      if (msgeng != null) {
        logger.error(msgeng, msgloc);
      }
      this.updateRestoreQ(TaskState.FAILED);
      updateOperationAndStatus(Operation.STOPPED, Status.ERROR);
    } catch (Exception e) {
      logger.info(AppContext.lang.entxt("REST_UNEXPECTED_EXCEPTION",
          e.getMessage()), e);
      this.updateRestoreQ(TaskState.FAILED);
      updateOperationAndStatus(Operation.STOPPED, Status.ERROR);
    }
  }

  /**
   * Actual job code
   * 
   * @throws AutoUpgException in case of any fatal error encountered
   */
  private void restoreGrp() throws AutoUpgException {
    logger.info(AppContext.lang.entxt("REST_PREPARING", jobId));
    // A job that fails the eligibility test is rejected before the queue or stage is touched.
    if (!verifyJobStatus(job)) {
      msgeng = AppContext.lang.entxt("REST_VERIFY_ERR", jobId,
          "[" + uc.getDbName() + "]");
      msgloc = AppContext.lang.txt("REST_VERIFY_ERR", " ", " ");
      throw new AutoUpgException(Constants.ERROR2002);
    }
    // Queue state moves PREPARING, then IN_PROGRESS once the state check passes, then FINISHED;
    // any throw sends it to FAILED in run.
    this.updateRestoreQ(TaskState.PREPARING);
    // update the stage of the job to GRPRestore
    updateStage(Stage.GRPRESTORE);
    // Update Operation:status:message:details,
    updateOperationAndStatusAndMessage(Operation.EXECUTING,
        Status.RUNNING, AppContext.lang.txt("REST_PREPARING_MSG", jobId));
    updateDetails(AppContext.lang.txt("REST_PREPARING", jobId));
    DBStatus targetStatus;
    DBStatus sourceStatus;
    logger.info(AppContext.lang.entxt("REST_DB_STATUS_MSG", jobId,
        uc.getDbName()));
    // Each database is queried only once; after this the local variables are updated by hand as
    // phases succeed instead of being queried again.
    targetStatus = dbTarget.getDbStatus();
    logger.info(AppContext.lang.entxt("REST_TARGET_STATUS", targetStatus,
        uc.getDbName(), jobId));
    sourceStatus = dbSource.getDbStatus();
    logger.info(AppContext.lang.entxt("REST_SOURCE_STATUS", sourceStatus,
        uc.getDbName(), jobId));
    // On Windows the target status is not checked and is taken as closed
    if (!Constants.IS_WINDOWS) {
      logger.info(AppContext.lang.entxt("REST_DB_INV_STATE_CHECK", jobId,
          uc.getDbName()));
      // Source and target must not both be up
      if (sourceStatus != DBStatus.CLOSED && targetStatus != DBStatus.CLOSED) {
        msgeng = AppContext.lang.entxt("REST_DB_INV_STATE", jobId,
            uc.getDbName());
        throw new AutoUpgException(Constants.ERROR2002);
      }
    } else {
      // Forcing CLOSED makes phase 1 skip the target shutdown on Windows; the target is dealt with
      // through its service in phase 3 instead.
      targetStatus = DBStatus.CLOSED;
    }
    this.updateRestoreQ(TaskState.IN_PROGRESS);
    updateMessageAndDetails(
        AppContext.lang.txt("REST_PHASE_MSG", 1),
        AppContext.lang.txt("REST_PHASE_1", " ", " "));
    logger.info(AppContext.lang.entxt("REST_PHASE_1", jobId,
        "[" + uc.getDbName() + "]"));
    if (targetStatus != DBStatus.CLOSED) {
      if (!shutdownThisDB(dbTarget)) {
        msgeng = AppContext.lang.entxt("REST_PHASE_1_ERR", jobId,
            "[" + uc.getDbName() + "]");
        msgloc = AppContext.lang.txt("REST_PHASE_1_ERR", " ", " ");
        throw new AutoUpgException(Constants.ERROR2002);
      }
    }
    // From here the target counts as closed whether it was already down or shutdownThisDB
    // succeeded.
    targetStatus = DBStatus.CLOSED;
    updateMessageAndDetails(
        AppContext.lang.txt("REST_PHASE_MSG", 2),
        AppContext.lang.txt("REST_PHASE_2", " ", " "));
    logger.info(AppContext.lang.entxt("REST_PHASE_2", jobId,
        "[" + uc.getDbName() + "]"));
    // shutdown the source db
    if (sourceStatus != DBStatus.CLOSED && sourceStatus != DBStatus.MOUNTED) {
      if (!shutdownThisDB(dbSource)) {
        msgeng = AppContext.lang.entxt("REST_PHASE_2_ERR", jobId,
            "[" + uc.getDbName() + "]");
        msgloc = AppContext.lang.txt("REST_PHASE_2_ERR", " ", " ");
        throw new AutoUpgException(Constants.ERROR2002);
      }
      // Marking it CLOSED makes the mount phase below run.
      sourceStatus = DBStatus.CLOSED;
    }
    // Windows, it is only needed to re-register services.
    if (Constants.IS_WINDOWS) {
      // removal of target db service needed
      updateMessageAndDetails(
          AppContext.lang.txt("REST_PHASE_MSG", 3),
          AppContext.lang.txt("REST_PHASE_3", " ", " "));
      logger.info(AppContext.lang.entxt("REST_PHASE_3", jobId,
          "[" + uc.getDbName() + "]"));
      WindowsServiceRestorer winRestore =
          new WindowsServiceRestorer(uc, logger, jobId);
      if (!winRestore.deleteTargetService()) {
        msgeng = AppContext.lang.entxt("REST_PHASE_3_ERR");
        msgloc = AppContext.lang.txt("REST_PHASE_3_ERR", " ", " ");
        throw new AutoUpgException(Constants.ERROR2002);
      }
      // restart source db service
      if (!winRestore.startSourceService()) {
        msgeng = AppContext.lang.entxt("REST_PHASE_3_ERR");
        msgloc = AppContext.lang.txt("REST_PHASE_3_ERR", " ", " ");
        throw new AutoUpgException(Constants.ERROR2002);
      }
    }
    // time to mount source db
    if (sourceStatus != DBStatus.MOUNTED) {
      updateMessageAndDetails(
          AppContext.lang.txt("REST_PHASE_MSG", 4),
          AppContext.lang.txt("REST_PHASE_4A", " ", " "));
      logger.info(AppContext.lang.entxt("REST_PHASE_4A", jobId,
          "[" + uc.getDbName() + "]"));
      if (!this.mountDatabase(dbSource)) {
        msgeng = AppContext.lang.entxt("REST_PHASE_4A_ERR");
        msgloc = AppContext.lang.txt("REST_PHASE_4A_ERR", " ", " ");
        throw new AutoUpgException(Constants.ERROR2002);
      }
      sourceStatus = DBStatus.MOUNTED;
    }
    // Mounted db, time to check the existence of restore point
    updateMessageAndDetails(
        AppContext.lang.txt("REST_PHASE_MSG", 4),
        AppContext.lang.txt("REST_PHASE_4", " ", " "));
    logger.info(AppContext.lang.entxt("REST_PHASE_4", jobId,
        "[" + uc.getDbName() + "]"));
    // The restore point must appear exactly once in v$restore_point; a missing point, a failed
    // query or any other count stops the restore here.
    if (!this.reviewGRPStatus()) {
      msgeng = AppContext.lang.entxt("REST_PHASE_4_ERR", jobId,
          "[" + uc.getDbName() + "]");
      msgloc = AppContext.lang.txt("REST_PHASE_4_ERR", " ", " ");
      throw new AutoUpgException(Constants.ERROR2002);
    }
    updateMessageAndDetails(
        AppContext.lang.txt("REST_PHASE_MSG", 5),
        AppContext.lang.txt("REST_PHASE_5", " ", " "));
    logger.info(AppContext.lang.entxt("REST_PHASE_5", jobId,
        "[" + uc.getDbName() + "]"));
    // Flashback must happen while the database is mounted, and a database flashed back this way
    // must next be opened with RESETLOGS, so these two steps cannot be reordered.
    if (!this.flashbackDB()) {
      msgeng = AppContext.lang.entxt("REST_PHASE_5_ERR", jobId,
          "[" + uc.getDbName() + "]");
      msgloc = AppContext.lang.txt("REST_PHASE_5_ERR", " ", " ");
      throw new AutoUpgException(Constants.ERROR2002);
    }
    updateMessageAndDetails(
        AppContext.lang.txt("REST_PHASE_MSG", 5),
        AppContext.lang.txt("REST_PHASE_5B", " ", " "));
    if (!this.openDatabaseResetLogs()) {
      msgeng = AppContext.lang.entxt("REST_PHASE_5B_ERR", jobId,
          "[" + uc.getDbName() + "]");
      msgloc = AppContext.lang.txt("REST_PHASE_5B_ERR", " ", " ");
      throw new AutoUpgException(Constants.ERROR2002);
    }
    sourceStatus = DBStatus.OPEN;
    updateMessageAndDetails(
        AppContext.lang.txt("REST_PHASE_MSG", 6),
        AppContext.lang.txt("REST_PHASE_6", " ", " "));
    logger.info(AppContext.lang.entxt("REST_PHASE_6", jobId,
        "[" + uc.getDbName() + "]"));
    // After the RESETLOGS open, dbOpenNormal is run with the before-upgrade pfile, and the result
    // only counts if the status then reads OPEN.
    if (!this.openDatabase(dbSource)) {
      msgeng = AppContext.lang.entxt("REST_PHASE_6_ERR", jobId,
          "[" + uc.getDbName() + "]");
      msgloc = AppContext.lang.txt("REST_PHASE_6_ERR", " ", " ");
      throw new AutoUpgException(Constants.ERROR2002);
    }
    // A successful restore clears the end time and returns the job to the SETUP stage, followed by
    // the FINISHED status and queue state.
    this.resetJobEndTime();
    updateStage(Stage.SETUP);
    updateMessageAndDetails(AppContext.lang.txt("REST_FINISHED_MSG"),
        AppContext.lang.txt("REST_FINISHED", " ", " "));
    updateOperationAndStatus(Operation.STOPPED, Status.FINISHED);
    this.updateRestoreQ(TaskState.FINISHED);
    logger.info(AppContext.lang.entxt("REST_FINISHED", jobId,
        "[" + uc.getDbName() + "]"));
  }

  /**
   * Verify the selected job status for restore
   * 
   * @param job Job information
   * @return true/false based on eligibility to restore
   */
  private boolean verifyJobStatus(Job job) {
    // Passes only if the stage is GRPRESTORE or ranks at or after GRP, and the operation is STOPPED;
    // for example, a STOPPED job in an earlier stage does not pass.
    boolean stageOK = job.getStage() == Stage.GRPRESTORE
     || job.getStage().getVal() >= Stage.GRP.getVal();
    boolean operationOK = job.getOperation() == Operation.STOPPED;
    return stageOK && operationOK;
  }

  /**
   * @param db Database instance to shutdown
   * @return true/false based on shutdown of target
   */
  private boolean shutdownThisDB(Database db) {
    try {
      logger.info(AppContext.lang.entxt("REST_SHUTDOWN",
          jobId, uc.getDbName()));
      db.shutDownDatabase();
    } catch (AutoUpgException e) {
      // A failed shutdown is checked again against the live status: if the database reads CLOSED
      // anyway, only a warning is logged and true is returned; otherwise the error goes to the log
      // and stderr and false is returned.
      DBStatus dbStatus = db.getDbStatus();
      if (dbStatus != DBStatus.CLOSED) {
        logger.error(AppContext.lang.entxt("REST_SHUTDOWN_IGN_ERR",
            uc.getDbName(), jobId), e);
        System.err.println(AppContext.lang.txt("REST_SHUTDOWN_IGN_ERR",
            uc.getDbName(), jobId));
        return false;
      }
      logger.warn(AppContext.lang.entxt("REST_SHUTDOWN_CON_ERR",
          uc.getDbName(), jobId), e);
    }
    return true;
  }

  /**
   * @param db Database to mount
   * @return true/false based on mount status
   */
  private boolean mountDatabase(Database db) {
    logger.info(AppContext.lang.entxt("REST_STARTUP_MOUNT", jobId,
        uc.getDbName()));
    // A return code of 0 is necessary but not enough; the status must also read MOUNTED
    // afterwards.
    boolean mountOK = (db.dbStartupMount(beforeUpgPFile) == 0);
    if (mountOK) {
      mountOK = (db.getDbStatus() == DBStatus.MOUNTED);
    }
    return mountOK;
  }

  /**
   * Verify existence of GRP
   * @return true/false
   */
  private boolean reviewGRPStatus() {
    logger.info(AppContext.lang.entxt("REST_GRP", jobId, uc.getDbName()));
    ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
    String query = "select count(*) from v$restore_point where name ='"
        + grpName + "';";
    // A null result is logged and leaves the count at 0, so the check fails; a non-numeric result
    // makes parseInt throw NumberFormatException, which reaches the generic catch in run.
    String grpCountStr = sql.simpleQueryNoError(query);
    logger.info(AppContext.lang.entxt("REST_GRP_QUERY",
        grpCountStr, jobId, uc.getDbName()));
    int grpCount = 0;
    if (grpCountStr != null) {
      grpCount = Integer.parseInt(grpCountStr);
    } else {
      logger.error(AppContext.lang.entxt("REST_GRP_ERR", jobId, uc.getDbName()));
    }
    return (grpCount == 1);
  }

  /**
   * @return true/false based on flashback func
   */
  private boolean flashbackDB() {
    // The container argument is CDB$ROOT for a container database and null otherwise; any
    // AutoUpgException from restoreGRP is logged and reported as false.
    Grp grp = new Grp(uc, logger, jobId);
    try {
      logger.info(AppContext.lang.entxt("REST_ACTION", jobId, uc.getDbName()));
      grp.restoreGRP(uc.isCdb() ? "CDB$ROOT" : null);
    } catch (AutoUpgException e) {
      logger.error(AppContext.lang.entxt("REST_ACTION_ERR", jobId,
          uc.getDbName()), e);
      return false;
    }
    return true;
  }

  /**
   * db open with resetlogs
   * @return true/false based on status
   */
  private boolean openDatabaseResetLogs() {
    String openDBSql = "alter database open resetlogs;";
    try {
      ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
      // The same container choice as in flashbackDB; a SQLException is logged and reported as
      // false rather than thrown.
      sql.quickSQL((uc.isCdb()) ? "CDB$ROOT" : null, openDBSql);
      logger.info(AppContext.lang.entxt("REST_OPEN_RESET", jobId,
          uc.getDbName()));
    } catch (SQLException e) {
      logger.error(AppContext.lang.entxt("REST_OPEN_RESET_ERR", jobId,
          uc.getDbName()), e);
      return false;
    }
    return true;
  }

  /**
   * @param db Database to open normally
   * @return true/false based on open status
   */
  private boolean openDatabase(Database db) {
    logger.info(AppContext.lang.entxt("REST_OPEN", jobId, uc.getDbName()));
    logger.info(AppContext.lang.entxt("REST_OPEN_START",
        jobId, uc.getDbName()));
    // A return code of 0 is checked first, and then the status must read OPEN; the completion
    // message is logged only when both hold.
    boolean openOK = (db.dbOpenNormal(beforeUpgPFile) == 0);
    if (openOK) {
      openOK = (db.getDbStatus() == DBStatus.OPEN);
    }
    if (openOK) {
      logger.info(AppContext.lang.entxt("REST_OPEN_DONE",
          jobId, uc.getDbName()));
    }
    return openOK;
  }

  /**
   * Queue updater for the tracker
   * 
   * @param taskState new state of the job
   */
  private void updateRestoreQ(TaskState taskState) {
    logger.info(AppContext.lang.entxt("REST_Q_UPDATE",
        jobId, taskState));
    // put replaces any earlier state for this jobId, so the map always holds only the latest state
    // of each job for whoever watches it.
    workQueue.put(jobId, taskState);
  }

}
