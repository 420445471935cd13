/*
 * Runs the DBUPGRADE stage of a job for one database. The constructor derives directories, log
 * names, pfile paths and the catctl.pm location in the target home. upgradeStartUp registers an
 * UpgradeHook shutdown hook, checks that catctl.pm exists and calls upgradeDriver, which opens the
 * database in upgrade mode when needed and hands the work to DbUpgThreads. Afterwards it writes
 * and runs a Perl script for the catctl summary report, waits for the hook, removes it, puts a
 * marker on the shared queue and records the stage result through ManageStatus. abortDbUpgrade can
 * be called separately: it sets a flag that stops upgrade failures from being rethrown, creates an
 * abort file for catctl and asks Database to abort.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * This wrapper class defines the sequence of steps run as part of a full database upgrade.
 */
public final class DbUpgrade extends BackBone {

    /**
     * Lowercased copy of the configured database name, used in log file names and status calls;
     * the UPGRADE_CTRL_C messages use the name from upgCfg as configured.
     */
    private final String dbName;

    // System Identifier
    private final String sid;

    // Upgrade node
    private final String upgradeNode;

    // Return Status
    private Integer retStat = 1;

    // Source Admin
    private String sourceAdmin = "";

    // Target Admin
    private String targetAdmin = "";

    // Source Home
    private String sourceHome = "";

    // Target Home
    private String targetHome = "";

    // Temp Directory
    private String tempDir = "";

    // DB Upgrade Directory
    private String upgDir = "";

    // Job Directory
    private String jobDir = "";

    //Status Directory
    private String statusDir = "";

    // Upgrade Log
    private String dispUpgradeLog = "";

    // catctl logs
    private String dispCatctlLog = "";

    // job user log
    private String dispUserLog = "";

    // Catctl Abort file
    private String catctlAbortFile = "";

    // Before Upgrade PFile name
    private String beforeUpgradePfile = "";

    // During Upgrade PFile name
    private String duringUpgradePfile = "";

    // After Upgrade PFile name
    private String afterUpgradePfile = "";

    // log message constants
    public static final String STARTMSG = AppContext.lang.entxt("START");
    public static final String STOPMSG = AppContext.lang.entxt("STOP");
    public static final String BEGINMSG = AppContext.lang.entxt("BEGIN");
    public static final String ENDMSG = AppContext.lang.entxt("END");

    // ExecuteProcess for running OS command
    private ExecuteProcess executeProcess = null;

    // Database
    private Database database = null;

    // Todays Date and formatted Date
    private Date todaysDate = new Date();
    /**
     * Fourteen-digit timestamp taken once when the object is built, so the autoupgrade and
     * catupgrd log names from one run, and the hook's copy, all share the same stamp.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    private final String formattedDate = formatter.format(todaysDate);

    // UpgradeHook
    private UpgradeHook upgradeHook = null;

    // Is CDB
    private boolean isCdb = false;

    // catctl.pm
    private String catctlpm = "";

    // set once an abort of the upgrade was requested
    private boolean abortUpgrade = false;

    // Upgrade threads instance
    private DbUpgThreads dbUpgThreads = null;

    // upgrade configuration
    private final UpgradeConfig upgCfg;

    // logger instance
    private final UpgLogger logger;

    // First time running
    private final boolean isFirstExecution;

    // manage status
    private final ManageStatus manageStatus;

    /**
     * Log directory from the configuration; here it only appears in the diagnostic message printed
     * by initGlobals.
     */
    private final String upgradeLog;

    // Queue
    private final BlockingQueue<String> queue;

