/*
 * Looks up the error, cause and action texts for an error code in a properties resource. Keys take
 * the form prefix.ERROR, prefix.CAUSE and prefix.ACTION. getError finds the prefix of the entry
 * whose value equals the code. getErrorPojo then reads the three keys under that prefix and caches
 * the resulting Error object, so the file is loaded only on the first call.
 */
package oracle.upgrade.commons.errors;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Reads the error information from the descriptor file.
 */ 
public class ErrorParser {
  /**
   * Filled by getError and read afterwards by getErrorPojo, so lookups here depend on getError
   * having run first.
   */
  private final Properties errorProps = new Properties();
  private final String errorPropertyFile = "common/error_mgtm/errors.properties";
  private final UpgLogger logger;
  private final String error;
  private oracle.upgrade.commons.pojos.Error errorPojo = null;
  private final String ioExceptionErr = Constants.ERROR1601;

  /**
   * Properties error extractor.
   * @param error the code to be used in the search of the descriptor file
   * @param logger the logger
   */
  public ErrorParser(String error, UpgLogger logger) {
    this.error = error;
    this.logger = logger;
  }

  /**
   * Parses an error from a string.
   * @return string with the error code
   */
  private String getError() {
    ResourceFinder resourceFinder = new ResourceFinder(errorPropertyFile);
    InputStream inputStream = resourceFinder.getResourceAsStream();
    String key="";
    try {
      logger.info(AppContext.lang.entxt("Starting error management routine"),AppContext.lang.txt("Starting error management routine"));
      errorProps.load(inputStream);
      // Every entry is compared, not only the .ERROR keys. When several values equal the code, the
      // last one visited wins, and Properties iteration has no fixed order.
      for (Map.Entry<Object, Object> entry : errorProps.entrySet()) {
          if (entry.getValue().equals(error)) {
            // For an entry "E1.ERROR=UPG-1316" and the code "UPG-1316", the key becomes "E1". When
            // nothing matches, the key keeps its initial value.
            key = ((String) entry.getKey()).split("\\.")[0];
          }
      }
    } catch (IOException e) {
      // If the resource cannot be read, the key of ERROR1601 is used, so the caller still gets
      // that error's texts.
      key = ioExceptionErr;
      logger.info(AppContext.lang.entxt("Something went wrong with the error managment routine, please review the logs"),AppContext.lang.txt("Something went wrong with the error managment routine, please review the logs"));
    } catch (Exception e) {
      // Any other failure while loading or scanning also falls back to the ERROR1601 key instead
      // of propagating.
      key = ioExceptionErr;
      logger.info(AppContext.lang.entxt("Something went wrong with the error managment routine, please review the logs"),AppContext.lang.txt("Something went wrong with the error managment routine, please review the logs"));
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          // nothing more can be done here
        }
      }
    }
    logger.info(AppContext.lang.entxt("Ended error management routine"),AppContext.lang.txt("Ended error management routine"));

    return key;
  }

  /**
   * Obtains the properties to be printed.
   * @return ErrorPojo object with all the error details
   */
  oracle.upgrade.commons.pojos.Error getErrorPojo() {
    // After the first call the cached object is returned, so repeated calls do not reload or
    // rescan the properties.
    if (errorPojo != null) {
      return errorPojo;
    }
    String key = getError();
    String errorErr = errorProps.getProperty(key + ".ERROR");
    String errorCse = errorProps.getProperty(key + ".CAUSE");
    String errorActn = errorProps.getProperty(key + ".ACTION");
    errorPojo = new oracle.upgrade.commons.pojos.Error(errorErr, errorCse, errorActn);
    return errorPojo;
  }

}
