/*
 * Runs the user-defined action that is set to run before the upgrade for one job, and logs it to a
 * preupgrade.log file in the job's PREUPGRADE_DIR directory. Callers get an instance from
 * newInstance and call runPreActions. The constructor builds a stage logger that shares its local
 * and incident loggers with the job logger. runPreActions stops that logger in its finally block,
 * so an instance serves a single run. The directory is created first: if creation fails, the run
 * raises ERROR1900, and if the action fails, it raises ERROR1901.
 */
package oracle.upgrade.autoupgrade.preupgrade;

import java.io.File;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class AutoUpgPreActions extends BackBone {
  private final UpgradeConfig uc;
  private final UpgLogger jobLogger;
  private final UpgLogger logger;

  private AutoUpgPreActions(UpgradeConfig uc, final UpgLogger jobLogger, int jobId) {
    this.setJobId(jobId);
    this.uc = uc;
    this.jobLogger = jobLogger;
    this.logger = new UpgLoggerBuilder(uc.path(Directories.PREUPGRADE_DIR.name())).newAppender("preupgrade.log").shareLocalLoggers(jobLogger).shareIncidentLoggers(jobLogger).create();
  }

  public static AutoUpgPreActions newInstance(final UpgradeConfig uc, final UpgLogger logger, int jobId) {
    return new AutoUpgPreActions(uc, logger, jobId);
  }

  public void runPreActions() throws AutoUpgException {
    try {
      this.jobLogger.info(AppContext.lang.entxt("START"));
      File file = new File(this.uc.path(Directories.PREUPGRADE_DIR.name()));
      // exists is checked first because mkdirs returns false for a directory that is already
      // there, so only a missing directory that cannot be created is an error.
      if (!file.exists() && !file.mkdirs()) {
        this.jobLogger.error("It was not possible to create " + Directories.PREUPGRADE_DIR.name() + " error " + Constants.ERROR1900);
        throw new AutoUpgException(Constants.ERROR1900);
      } else {
        // An undefined before-action is not an error; the stage only logs that fact and ends
        // normally.
        if (this.uc.getBeforeAction().isUndefined()) {
          this.logger.info("No preupgrade user action defined");
        } else {
          this.logger.info("Executing before upgrade user-defined action " + this.uc.getBeforeAction().getScript() + " critical " + this.uc.getBeforeAction().isCritical());

          try {
            ActionsExecutor.runBeforeAction(this.uc, this.logger);
          } catch (IllegalStateException e) {
            throw new AutoUpgException(Constants.ERROR1901);
          }
        }

      }
    } finally {
      // Runs on every exit path, so END is logged and the stage logger stopped even when directory
      // creation or the action fails.
      this.jobLogger.info(AppContext.lang.entxt("END"));
      this.logger.stopStageLogger();
    }
  }
}