    /**
     * initGlobals runs last because it builds paths from dbName, sid, the homes and formattedDate,
     * all of which must already be set.
     */
    public DbUpgrade(UpgradeConfig upgCfg, UpgLogger logger, int jobId, BlockingQueue<String> queue) {
        setJobId(jobId);
        this.logger = logger;
        this.dbName = upgCfg.getDbName().toLowerCase();
        this.sourceHome = upgCfg.getSourceHome();
        this.targetHome = upgCfg.getTargetHome();
        this.sid = upgCfg.getSID();
        this.upgradeNode = upgCfg.getUpgradeNode();
        this.upgCfg = upgCfg;
        this.upgradeLog = upgCfg.getLogDir();
        // True while the job's recorded stage is still below DBUPGRADE, meaning this stage has not
        // been reached before; DbUpgThreads receives the flag.
        this.isFirstExecution = getJob().getStage().getVal() < Stage.DBUPGRADE.getVal();
        this.isCdb = upgCfg.isCdb();
        this.manageStatus = ManageStatus.getInstance();
        this.queue = queue;
        initGlobals();
    }

    /**
     * This object controls execution during abnormal termination due to
     * interruption of the DBUPGRADE stage
     */
    static final class UpgradeHook extends Thread {

        // job id
        private final int jobId;

        // stage name
        private final String moduleName;

        // is upgHook run
        private volatile boolean isUpgradeHookRun = false;

        // is upgHook done
        private volatile boolean isUpgradeHookDone = true;

        // DbUpgrade
        private final DbUpgrade dbUpgrade;

        // msg
        private final String msgloc, msgeng;

        // logger
        private final UpgLogger logger;

        // manage status
        private final ManageStatus manageStatus;

        // status dir
        private final String statusDir;

        // formatted date
        private final String formattedDate;

        // database name
        private final String dbName;

        // Database instance
        private final Database database;

        // job info log
        private final String dispUserLog;

        // upgrade log
        private final String dispUpgradeLog;

        // catctl logs
        private final String dispCatctlLog;

        /**
         *  Constructor for UpgradeHook
         * @param dbUpgrade DbUpgrade object
         * @param msgloc localized message
         * @param msgeng english message
         * @param logger logger
         * @param manageStatus status manager
         * @param statusDir status dir
         * @param formattedDate formatted date
         * @param dbName database name
         * @param database database object
         * @param jobId job id
         * @param moduleName module name
         * @param dispUserLog user log
         * @param dispUpgradeLog upgrade log
         * @param dispCatctlLog catctl log
         */
        public UpgradeHook(DbUpgrade dbUpgrade, String msgloc, String msgeng, UpgLogger logger, ManageStatus manageStatus, String statusDir, String formattedDate, String dbName, Database database, int jobId, String moduleName, String dispUserLog, String dispUpgradeLog, String dispCatctlLog) {
           // Every value is captured when upgradeStartUp builds the hook, so the log names and
           // Database seen by run are the ones that existed at that moment.
           this.dbUpgrade = dbUpgrade;
           this.msgloc = msgloc;
           this.msgeng = msgeng;
           this.logger = logger;
           this.manageStatus = manageStatus;
           this.statusDir = statusDir;
           this.formattedDate = formattedDate;
           this.dbName = dbName;
           this.database = database;
           this.jobId = jobId;
           this.moduleName = moduleName;
           this.dispUserLog = dispUserLog;
           this.dispUpgradeLog = dispUpgradeLog;
           this.dispCatctlLog = dispCatctlLog;
        }

