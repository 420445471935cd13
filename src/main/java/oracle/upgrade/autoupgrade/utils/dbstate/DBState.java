/*
 * Carries database settings that must be changed before an upgrade and restored after it, and
 * survives between those stages by being written to a file and read back. The main constructor
 * collects the items, and fixStateOnSource applies them on the source. serialize then stores the
 * object in a file named after the DB_STATE parameter and the database name. After the upgrade,
 * deserialize rebuilds the object, reattaches the logger to every item and resets the transient
 * status. As a post-upgrade step, executeStep then restores the values on the target and records
 * SUCCESS or FAILURE for the summary details.
 */
package oracle.upgrade.autoupgrade.utils.dbstate;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The class is stored in a file upon serialization and deserialization.
 */
public class DBState implements Serializable, PostUpgradeStep {

  private static final long serialVersionUID = 6274870560754286567L;

  private final UpgradeConfig upgcfg;

  private final List<DBStateItem> dbStateItems = new ArrayList<>();
  /**
   * Transient fields are not written to the file; deserialize rebuilds them, since plain Java
   * deserialization leaves them null.
   */
  private transient UpgLogger logger;
  private transient PostActions.PostStatus dbstateStatus;

  private transient AutoUpgException dbstateException;

  /**
   * The class constructor.
   *
   * @param upgcfg  The upgrade object initialized from config file
   * @param logger  The logger to use
   */
  public DBState(UpgradeConfig upgcfg, UpgLogger logger) {
    super();

    this.upgcfg = upgcfg;
    this.logger = logger;

    dbStateItems.add(new ConcurrentStat(upgcfg, logger));
    // set status to pending here, it will be rechecked at end of executeStep.
    this.dbstateStatus = PostActions.PostStatus.PENDING;
  }


  /*
   * Build a dummy object e.g. not usable.
   */
  public DBState() {
    // Starts in FAILURE with ERROR1514, the code deserialize throws when the file cannot be read;
    // executeStep recognises it and skips the restore, and getDetails reports the failure.
    this.upgcfg = null;
    this.dbstateStatus = PostActions.PostStatus.FAILURE;
    this.dbstateException = new AutoUpgException(Constants.ERROR1514);
  }

  /**
   * Adjusts the state of the database on SOURCE. The original state is kept
   * in this object.
   * 
   * @throws oracle.upgrade.autoupgrade.utils.errors.AutoUpgException 
   */
  public void fixStateOnSource() throws AutoUpgException {
    logger.info(AppContext.lang.entxt("DBS_SAVING_MSG"));
    boolean fixResult = true;
    for (DBStateItem item : dbStateItems) {
      // Each item runs before && fixResult so all items are applied even if one fails, and any
      // single failure makes the whole call throw ERROR1708.
      fixResult = item.fixStateOnSource() && fixResult;
    }
    if (!fixResult) {
      throw new AutoUpgException(Constants.ERROR1708);
    }
  }

  /**
   * Resets state of the database on TARGET. The state is stored as a field of
   * this object.
   *
   * @throws oracle.upgrade.autoupgrade.utils.errors.AutoUpgException 
   */
  private void resetStateOnTarget() throws AutoUpgException {
    logger.info(AppContext.lang.entxt("DBS_RESETTING_MSG"));
    boolean resetResult = true;
    for (DBStateItem item : dbStateItems) {
      resetResult = item.resetStateOnTarget() && resetResult;
    }
    if (!resetResult) {
      dbstateStatus = PostActions.PostStatus.FAILURE;
      // The exception is stored as well as thrown so getDetails can show it in the post-upgrade
      // summary.
      dbstateException = new AutoUpgException(Constants.ERROR1513);
      throw dbstateException;
    }
    dbstateStatus = PostActions.PostStatus.SUCCESS;
  }

