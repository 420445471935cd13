/*
 * Builds an spfile for the upgraded database from the pfile written to the temp directory after
 * the upgrade. fromPfile drives the steps in a fixed order. getConfigLocation fills oraBaseConfig,
 * which the path helpers then read to choose a base directory, falling back to the target home
 * when it is null. The spfile path comes from the first spfile line of the init file, or from a
 * default path when there is none. createSpFile runs CREATE SPFILE and leaves the SQL output in
 * sqlRetBuffer for checkStatus. Failures become a message in exceptionString, which fromPfile puts
 * on the shared queue.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Create an spfile from a pfile.
 */

public final class DbCreateSpFile {
  private final String containerName;
  private final String targetHome;
  private final String sid;
  private final String tmpDir;
  private final String afterUpgradePfile;
  private final String dbName;
  /**
   * Holds the base config directory, or null when it could not be found; the path helpers treat
   * null as "use targetHome".
   */
  private String oraBaseConfig = "";
  /**
   * Holds the output of the last CREATE SPFILE run, so that checkStatus can include it in the
   * error message.
   */
  private String sqlRetBuffer = "";
  /**
   * Stays null unless a step fails; when it is set, fromPfile's finally block queues it.
   */
  private String exceptionString = null;
  public final static String STARTMSG = AppContext.lang.entxt("START");
  public final static String STOPMSG = AppContext.lang.entxt("STOP");
  public final static String BEGINMSG = AppContext.lang.entxt("BEGIN");
  public final static String ENDMSG = AppContext.lang.entxt("END");
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final ExecuteSql executeSql;
  private final CheckForErrors checkForErrors;
  private final BlockingQueue<String> queue;

  public DbCreateSpFile(UpgradeConfig upgCfg, UpgLogger logger, ExecuteSql executeSql,
      CheckForErrors checkForErrors, BlockingQueue<String> queue)
  {
    this.upgCfg = upgCfg;
    this.logger = logger;
    this.executeSql = executeSql;
    this.checkForErrors = checkForErrors;
    this.queue = queue;

    /* init variables */
    if (upgCfg.isCdb()) {
      containerName = "CDB$ROOT";
    } else {
      containerName = null;
    }
    targetHome = this.upgCfg.getTargetHome();
    sid = this.upgCfg.getSID();
    tmpDir = this.upgCfg.path(Directories.TEMP_DIR.name());
    // For example, sid ORCL gives tmpDir, a separator, the AFTER_UPGRADE prefix and then
    // "ORCL.ora".
    afterUpgradePfile =
        tmpDir + Constants.FILE_SEP
            + PFileScope.AFTER_UPGRADE.getFileNamePrefix() + sid + ".ora";
    dbName = this.upgCfg.getDbName().toLowerCase();
  }

  /**
   * Creates an spfile from a pfile.
   * 
   * @throws AutoUpgException if fails
   * @return status code
   */
  public int fromPfile() throws AutoUpgException {
    int retStat = 0;
    String spLocation;
    Path initFile;

    logger.info(STARTMSG);
    logger.info(BEGINMSG + AppContext.lang.entxt("CREATE_SP"));

    // getConfigLocation must run first, because every later helper reads oraBaseConfig.
    try {
      /**
       * Get location for initXXXX.ora file.
       */
      oraBaseConfig = getConfigLocation();
      initFile = getInitFilePath();
      spLocation = getSpFileLocation(initFile);
      spLocation = getDefaultSpFileLocation(spLocation);

      /**
       * Create spfile from after upgrade pfile.
       */
      retStat = createSpFile(spLocation);
      checkStatus(retStat);

    } catch (IOException e) {
      // Only reading the init file throws IOException here; the status becomes 1 and is returned,
      // not rethrown.
      retStat = 1;
      logger.info(AppContext.lang.entxt("CREATE_SP_FAIL"),
          AppContext.lang.txt("CREATE_SP_FAIL"));
      String msgeng = AppContext.lang.entxt("IOEXCEPTION_ERROR") + e.getMessage();
      String msgloc = AppContext.lang.txt("IOEXCEPTION_ERROR");
      logger.error(msgeng, e, msgloc);
      // The message has the form ERROR1407#, then the localized failure text, the database name,
      // and the localized I/O text followed by the exception message.
      exceptionString =
          Constants.ERROR1407 + "#" + AppContext.lang.txt("CREATE_SP_FAIL") + " " + dbName
              + " " + msgloc + e.getMessage();
    } finally {
      logger.info(ENDMSG + AppContext.lang.entxt("CREATE_SP"));
      logger.info(STOPMSG);

      // This covers both the IOException path and a non-zero SQL status recorded by checkStatus.
      // put may block until the queue has room; if it is interrupted, the message is carried in an
      // AutoUpgException instead.
      if (exceptionString != null) {
        try {
          queue.put(exceptionString);
        } catch (InterruptedException e) {
          throw new AutoUpgException(exceptionString + " " + e.getMessage());
        }
      }
    }

    return retStat;
  }