        @Override
        public void run() {
           // Starts as failure; even when the database was open for upgrade and was aborted, it is
           // reset to 1, so the status written by this hook always reports failure.
           int retStat = 1;
           logger.error(msgeng, msgloc);
           // Marks the hook as running and not yet finished; upgradeStartUp polls these flags to
           // tell a shutdown interruption apart and to wait until the status file is written.
           isUpgradeHookRun = true;
           isUpgradeHookDone = false;
           // if the database is open in upgrade mode, abort the upgrade
           if (database.isDBOpenedUpgrade(false)) {
               // The abort is only attempted when the database is open in upgrade mode; otherwise
               // only the failed status is recorded.
               retStat = database.dbAbortUpgrade(jobId, moduleName, null, dbName);
               retStat = 1;
           }
           try {
              // Records DBUPGRADE as failed with a manual action, the three log locations in the
              // reason, and the interruption message as the error text.
              manageStatus.writeJsonStatus(dbName,
                                           Stage.DBUPGRADE.name(),
                                           retStat,
                                           null,
                                           AppContext.lang.txt(
                                              "DBUPG_REASON",
                                              AppContext.lang.txt(
                                                  "FAILED"), "[" + dispUserLog + "] " +
                                                             "[" + dispUpgradeLog + "] " +
                                                             "[" + dispCatctlLog   + "] "),
                                           AppContext.lang.txt(
                                               "MANUAL"),
                                           AppContext.lang.txt(
                                              "RETURN_ERROR"), true, msgloc);
           } catch(UpgException e) {
               String msgeng1 = AppContext.lang.entxt("ERROR_WRITING_FILE", e.getMessage(), AppContext.lang.entxt("CONTINUE"));
               String msgloc1 = AppContext.lang.txt("ERROR_WRITING_FILE", e.getMessage(), AppContext.lang.txt("CONTINUE"));
               logger.warn(msgeng1, e, msgloc1);
           }  finally {
              // Set in finally so that a failed status write cannot leave upgradeStartUp waiting
              // forever on getIsUpgradeHookDone.
              isUpgradeHookDone = true;
           }
        }

        /**
         * Becomes true only once run has started; upgradeStartUp checks it to report an
         * interruption under ERROR1415 rather than the exception's own text.
         */
        public boolean getIsUpgradeHookRun() {
           return this.isUpgradeHookRun;
        }

        /**
         * Starts true so that a caller waiting on this flag does not block when the hook never
         * ran; it is false only while run is in progress.
         */
        public boolean getIsUpgradeHookDone() {
           return this.isUpgradeHookDone;
        }


    }

    /**
     * Requests an abort of a running upgrade and returns the status from Database.dbAbortUpgrade;
     * the wait that follows does not change that value.
     */
    public int abortDbUpgrade(String containerName) {
       int retstat = 0;
       File file = null;
       long currentWait = 0;
       logger.info(STARTMSG);
       try {
          // The flag is set before anything else so that upgradeStartUp and upgradeDriver stop
          // rethrowing the failures that the abort itself causes.
          this.abortUpgrade = true;
          file = new File(catctlAbortFile);
          if (!file.exists()) {
             file.createNewFile();
          }
       }
       catch (IOException e) {
           // A failure to create the abort file is only logged; the database abort below still
           // runs.
           logger.info(AppContext.lang.entxt("CREATE_FILE_FAILED", catctlAbortFile, e.getMessage()),
                       AppContext.lang.txt("CREATE_FILE_FAILED", catctlAbortFile, e.getMessage()));
       }
       // The current job id and stage name are passed with the container; a null container is what
       // the shutdown hook passes.
       retstat = database.dbAbortUpgrade(getJob().getJobId(),
                                         getJob().getStageName(),
                                         containerName,
                                         dbName);
       try {
          // wait up to 90 seconds for catctl to remove the abort file
          if (file != null) {
             // Polls every 5 seconds until catctl removes the file or 90 seconds have passed; for
             // example, a file removed after 12 seconds is seen gone at the 15-second check. An
             // interrupt ends the wait silently.
             while ( file.exists() && currentWait < 90000L) {
                Thread.sleep(5000L);
                currentWait += 5000L;
             }
          }
          else Thread.sleep(90000L);
       }
       catch (InterruptedException e) {}
       logger.info(STOPMSG);
       return retstat;
    }