  /**
   * Serializes <code> this </code> instance to a file. 
   * @throws oracle.upgrade.autoupgrade.utils.errors.AutoUpgException
   */
  public void serialize() throws AutoUpgException {
    try {
      logger.info(AppContext.lang.entxt("DBS_SERIALIZE", getTargetLocation(upgcfg), upgcfg.getDbName()));
      // The path depends on the global config base and the database name, so deserialize finds
      // this file only when both are the same on the later run.
      ObjectSerializer.serialize(this, getTargetLocation(upgcfg), logger);
    } catch (IOException ioe) {
      logger.warn(AppContext.lang.entxt("DBS_SERIALIZE_ERR", getTargetLocation(upgcfg), upgcfg.getDbName()), ioe);
      throw new AutoUpgException(Constants.ERROR1709);
    }
  }

  /**
   * Deserializes the DB State from a file.
   *
   * @param logger The logger to use
   * @param upgcfg the upgrade configuration
   * @return a DBState object.
   * @throws oracle.upgrade.autoupgrade.utils.errors.AutoUpgException if it was not possible to find one.
   */
  public static DBState deserialize(UpgLogger logger, UpgradeConfig upgcfg) throws AutoUpgException {
    DBState dbState;
    try {
      logger.info(AppContext.lang.entxt("DBS_DESERIALIZE", getTargetLocation(upgcfg)));
      dbState = (DBState) ObjectSerializer.deserialize(getTargetLocation(upgcfg), logger);
    } catch (IOException ioe) {
      logger.warn(AppContext.lang.entxt("DBS_DESERIALIZE_ERR", getTargetLocation(upgcfg)), ioe);
      throw new AutoUpgException(Constants.ERROR1514);
    }
    // restore transient fields.
    dbState.logger = logger;
    // Status goes back to PENDING and the exception is cleared because neither was saved;
    // executeStep sets the final status.
    dbState.dbstateStatus = PostActions.PostStatus.PENDING;
    dbState.dbstateException = null;
    for (DBStateItem item : dbState.dbStateItems) {
      item.setLogger(logger);
    }

    return dbState;
  }

  /**
   * Gets the full file path name where to deserialize the instance.
   * It also depends on the database name.
   *
   * @param upgcfg the upgrade configuration.
   * @return the full file path name where to deserialize the instance.
   */
  private static String getTargetLocation(UpgradeConfig upgcfg) {
    // file name is the DB_STATE parameter followed by the database name.
    return AutoUpgMain.settings.getConfigFilesBase() + File.separator
            + Parameters.DB_STATE.val() + "_" + upgcfg.getDbName();
  }

  // PostUpgradeStep method.

  /**
   * Executes the algorithm to restore state of the database
   */
  @Override
  public void executeStep() throws AutoUpgException {
    // nothing to restore when the saved state could not be loaded
    if (dbstateException != null && dbstateException.getMessage().contains(Constants.ERROR1514)) {
      // Only the object from the no-argument constructor carries ERROR1514, so only it returns
      // here without touching the target.
      return;
    }

    resetStateOnTarget();
  }



  /**
   * Return message to be displayed in postupgrade summary, the
   * message should be used each time in same stage, therefore it should not change.
   * @return message to be logged in postupgrade summary.
   */
  @Override
  public String getMessage() {
    return AppContext.lang.txt("DBS_POSTUPGRADE_MSG");
  }

  /**
   * Returns details on task execution
   * @return details to be logged in postupgrade summary.
   */
  @Override
  public String getDetails() {
    // dbstateException is read only under FAILURE, and both paths that set FAILURE also set a
    // non-null exception.
    String tnsnamesExceptionDetails = dbstateStatus == PostActions.PostStatus.FAILURE ? dbstateException.toString()
        : AppContext.lang.txt("NONE");

    return AppContext.lang.txt("DBS_POSTUPGRADE_DETAILS", AppContext.lang.txt(dbstateStatus.name()),
        tnsnamesExceptionDetails);
  }

  /**
   * Same result as getDetails, but built with English text through entxt instead of txt.
   */
  @Override
    public String getENDetails() {
        String tnsnamesExceptionDetails = dbstateStatus == PostActions.PostStatus.FAILURE ? dbstateException.toString()
                : AppContext.lang.entxt("NONE");

        return AppContext.lang.entxt("DBS_POSTUPGRADE_DETAILS", AppContext.lang.entxt(dbstateStatus.name()),
                tnsnamesExceptionDetails);   
    }  
}
