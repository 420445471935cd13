/*
 * Reports the state of a Windows service by running sc query on it and mapping the result to
 * ServiceState. Exit code 1060 gives NON_EXISTENT. Otherwise the STATE line of the output gives
 * RUNNING or STOPPED, and anything else gives UNKNOWN. It is a static utility with a private
 * constructor.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class WindowsServiceReporter {

  /**
   * To cover all cases in a windows service, the actual status of a service at
   * any given moment is assumed to be one of the following:
   * <ul>
   * <li><b>RUNNING:</b> The service is running.</li>
   * <li><b>STOPPED:</b> The service is stopped.</li>
   * <li><b>NON_EXISTENT:</b> The service does not exist at all.</li>
   * <li><b>UNKNOWN:</b> The service state could not be recognized.</li>
   * </ul>
   */
  public static enum ServiceState {
    RUNNING, STOPPED, NON_EXISTENT, UNKNOWN
  };

  /**
   * Errorcode as returned by "sc query &lt;service_name&gt;" if the service
   * name is invalid/non-existant.
   */
  private static final int NO_SERVICE_ERROR_CODE = 1060;

  private WindowsServiceReporter() {}

  /**
   * Retrieves the actual status of a Windows service at the time this method is
   * executed and matches it with one of the acceptable ServiceState values.
   *
   * @param upgcfg Reference to the UpgradeConfig object.
   * @param logger Reference to the UpgLogger object.
   * @param serviceName Name of the Windows service to be queried.
   * @return the state of the queried service.
   */
  public static ServiceState getServiceStatus(UpgradeConfig upgcfg,
                                              UpgLogger logger, String serviceName) {

    ServiceState svcState;

    logger.info(
        AppContext.lang.entxt("START"));

    logger.info(
        AppContext.lang.entxt("WSRPT_QUERY", serviceName));

    List<String> commands = Arrays.asList("sc", "query",
        serviceName);

    // The query always runs in the SOURCE execution environment, whichever service is named.
    ExecuteProcess proc = new ExecuteProcess(ExecutionEnv.getEnv(upgcfg, ExecutionEnv.SelectDB.SOURCE), logger);
    ExecuteProcess.ProcessResult pResult = proc.doCmds(commands, null, null,
        true);

    // A missing service is identified by the exit code alone; the output is not examined in that
    // case.
    if (pResult.errorCode == NO_SERVICE_ERROR_CODE) {
      svcState = ServiceState.NON_EXISTENT;
    } else {
      // Matches a whole line such as "STATE : 4 RUNNING": the numeric code is skipped and the word
      // is captured. MULTILINE lets ^ and $ apply to each line of the output.
      Pattern statePattern = Pattern
          .compile("^\\s*STATE\\s*:\\s*\\d+\\s*" + "(RUNNING|STOPPED)\\s*$",
              Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
      Matcher m = statePattern.matcher(pResult.outputStr);
      if (m.find()) {
        // Group 1 holds RUNNING or STOPPED, which are the names of two enum constants.
        svcState = Enum.valueOf(ServiceState.class,
            m.group(1));
      } else {
        // Any other state word, such as START_PENDING or STOP_PENDING, ends here as UNKNOWN.
        svcState = ServiceState.UNKNOWN;
      }
    }

    logger.info(AppContext.lang.entxt("WSRPT_STATUS", serviceName, svcState));

    logger.info(AppContext.lang.entxt("END"));

    return svcState;

  }
}