    /**
     * Returns 0 on success; on failure it throws unless an abort was requested, in which case it
     * returns 1. The status JSON is written in finally, so both outcomes are recorded.
     */
    public int upgradeStartUp() throws AutoUpgException {
        int  retStat = 0;
        boolean executionError = false;
        String errorMessage = AppContext.lang.txt("NONE");
        String action = "";
        String infoloc = "";
        String infoeng = "";
        String reason = "";
        // upgrade msg
        String msgeng = "";
        String msgloc = "";
        // catupgrd wall clock start time
        long startTime = System.currentTimeMillis();
        logger.info(STARTMSG);

        // update status
        updateDetails(AppContext.lang.txt("START_JOB", AppContext.lang.txt("UPGRADE_OPERATION", this.dbName)));

        // self ctl C handler
        upgradeHook = new UpgradeHook(this,
                                      AppContext.lang.txt(
                                      "UPGRADE_CTRL_C",
                                      upgCfg.getDbName()),
                                      AppContext.lang.entxt(
                                      "UPGRADE_CTRL_C",
                                      upgCfg.getDbName()),
                                      logger,
                                      manageStatus,
                                      statusDir,
                                      this.formattedDate,
                                      this.dbName,
                                      database,
                                      getJob().getJobId(),
                                      getJob().getStageName(),
                                      this.dispUserLog,
                                      this.dispUpgradeLog,
                                      this.dispCatctlLog);

        // add hook for catching ctl C interruption
        Runtime.getRuntime().addShutdownHook(upgradeHook);
        // checkCatctlVersion(true) throws ERROR1411 when catctl.pm is missing, so upgradeDriver
        // never starts without it.
        try {
            // check catctl to find scenarios where catctl.pm is not available
            retStat = checkCatctlVersion(true);
            if (retStat == 0) {
                retStat = upgradeDriver();
            }
        }
        catch (AutoUpgException e) {
           // The status is forced to failure before deciding whether to rethrow, so the finally
           // block records a failed stage either way.
           retStat = 1;
           msgeng = AppContext.lang.entxt("UPGRADE_EXCEPTION", dbName);
           msgloc = AppContext.lang.txt("UPGRADE_EXCEPTION", dbName);
           logger.error(msgeng, e, msgloc);
           updateDetails(msgloc);
           executionError = true;
           // If the shutdown hook has run, the failure is reported as a Ctrl-C interruption under
           // ERROR1415 and the original exception is replaced.
           if (upgradeHook.getIsUpgradeHookRun()) {
               errorMessage =  Constants.ERROR1415 + "#" + AppContext.lang.txt("UPGRADE_CTRL_C", upgCfg.getDbName());
               if (!abortUpgrade)
                   throw new AutoUpgException(errorMessage);
           }
           else {
               // Otherwise the exception's message becomes the recorded error and the same
               // exception is rethrown, unless an abort was requested.
               errorMessage = e.getMessage();
               if (!abortUpgrade)
               throw e;
           }
        }
        finally {
           // The summary report is produced only when upgradeDriver reached the point of creating
           // DbUpgThreads, since finishCatctlWork reads the catctl log name from it.
           if (dbUpgThreads != null)
              finishCatctlWork(startTime);
           // wait for upgrade hook to finish
           while (!upgradeHook.getIsUpgradeHookDone()) {
              // Waits in one-second steps until the hook finishes writing its status; an interrupt
              // stops the wait early.
              try { Thread.sleep(1000L); } catch(InterruptedException e) {break;}
           }
           // remove shutdown hook
           Runtime.getRuntime().removeShutdownHook(upgradeHook);
           // Puts "FALSE" on the queue shared with DbUpgThreads once all stage work is over; an
           // interrupt while putting is ignored.
           try {
              queue.put("FALSE");
           } catch(InterruptedException e) {}
           // Reason, action and info texts follow retStat only; the log locations are listed in
           // both the success and the failure reason.
           if (retStat == 0) {
               reason = AppContext.lang.txt(
                            "DBUPG_REASON",
                            AppContext.lang.txt(
                               "SUCCEEDED"), "[" + dispUserLog + "] " + "[" + dispUpgradeLog + "] [" + dispCatctlLog + "]");
               action = AppContext.lang.txt("NONE");
               infoloc = AppContext.lang.txt("RETURN_SUCCESS");
               infoeng = AppContext.lang.entxt("RETURN_SUCCESS");
           }
           else {
               reason = AppContext.lang.txt(
                            "DBUPG_REASON",
                            AppContext.lang.txt(
                            "FAILED"), "[" + dispUserLog + "] " + "[" + dispUpgradeLog + "] [" + dispCatctlLog + "]");
                action = AppContext.lang.txt("MANUAL");
                infoloc = AppContext.lang.txt("RETURN_ERROR");
                infoeng = AppContext.lang.entxt("RETURN_ERROR");
           }
           // Status detail combines the database name with the localized result, for example the
           // database name, a dash and the RETURN_SUCCESS text.
           updateDetails(dbName + "-" + infoloc);
           // writejsonStatus
           try {
              // A failure to write the JSON status is logged as a warning and does not change the
              // returned status.
              manageStatus.writeJsonStatus(dbName, Stage.DBUPGRADE.name(), retStat, null, reason, action, infoloc, executionError, errorMessage);
           } catch(UpgException e) {
              msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE", e.getMessage(), AppContext.lang.entxt("CONTINUE"));
              msgloc = AppContext.lang.txt("ERROR_WRITING_FILE", e.getMessage(), AppContext.lang.txt("CONTINUE"));
              logger.warn(msgeng, e, msgloc);
           } // end try
           logger.info(STOPMSG);
        } // end finally
        return retStat;
    }  // end upgradeStartUp