  /**
   * Returns a Path instance for the init file of this SID, located under the oracle base
   * config if known, otherwise under the target home.
   * 
   * @return Path instance for initfilename
   */
  private Path getInitFilePath() {
    // For example, base "/base" and sid ORCL give /base/dbs/initORCL.ora on other systems and
    // /base/database/initORCL.ora on Windows.
    String targetConfig = oraBaseConfig != null ? oraBaseConfig : targetHome;
    Path initFile = null;

    logger.info(STARTMSG);
    if (Constants.IS_WINDOWS) {
      initFile = Paths.get(targetConfig, "database", "init" + sid + ".ora");
    } else {
      initFile = Paths.get(targetConfig, "dbs", "init" + sid + ".ora");
    }

    logger.info(AppContext.lang.entxt("SP_INIT_FILE", initFile.toString()));
    logger.info(STOPMSG);
    return initFile;
  }

  /**
   * The SPFILE is created in the ORACLE_BASE_CONFIG rather than the ORACLE_HOME.
   * Method to return the oracle base config location.
   * 
   * @return oracle base config, or null if it cannot be determined
   */
  private String getConfigLocation() {
    ExecutionEnv executionEnv = ExecutionEnv.getTargetEnv(upgCfg);
    ExecuteProcess executeProcess = new ExecuteProcess(executionEnv, logger);
    String retConfigLoc = "";

    logger.info(STARTMSG);
    try {
      retConfigLoc =
          Utilities
              .getOracleConfigBase(executionEnv, executeProcess, logger, dbName);
    } catch (UpgException e) {
      // A lookup failure is not fatal: null makes the callers fall back to the target home.
      retConfigLoc = null;
    }
    logger.info(STOPMSG);
    return retConfigLoc;
  }

  /**
   * If no SPFILE string was found in the init file, the default location is used:
   * dbs/spfile&lt;SID&gt;.ora (database on Windows) under the oracle base config or
   * the target home.
   * 
   * @param spLocation
   * @return default SP location if not match is found
   */
  private String getDefaultSpFileLocation(String spLocation) {
    String spRetLocation = spLocation;
    logger.info(STARTMSG);
    // A null here means getSpFileLocation found no readable file or no spfile line. The fallback
    // mirrors getInitFilePath with an spfile prefix, for example /base/dbs/spfileORCL.ora.
    if (spRetLocation == null) {
      /**
       * We didn't find a SPFILE string on our initfilename.ora file, then this is the
       * default location
       */
      String targetConfig = oraBaseConfig != null ? oraBaseConfig : targetHome;

      if (Constants.IS_WINDOWS) {
        spRetLocation =
            targetConfig + Constants.FILE_SEP + "database" + Constants.FILE_SEP + "spfile"
                + sid + ".ora";
      } else {
        spRetLocation =
            targetConfig + Constants.FILE_SEP + "dbs" + Constants.FILE_SEP + "spfile" + sid
                + ".ora";
      }
      String msgeng = AppContext.lang.entxt("SP_FILENAME", dbName, spRetLocation);
      logger.info(msgeng);
    }

    logger.info(STOPMSG);
    return spRetLocation;
  }

