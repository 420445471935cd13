/*
 * Puts Windows services back during restore. restoreServices first removes the AutoUpgrade service
 * and, only if that succeeds, starts the source database service. Each step queries the service
 * state through WindowsServiceReporter and skips its action if the service is already in the
 * wanted state. Errors from the action are logged, not thrown, and a second state query decides
 * the returned result. On non-Windows hosts both steps return true at once.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteDrain;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.WindowsServiceReporter.ServiceState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This class restores the services during the restore stage.
 */
public class WindowsServiceRestorer {

  private final UpgradeConfig upgcfg;
  private final UpgLogger logger;
  private final int jobId;
  private final String sourceService;
  private final String targetService;

  public WindowsServiceRestorer(UpgradeConfig upgcfg, UpgLogger logger,int jobId) {
    this.upgcfg  = upgcfg;
    this.logger = logger;
    this.jobId = jobId;
    // Both names come from the SID. For SID ORCL they are OracleServiceAutoUpgradeORCL and
    // OracleServiceORCL.
    this.targetService   = "OracleServiceAutoUpgrade" + upgcfg.getSID();
    this.sourceService = "OracleService" + upgcfg.getSID();
  }

  public boolean restoreServices() {
    // If the target service is still present, the source service is not started and false is
    // returned.
    if (deleteTargetService()) {
      return startSourceService();
    }
    return false;
  }

  public boolean deleteTargetService() {

    if (!Constants.IS_WINDOWS) {
      return true;
    }

    //In case of running in Windows, we use the ServiceReporter to
    //get the current status of the service.
    ServiceState srvcState = WindowsServiceReporter
        .getServiceStatus(upgcfg, logger, targetService);

    // The service is already gone, so there is nothing to delete.
    if (srvcState == ServiceState.NON_EXISTENT) {
      logger.info(AppContext.lang.entxt("WSREST_NOOP", targetService));
      return true;
    }

    try {
      logger.info(
          AppContext.lang.entxt("WSREST_REMOVE", targetService));
      // Deletion is delegated to ExecuteDrain.reinstateWindowsServices. An AutoUpgException is
      // only logged, because the query below decides the result.
      ExecuteDrain drain = new ExecuteDrain(upgcfg, logger, jobId);
      drain.reinstateWindowsServices();

      logger.info(AppContext.lang.entxt("WSREST_FINISHING_WINDOWS_DELETE"));
    } catch (AutoUpgException e2) {
      logger.info(
          AppContext.lang.entxt("WSREST_COULD_NOT_DELETE_WINDOWS_SERVICE", e2.getMessage()), e2);
    }

    srvcState = WindowsServiceReporter.getServiceStatus(upgcfg, logger,
        targetService);
    // Only NON_EXISTENT counts as success; RUNNING, STOPPED and UNKNOWN all return false.
    if (srvcState == ServiceState.NON_EXISTENT) {
      logger.info(AppContext.lang.entxt("WSREST_SUCCESS", targetService));
      return true;
    } else {
      logger.warn(AppContext.lang.entxt("WSREST_FAIL", targetService,srvcState));
      return false;
    }

  }

  public boolean startSourceService() {
    if (!Constants.IS_WINDOWS) {
      return true;
    }

    //In case of running in Windows, we use the ServiceReporter to
    //get the current status of the service.
    ServiceState srvcState = WindowsServiceReporter
        .getServiceStatus(upgcfg, logger, sourceService);

    // The service is already running, so nothing is started.
    if (srvcState == ServiceState.RUNNING) {
      logger.info(AppContext.lang.entxt("WSREST_NOOP", sourceService));
      return true;
    }

    try {
      logger.info(AppContext.lang.entxt("WSREST_START", sourceService));
      // Builds a DispatcherHelper for the source database in the GRPRESTORE stage, carrying this
      // config, logger and job id, and asks DispatcherHelperEngine to start the source service
      // with it.
      DispatcherHelperEngine.startServiceSource(new DispatcherHelper
              .DispatcherHelperBuilder()
              .db(Database.useSource(logger, upgcfg, Stage.GRPRESTORE.toString()))
              .uc(upgcfg)
              .logger(logger)
              .job(jobId)
              .build());

      logger.info(AppContext.lang.entxt("WSREST_FINISHING_WINDOWS_REINSTATE"));
    } catch (AutoUpgException err) {
      logger.info(
          AppContext.lang.entxt("WSREST_COULD_NOT_REINSTATE_WINDOWS_SERVICE",
              err.getMessage()),
          err);
    }

    srvcState = WindowsServiceReporter.getServiceStatus(upgcfg, logger,
        sourceService);
    // UNKNOWN also returns true, which covers a service still starting up or output that could not
    // be read. Only STOPPED or NON_EXISTENT return false.
    if (srvcState == ServiceState.RUNNING
        || srvcState == ServiceState.UNKNOWN) {
      // An UNKNOWN state is accepted as success as well.
      logger.info(AppContext.lang.entxt("WSREST_SUCCESS", sourceService));
      return true;
    } else {
      logger.warn(AppContext.lang.entxt("WSREST_FAIL", sourceService,srvcState));
      return false;
    }

  }

}