    /**
     * Only checks that catctl.pm exists. With isLogged true a missing file is logged and thrown as
     * ERROR1411; with false it silently returns 1.
     */
    private int checkCatctlVersion(boolean isLogged) throws AutoUpgException {
       int retStat = 0;
       File file = null;
       String msgeng = "";
       String msgloc = "";
       String msgdis = "";
       file = new File(catctlpm);
       if (!file.exists()) {
           if (isLogged) {
              msgeng = AppContext.lang.entxt("INVALID_CATCTL", (targetAdmin + Constants.FILE_SEP));
              msgloc = AppContext.lang.txt("INVALID_CATCTL", (targetAdmin + Constants.FILE_SEP));
              logger.error(msgeng, msgloc);
              msgdis = Constants.ERROR1411 + "#" + msgloc;
              throw new AutoUpgException(msgdis);
           }
           else retStat = 1;
       }
       return retStat;
    }

   // Writes a perl script calling catctl's catctlInsertSummaryRpt with the
   // total upgrade time and runs it to complete the upgrade summary report.
   private void finishCatctlWork(long startTime) {
      // Duration is truncated to whole seconds, counted from the start of upgradeStartUp; for
      // example, 125900 ms gives 125.
      long endTime = System.currentTimeMillis();
      long durationInSec = (endTime - startTime)/1000L;
      FileWriter fw = null;
      BufferedWriter bw = null;
      String msgeng = "";
      String callIt = "";
      // Log file read by the report routine: catupgrd plus the catctl log name for CDB$ROOT (or
      // for a null container in a non-CDB) plus "0.log".
      String logFile = upgDir + Constants.FILE_SEP + "catupgrd" + dbUpgThreads.getCatctlLogFile(isCdb?"CDB$ROOT":null, false) +"0.log";
      String baseName = upgDir + Constants.FILE_SEP + "upg_summary";
      String reportName = baseName + ".log";
      String upgSumLog = baseName + "_report.log";
      String upgSumPerl = baseName + "_report.pl";
      String oracleperl = targetHome +
                          Constants.FILE_SEP + "perl" +
                          Constants.FILE_SEP + "bin" +
                          Constants.FILE_SEP + "perl";
      final String ROUTINE = "catctlInsertSummaryRpt";
      final String LINETAG = "------------------------------------------------------";
      final String TOTALUPGTIME = "Total Upgrade Time: ";
      final String DISPLAYTAG = "Grand Total Upgrade Time:    [";
      final String COMMA = ",";
      final String SPACES4 = "    ";
      // Passed to the Perl routine as a number, 1 for a CDB and 0 otherwise.
      long cdbValue = (isCdb) ? 1 : 0;

      logger.info(STARTMSG);

      // The paths are put inside Perl double-quoted strings below; pattern and replacement are
      // built by doubling FILE_SEP because replaceAll reads both as regex and replacement syntax.
      if (Constants.IS_WINDOWS) {
         final String SINGLE_FILE_SEP = Constants.FILE_SEP + Constants.FILE_SEP;
         final String DOUBLE_FILE_SEP = SINGLE_FILE_SEP + SINGLE_FILE_SEP;
         logFile = logFile.replaceAll(SINGLE_FILE_SEP, DOUBLE_FILE_SEP);
         reportName = reportName.replaceAll(SINGLE_FILE_SEP, DOUBLE_FILE_SEP);
      }

      try {
        // Passing false means a missing catctl.pm ends the method quietly, before any script is
        // written or run.
        int retStat = checkCatctlVersion(false);
        if (retStat == 1) return;
        // catctl summary report
        fw = new FileWriter(upgSumPerl);
        bw = new BufferedWriter(fw);
        bw.write("use strict;" + Constants.NEW_LINE);
        bw.write("use warnings;" + Constants.NEW_LINE);
        bw.write("use English;" + Constants.NEW_LINE);
        bw.write("use catctl qw(" + ROUTINE + ");" + Constants.NEW_LINE);
        bw.write(Constants.NEW_LINE);
        // Builds the routine call with seven arguments in this order: catupgrd log, summary
        // report, separator line, CDB flag, total-time label, seconds and display label.
        callIt = ROUTINE + "(" + Constants.NEW_LINE + SPACES4 +
                 "\"" + logFile + "\"" + COMMA + Constants.NEW_LINE + SPACES4 +
                 "\"" + reportName + "\"" +  COMMA + Constants.NEW_LINE + SPACES4 +
                 "\"" + LINETAG + "\"" +  COMMA + Constants.NEW_LINE + SPACES4 +
                 cdbValue +  COMMA + Constants.NEW_LINE + SPACES4 +
                 "\"" + TOTALUPGTIME + "\"" + COMMA + Constants.NEW_LINE + SPACES4 +
                 durationInSec +  COMMA + Constants.NEW_LINE + SPACES4 +
                 "\"" + DISPLAYTAG + "\"" + Constants.NEW_LINE + SPACES4 +
                 ");" + Constants.NEW_LINE;
         bw.write(callIt);

      } catch(IOException e) {
             msgeng = AppContext.lang.entxt("APPEND_SUMMARY_REPORT_FAILED", e.getMessage());
             logger.info(msgeng);
      } catch(AutoUpgException e) {
              msgeng = AppContext.lang.entxt("APPEND_SUMMARY_REPORT_FAILED", e.getMessage());
              logger.info(msgeng);
      } finally {
               // Writers are closed here so the script is flushed to disk before Perl runs it;
               // close errors are ignored.
               try {
                  if (bw != null)
                     bw.close();
               } catch (IOException e) {
               }
               try {
                  if (fw != null)
                     fw.close();
                } catch (IOException e) {
                 }
      }

      // run the summary report perl script
      List<String> runCommand = new ArrayList<String>();
      // Runs the script with the target home's Perl, with the target rdbms/admin directory on the
      // include path so that the catctl module resolves; output goes to upg_summary_report.log.
      runCommand.add(oracleperl);
      runCommand.add("-I");
      runCommand.add(targetAdmin);
      runCommand.add(upgSumPerl);
      executeProcess.doCmds(runCommand, null, upgSumLog);

      logger.info(STOPMSG);
   }



