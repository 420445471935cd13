/*
 * Runs one database upgrade job and reports how it ended. The constructor records the job id and
 * builds a DbUpgrade that shares this job's config, logger and message queue. runDBUpgrade creates
 * the upgrade directory and hands the work to DbUpgrade.upgradeStartUp. Whatever happens, it then
 * logs and publishes a success or failure message. abortAutoUpgrade passes a stop request for one
 * container to the same DbUpgrade.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Application back-end.
 *
 */
public final class AutoUpgrade extends BackBone {
  private final DbUpgrade dbUpgrade;
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final BlockingQueue<String> queue;

  public AutoUpgrade(UpgradeConfig upgCfg, UpgLogger logger, int jobId,
      BlockingQueue<String> queue)
  {
    this.logger = logger;
    this.upgCfg = upgCfg;
    this.queue = queue;
    // setJobId must run before DbUpgrade is built, because the next line reads the id back through
    // getJob().
    setJobId(jobId);
    dbUpgrade = new DbUpgrade(upgCfg, logger, getJob().getJobId(), queue);
  }

  public int runDBUpgrade() throws AutoUpgException {
    File upgDir = new File(upgCfg.path(Directories.DBUPGRADE_DIR.name()));
    upgDir.mkdirs();

    String msgeng = "";
    String msgloc = "";
    String dbName = this.upgCfg.getDbName().toLowerCase();
    int retStat = 0;

    logger.info(AppContext.lang.entxt("START_JOB", getJob().getJobId()));

    try {
      retStat = dbUpgrade.upgradeStartUp();
    } catch (AutoUpgException e) {
      // The status is forced to 1 before rethrowing so that the finally block reports failure.
      // Without this, retStat would still be 0 and the job would be logged as succeeded.
      retStat = 1;
      throw e;
    } finally {

      msgeng = dbName + " ";
      msgloc = dbName + " ";
      // Any non-zero status takes the failure branch, whether upgradeStartUp returned it or the
      // exception above forced it.
      if (retStat == 0) {
        msgeng += AppContext.lang.entxt("RETURN_SUCCESS");
        msgloc += AppContext.lang.txt("RETURN_SUCCESS");
        logger.info(msgeng, msgloc);
        msgeng =
            AppContext.lang.entxt("UPGRADE_COMPLETED", AppContext.lang.entxt("SUCCEEDED"));
        this.updateMessage(msgeng);
      } else {
        msgeng += AppContext.lang.entxt("RETURN_ERROR");
        msgloc += AppContext.lang.txt("RETURN_ERROR");
        logger.error(msgeng, msgloc);
        msgeng = AppContext.lang.entxt("UPGRADE_COMPLETED", AppContext.lang.entxt("FAILED"));
        this.updateMessage(msgeng);
      }

      logger.info(AppContext.lang.entxt("END_JOB", getJob().getJobId()));
    }

    return retStat;
  }

  public int abortAutoUpgrade(String containerName) {
    int retstat = 0;
    logger.info(AppContext.lang.entxt("START"));

    retstat = dbUpgrade.abortDbUpgrade(containerName);

    logger.info(AppContext.lang.entxt("STOP"));
    return retstat;
  }
}