  /**
   * Method to get spfile name from current init.ora.
   * 
   * @param initFile
   * @return spfile location
   * @throws IOException if cannot open init.ora file
   */
  private String getSpFileLocation(Path initFile) throws IOException {
    String spFileLocation = null;
    String currentLine = null;
    // Charset encoding that we are going to use
    Charset charset;
    String targetConfig = oraBaseConfig != null ? oraBaseConfig : targetHome;

    logger.info(STARTMSG);
    // An unreadable init file is only logged; returning null sends fromPfile to the default spfile
    // path.
    if (!Files.isReadable(initFile)) {
      logger.info(AppContext.lang.entxt("FILE_NOT_READABLE", initFile),
          AppContext.lang.txt("FILE_NOT_READABLE", initFile));
      logger.info(STOPMSG);
      return spFileLocation;
    }

    /**
     * The init file is read as UTF-8 and searched for the spfile= string.
     */
    charset = Charset.forName("UTF-8");
    try (BufferedReader reader = Files.newBufferedReader(initFile, charset)) {
      while ((currentLine = reader.readLine()) != null) {
        // The match is case-sensitive and must start at column one. Only the first matching line
        // is used, because of the break below.
        if (currentLine.startsWith("spfile")) {
          // Everything after the first '=' is taken. If there is no '=', indexOf gives -1, so the
          // whole line is kept.
          spFileLocation =
              currentLine.substring(currentLine.indexOf("=") + 1);
          logger.info(AppContext.lang.entxt("SP_ORIG_INIT_FILE", spFileLocation));
          // The source home is replaced before the source base, so a home lying under the base is
          // swapped whole. For example, 'spfile=\'/src/home/dbs/spfileORCL.ora\'' with source home
          // /src/home and config /base becomes /base/dbs/spfileORCL.ora once the quotes are
          // removed.
          spFileLocation = spFileLocation.replace(this.upgCfg.getSourceHome(), targetConfig);
          spFileLocation = spFileLocation.replace(this.upgCfg.getSourceBase(), targetConfig);
          // The quotes are removed because createSpFile wraps the path in its own single quotes.
          spFileLocation = spFileLocation.replace("\'", "");
          logger.info(AppContext.lang.entxt("SP_RETURN_INIT_FILE", spFileLocation));
          break;
        }
      }
    }
    logger.info(STOPMSG);
    return spFileLocation;
  }

  /**
   * Method to create the SPFILE at spLocation.
   * 
   * @param spLocation result of getSpFileLocation()
   * @return return code
   */
  private int createSpFile(String spLocation) {
    // The pfile read is always the after-upgrade copy in the temp directory, not the init file
    // found above.
    String createSPSqlCmd =
        "CREATE SPFILE='" + spLocation + "' FROM  PFILE='" + afterUpgradePfile + "';\n";

    ArrayList<String> sqlCommands = new ArrayList<String>();
    int retStat = 0;
    logger.info(STARTMSG);

    sqlCommands.add(createSPSqlCmd);
    // The output is kept in a field because checkStatus puts it in the failure message.
    sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, containerName, null, true);
    if (sqlRetBuffer != null && sqlRetBuffer.length() > 0) {
      logger.info(AppContext.lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
    }
    // The status comes only from checkBuf's scan of the output for the chosen container; 0 means
    // no error was found.
    retStat = checkForErrors.checkBuf(containerName, sqlRetBuffer);
    logger.info(STOPMSG);
    return retStat;
  }

  /**
   * Verifies the status code of the spfile creation.
   * 
   * @param retStat status code
   */
  private void checkStatus(int retStat) {
    logger.info(STARTMSG);
    // A non-zero status is not thrown here. It only records exceptionString, which fromPfile
    // queues in its finally block, and the status itself is returned unchanged.
    if (retStat != 0) {
      logger.error(AppContext.lang.entxt("CREATE_SP_FAIL"),
          AppContext.lang.txt("CREATE_SP_FAIL"));
      exceptionString =
          Constants.ERROR1407 + "#" + AppContext.lang.txt("CREATE_SP_FAIL") + " "
              + dbName + " " + sqlRetBuffer;
    } else {
      logger.info(AppContext.lang.entxt("CREATE_SP_SUCCEED"),
          AppContext.lang.txt("CREATE_SP_SUCCEED"));
    }
    logger.info(STOPMSG);
  }
}