    /**
     * Opens the database in upgrade mode if needed and runs the upgrade threads.
     * @return  0 - success 1 - error
     */
    private int upgradeDriver() throws AutoUpgException {
        int retStat =  0;
        String msgloc = "";
        String msgeng = "";
        String msgdis = "";
        logger.info(STARTMSG);
        updateDetails(AppContext.lang.txt("DBOPEN_UPGRADE", dbName));
        // If the database is not open, open it in upgrade mode
        if (!database.isDBOpened(false)) {

            // startup Upgrade to open root container only
            retStat = database.dbOpenForUpgradeRootOnly(duringUpgradePfile);

            // A non-zero result from opening the root container in upgrade mode with the
            // during-upgrade pfile is thrown as ERROR1401.
            if (retStat != 0) {
               // error DBOPEN
               msgeng = AppContext.lang.entxt("DBOPEN_UPGRADE_MODE_FAILED", dbName);
               msgloc = AppContext.lang.txt("DBOPEN_UPGRADE_MODE_FAILED", dbName);
               logger.error(msgeng, msgloc);
               msgdis = Constants.ERROR1401 + "#" + msgloc;
               throw new AutoUpgException(msgdis);
            }
        }
        else {
           // An already open database is used as it is; its open mode is not checked here.
           msgeng = AppContext.lang.entxt("DBOPEN_UPGRADE_OKAY", dbName);
           logger.info(msgeng);
        }
        // DB UPGRADE THREADS
        this.manageStatus.getManageProgress().getProgress().getJob(upgCfg.getDbName()).setCurrentStage(Stage.DBUPGRADE.name());
        // DbUpgThreads shares this object's ExecuteProcess, timestamp, status manager and queue,
        // so its logs and messages match the names built in initGlobals.
        this.dbUpgThreads = new DbUpgThreads(upgCfg,
                                        logger,
                                        getJob().getJobId(),
                                        executeProcess,
                                        this.formattedDate,
                                        this.todaysDate,
                                        this.manageStatus,
                                        this.isFirstExecution,
                                        this.queue);
        try {
           // A non-zero status and an exception are both turned into ERROR1400, and the exception
           // text is appended to the message.
           retStat = this.dbUpgThreads.upgradeDriver();
           if (retStat != 0) {
              msgloc = AppContext.lang.txt("UPGRADE_FAILED", dbName);
              msgdis = Constants.ERROR1400 + "#" + msgloc ;
           }
        } catch (AutoUpgException e) {
           retStat = 1;
           msgloc = AppContext.lang.txt("UPGRADE_FAILED", dbName);
           msgdis = Constants.ERROR1400 + "#" + msgloc + " " + e.getMessage();
        } finally {
           // The exception is thrown from finally, so it replaces any pending exception; after an
           // abort request, the non-zero status is returned instead.
           if (retStat != 0) {
                msgeng = AppContext.lang.entxt("UPGRADE_FAILED", dbName);
                logger.error(msgeng, msgloc);
                if (!abortUpgrade)
                   throw new AutoUpgException(msgdis);
           } else {
                    msgeng = AppContext.lang.entxt("UPGRADE_SUCCESS", dbName);
                    msgloc = AppContext.lang.txt("UPGRADE_SUCCESS", dbName);
                    logger.info(msgeng, msgloc);
           }
           logger.info(STOPMSG);
        } // end finally
        return retStat;
   }

