/*
 * Turns a raw error text into a localized, user-facing report. The constructor pulls an UPG error
 * code from the text, and an optional message after it, then passes the code to an ErrorParser.
 * getMessage combines four things: the error and cause that the parser looked up, that message,
 * and the path of the job's user log. The parser caches its result, so the two getErrorDetails
 * calls in getMessage read the descriptor file only once.
 */
package oracle.upgrade.commons.errors;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

/**
 * Error manager class to parse any relevant information regarding an error.
 * This code reads the error properties to perform error translations
 */
public class ErrorManagement {

  private final ErrorParser errorParser;
  private final String logLocation;
  private final String errorStr;
  private final UpgLogger logger;
  private String msgError;
  /**
   * Holds only the file name; getMessage joins it to logLocation with the platform separator.
   */
  private final String logUSer;
  private static final String NEW_LINE = System.lineSeparator();

  /**
   * Error manager
   * @param error the error stack we want to assess
   * @param logger the upgrade logger
   * @param logLocation the log location
   * @param job the job information
   */
  public ErrorManagement(String error, UpgLogger logger, String logLocation, Job job) {
    this.logger = logger;
    this.logLocation = logLocation;
    errorStr = error;
    logUSer = "autoupgrade_"+job.getLogExtension()+"_user.log";
    // Must run after errorStr and logger are set, because generateErrorParser reads both and also
    // sets msgError.
    errorParser = generateErrorParser();
  }

  /**
   * Returns the open error.
   * @return ErrorPojo
   */
  public oracle.upgrade.commons.pojos.Error getErrorDetails() {
    return errorParser.getErrorPojo();
  }
  
  /**
   * Generates a comprehensive message.
   * @return String
   */
  public String getMessage() {
    // Here getError returns the ERROR text from the descriptor file, not the UPG code taken from
    // the input.
    String errorCode = getErrorDetails().getError();
    String cause = getErrorDetails().getCause();
    return NEW_LINE
            + AppContext.lang.txt("EM_ERROR", errorCode) + NEW_LINE
            + msgError + NEW_LINE
            + AppContext.lang.txt("EM_CAUSE", cause) + NEW_LINE
            + AppContext.lang.txt("EM_SEE_LOG_FILE", logLocation + File.separator+logUSer);
  }

  /**
   * Extracts the UPG error code (and optional message after '#') from the error string
   * and builds the parser used to look it up.
   * @return the error parser for the corresponding error code
   */
  private ErrorParser generateErrorParser() {
    // Default message, replaced only when the matched text contains '#'.
    msgError = AppContext.lang.entxt("EXCEPTION_ERROR");
    // The greedy prefix makes the group start at the last "UPG-" followed by digits, and the group
    // runs to the end of that line.
    Pattern pattern = Pattern.compile("\\[*.*(UPG-\\d+.*)]*");
    Matcher matcher = pattern.matcher(errorStr);
    if (matcher.find()) {
      String error;
      // Example: "error UPG-1316#Cannot connect" gives the code "UPG-1316" and the message "Cannot
      // connect"; any text after a second '#' is dropped.
      if (matcher.group(1).contains("#")) {
        String[] errorMsg = matcher.group(1).split("#");
        error = errorMsg[0];
        msgError = errorMsg[1];
        return new ErrorParser(error, logger);

      } else {
        error = matcher.group(1);
        return new ErrorParser(error, logger);

      }
    }
    // Text with no UPG code falls back to ERROR1699 and keeps the default exception message.
    return new ErrorParser(Constants.ERROR1699,logger);
  }
}