    /**
     *  initGlobals  -  This routine will initialize globals used throughout this program
     */
    private void initGlobals()  {
       // Derives every path this class uses from the configuration directories and the target
       // home; it must run before upgradeStartUp or abortDbUpgrade.
       String msg = "";
       String pdbs = "";
       File file = null;
       logger.info(STARTMSG);

       // configuration
       logger.info(BEGINMSG + AppContext.lang.entxt("CONFIG"));

       // Directories
       this.tempDir = upgCfg.path(Directories.TEMP_DIR.name());
       this.upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());
       this.statusDir = upgCfg.path(Directories.STATUS_DIR.name());
       this.jobDir = upgCfg.path(Directories.JOB_DIRECTORY.name());


       // set Log files
       this.dispUpgradeLog = this.upgDir + Constants.FILE_SEP + "autoupgrade" + this.formattedDate + this.dbName + ".log";
       // Contains a wildcard, so it names the group of catctl logs for display in status messages
       // rather than a single file.
       this.dispCatctlLog = this.upgDir + Constants.FILE_SEP + "catupgrd" + this.formattedDate + "*.log";
       // The user log lives in the job directory and is named from the job's log extension.
       this.dispUserLog = this.jobDir + Constants.FILE_SEP + "autoupgrade_" + getJob().getLogExtension() + "_user.log";

       // tmp files
       this.catctlAbortFile = this.upgDir + Constants.FILE_SEP + "catctl_abort.txt";

       // target admin and admin directories
       this.sourceAdmin = this.sourceHome  + Constants.FILE_SEP + "rdbms" + Constants.FILE_SEP + "admin";
       // catctl.pm and the Perl include path come from this target admin directory.
       this.targetAdmin = this.targetHome  + Constants.FILE_SEP + "rdbms" + Constants.FILE_SEP + "admin";

       // Pfile names
       this.beforeUpgradePfile = this.tempDir + Constants.FILE_SEP + PFileScope.BEFORE_UPGRADE.getFileNamePrefix() + this.sid + ".ora";
       // Pfile names join the temp directory, the prefix for each scope and the SID with ".ora".
       this.duringUpgradePfile = this.tempDir + Constants.FILE_SEP + PFileScope.DURING_UPGRADE.getFileNamePrefix() + this.sid + ".ora";
       this.afterUpgradePfile  = this.tempDir + Constants.FILE_SEP + PFileScope.AFTER_UPGRADE.getFileNamePrefix() + this.sid + ".ora";

       // catctl.pm
       this.catctlpm = this.targetAdmin + Constants.FILE_SEP + "catctl.pm";

       // In UPGRADE deploy mode the pfiles are taken from the DBUPGRADE directory with
       // "catctl.ora" in place of the SID.
       if (AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE)) {
          this.duringUpgradePfile = upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP + PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
          this.afterUpgradePfile = upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP + PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
       }

       // delete catctl abort file if it exists
       file = new File(this.catctlAbortFile);
       // A leftover abort file from an earlier run is removed, so that a new catctl run is not
       // stopped by it.
       if (file.exists()) file.delete();

       // Initialize executeProcess
       this.executeProcess =  new ExecuteProcess(ExecutionEnv.getTargetEnv(upgCfg), logger);
       // ExecuteProcess and Database are built for the target environment; both are used by the
       // upgrade steps and the summary report.
       this.database = Database.useTarget(this.logger, upgCfg, getJob().getStageName());

       // Diagnostic messages
       if (upgCfg.isCdb()) {
          pdbs = AppContext.lang.entxt("PDBS");
          // The counter puts a comma before every name except the first, so the names PDB1 and
          // PDB2 give the PDBS label followed by "PDB1,PDB2" and a newline.
          int i = 0;
          for (String pdb : upgCfg.getPdbNamesList()) {
              if (i++ > 0) {
                 pdbs += ",";
              }
              pdbs += pdb;
          }
          pdbs += (Constants.NEW_LINE);
       }
       // Prints the configuration in one log entry; pdbs is empty for a non-CDB, so that line is
       // simply left out.
       msg = Constants.NEW_LINE + AppContext.lang.entxt("DBNAME") +
             this.dbName + Constants.NEW_LINE + AppContext.lang.entxt("SID") +
             this.sid + Constants.NEW_LINE + pdbs + AppContext.lang.entxt("SRCHOME") +
             this.sourceHome + Constants.NEW_LINE + AppContext.lang.entxt("TGTHOME") +
             this.targetHome + Constants.NEW_LINE + AppContext.lang.entxt("LOGDIR") +
             this.upgradeLog + Constants.NEW_LINE + AppContext.lang.entxt("NODE") +
             this.upgradeNode + Constants.NEW_LINE + AppContext.lang.entxt("LOGFILE") +
             this.dispUpgradeLog + Constants.NEW_LINE;

       logger.info(msg);

       logger.info(ENDMSG + AppContext.lang.entxt("CONFIG"));

       logger.info(STOPMSG);
    } // end initglobal
}
