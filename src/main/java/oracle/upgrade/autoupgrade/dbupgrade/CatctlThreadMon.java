/*
 * Watches a running database upgrade from its own thread and reports progress to the status files,
 * the log and a shared per-database percentage table. The thread first tracks upgrade phase
 * numbers from registry$upg_resume until a duration budget is spent. It then keeps checking for
 * hangs by comparing phase numbers and the summed v$session command values, and finally tracks
 * invalid-object recompilation the same way. Other threads steer it through volatile flags:
 * stopUpgrade ends phase monitoring, stopExecuting ends everything and records the completion
 * status, and an abort file in the upgrade directory acts like stopExecuting(1). All waits go
 * through sleepTime in 5-second steps, so a stop request is noticed after at most one step plus
 * the current query.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import static oracle.upgrade.autoupgrade.utils.schema.Constants.MINUTE_IN_MILLI_SEC;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradePercentage;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The thread to monitor catctl process.
 * 
 */
public final class CatctlThreadMon extends BackBone
{
  /**
   * Flag to execute/not execute the monitor thread
   */
  private volatile boolean execute = true;

  /**
   * Flag to continue monitoring the upgrade phases
   */
  private volatile boolean upgrade = true;

  /**
   * Flag to abort current upgrade job
   */
  private volatile boolean abort = false;

  /**
   * Stage status as returned upon completion. Defaults to 0 (ok)
   */
  private volatile int completionStatus = 0;

  // various strings and settings
  private final String dbName;
  /**
   * Display name used in log, status and table messages: the lowercased database name, with "-"
   * and the lowercased container name appended when a container is given.
   */
  private final String dbNamDsp;
  /**
   * upgradeProgress samples phases only while this file exists, so the duration budget does not
   * start shrinking before the upgrade log appears.
   */
  private final File autoUpgradeLogFile;
  private final String logDir;
  private final String statusDir;
  private final String tmpDir;
  private final String upgDir;
  /**
   * Polled by sleepTime after every 5-second step; its existence alone aborts monitoring with
   * completion status 1.
   */
  private final String catctlAbortFile;
  private final String targetHome;
  private final String sid;

  /**
   * Taken from manageStatus; every status-file write goes through its updateUpgradeStatus, and a
   * failed write is only logged as a warning.
   */
  private final ManageProgress manageProgress;
  /**
   * Touched by isUpgradeProgress whenever the phase number changes; createNewFile leaves an
   * existing file as it is.
   */
  private final File resumeFile;

  // associated catctl thread
  private final CatctlThreadMonitor catctlThreadMonitor;

  private final boolean isCdb;

  /**
   * The pattern matches the TO_TIMESTAMP mask YYYY-MM-DD HH24:MI:SS used in phaseQuery, so the
   * database reads the formatted date back to the same second.
   */
  private final SimpleDateFormat formatter = new SimpleDateFormat(
      "yyyy-MM-dd HH:mm:ss");
  /**
   * Start time of this monitor, formatted once; phaseQuery only counts phases whose STARTTIME is
   * later, so phases recorded before it are ignored.
   */
  private final String phaseDate;
  private final String phaseQuery;

  // constants
  private static final double ALL_DONE = 1.0;
  /**
   * Localized operation labels written to the status file; the upgrade checks use the first and
   * the recompilation checks the second.
   */
  private static final String UPGRADE_RUNNING = AppContext.lang
      .txt("UPGRADE_RUNNING");
  private static final String COMPILE_RUNNING = AppContext.lang
      .txt("COMPILE_RUNNING");
  private static final String STARTMSG = AppContext.lang.entxt("START");
  private static final String STOPMSG = AppContext.lang.entxt("STOP");
  private static final String BEGINMSG = AppContext.lang.entxt("BEGIN");
  private static final String ENDMSG = AppContext.lang.entxt("END");

  /**
   * Finds the lowest phase that either reported errors or, for the running instance version,
   * started without finishing (equal start and end times with errorcnt -1); DECODE turns "no
   * matching row" into -1.
   */
  private static final String QUERYRESUMEPHASE = "select "
      + "TRIM(DECODE(MIN(PHASENO),null,-1,MIN(PHASENO))) "
      + "FROM registry$upg_resume "
      + "WHERE (errorcnt !=0) OR (version=(select version from v$instance) "
      + "AND (starttime = endtime) and errorcnt=-1);";
  /**
   * Finds the highest phase that finished with no errors, or -1 when no row matches.
   */
  private static final String QUERYRESUMECOMPLETED = "select "
      + "TRIM(DECODE(MAX(PHASENO),null,-1,MAX(PHASENO))) "
      + "FROM registry$upg_resume "
      + "WHERE (errorcnt=0) OR (version=(select version from v$instance) "
      + "AND (starttime = endtime) and errorcnt=0);";
  private static final String QUERYCURRENTPHASE =
    "select TRIM(MAX(PHASENO)) FROM registry$upg_resume where STARTTIME > ";

  // monitoring support
  private String invObjects = "0";
  /**
   * Raw query text from the previous recompilation sample; progress is detected by string
   * inequality with invObjects, not by numeric comparison.
   */
  private String prevInvObjects = "0";
  /**
   * Baseline for recompilation percentages: the first nonzero, parsable invalid-object count, kept
   * for the rest of the run.
   */
  private long totalInvObjects = 0;
  /**
   * Shared by upgradeProgress and upgradeHungProgress through isUpgradeProgress, so the hang loop
   * continues from the last phase seen rather than from 0.
   */
  private long prevPhase = 0;
  private long currentPhase = 0;
  private String autoUpgradeLog;

  // other member variables
  private long durationTimer = 180;
  /**
   * Both timers are replaced, in milliseconds, by doUpgradeMonitor before any loop reads them.
   */
  private long wakeUpTimer = 3;
  /**
   * Statements sent by executeSql.doSqlCmds for the hang and recompilation checks; run clears it
   * between the two monitors so each check sends only its own query.
   */
  private ArrayList<String> sqlCommands = null;
  /**
   * One entry per sample since the last 15-minute check; checkProgress reports progress if any
   * entry is true.
   */
  private ArrayList<Boolean> progressAry = null;
  /**
   * Both are created at the start of run on the monitor thread, so they are null until the thread
   * starts.
   */
  private ExecuteSql executeSql = null;
  private Database database = null;

  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final String containerName;
  private final Utilities utilities;
  /**
   * Denominator of the phase percentage; a phase number above it is shown as 99%.
   */
  private final long maxNoOfPhases;
  private final ManageStatus manageStatus;
  private final Date todaysDate; //current date/time
  /**
   * Receives a single "monitor@" message carrying the monitor thread id when run starts.
   */
  private final BlockingQueue<String> queue;
  private TableBuilder<UpgradePercentage> tableBuilder;
  private List<UpgradePercentage> upgradePercentages;
  /**
   * Keyed by the configured database name as given, not lowercased; each row is one container
   * whose percentage text this monitor overwrites before the whole list is rendered.
   */
  private ConcurrentHashMap<String, List<UpgradePercentage>> percentagesTable;

  /**
   * Constructor: initalization
   * 
   * @param upgCfg configuration and settings
   * @param catctlLogFile catctl log file name
   * @param resumeFile resume phase change indicator file
   * @param logger logging
   * @param containerName name of container
   * @param utilities utilities
   * @param maxNoOfPhases maximum number of phases from an upgrade
   * @param manageStatus status management
   * @param todaysDate todays date
   * @param queue inter-thread communication for resuming pulse updates
   */
  CatctlThreadMon(UpgradeConfig upgCfg, String catctlLogFile,
      File resumeFile, UpgLogger logger, String containerName,
      Utilities utilities, long maxNoOfPhases, ManageStatus manageStatus,
      Date todaysDate, BlockingQueue<String> queue,
      TableBuilder<UpgradePercentage> tableBuilder, List<UpgradePercentage> upgradePercentages,
      ConcurrentHashMap<String, List<UpgradePercentage>> percentagesTable, int jobId)
  {  
    // Only gathers settings and builds the phase query and the monitor thread; no database access
    // happens until the thread runs.
    super();
    setJobId(jobId);
    this.upgCfg = upgCfg;
    this.logger = logger;

    // get needed settings
    targetHome = upgCfg.getTargetHome();
    sid = upgCfg.getSID();
    isCdb = upgCfg.isCdb();
    logDir = upgCfg.getLogDir();
    statusDir = upgCfg.path(Directories.STATUS_DIR.name());
    dbName = upgCfg.getDbName().toLowerCase();
    upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());
    tmpDir = upgCfg.path(Directories.TEMP_DIR.name());

    // misc
    this.containerName = containerName;
    this.utilities = utilities;
    this.maxNoOfPhases = maxNoOfPhases;
    this.manageStatus = manageStatus;
    this.todaysDate = todaysDate;
    manageProgress = this.manageStatus.getManageProgress();
    // Creating this file in the upgrade directory stops the monitor at its next 5-second check.
    catctlAbortFile = upgDir + Constants.FILE_SEP + "catctl_abort.txt";
    this.queue = queue;

    // display names
    dbNamDsp = this.containerName != null
        ? dbName + "-" + this.containerName.toLowerCase()
        : dbName;

    // autoupgrade log
    autoUpgradeLog = upgDir + Constants.FILE_SEP + "autoupgrade"
        + catctlLogFile + ".log";
    // The log name is "autoupgrade" followed by catctlLogFile and ".log", inside the upgrade
    // directory.
    autoUpgradeLogFile = new File(autoUpgradeLog);

    this.resumeFile = resumeFile;

    this.tableBuilder = tableBuilder;
    this.upgradePercentages = upgradePercentages;
    this.percentagesTable = percentagesTable;

    // phase query related stuff
    phaseDate = formatter.format(this.todaysDate);
    // Built once with phaseDate embedded as a literal, so every sample asks for the highest phase
    // started since this object was constructed.
    phaseQuery = new StringBuilder()
        .append("select TRIM(MAX(PHASENO)) FROM registry$upg_resume where STARTTIME > TO_TIMESTAMP('")
        .append(phaseDate).append("'").append(", ").append("'")
        .append("YYYY-MM-DD HH24:MI:SS").append("'").append(");").toString();

    // ready to rock
    catctlThreadMonitor = new CatctlThreadMonitor();
  }

  /**
   * Returns the monitor thread created by the constructor; nothing in this class starts it, so the
   * caller must.
   */
  public Thread getCatctlThreadMonitorId()
  {
    return catctlThreadMonitor;
  }

  /**
   * Ends every loop at its next check, the recompilation loops included, and stores the status
   * used by the final completion message, where nonzero shows the failed text.
   */
  public void stopExecuting(int status)
  {
    execute = false;
    completionStatus = status;
  }

  /**
   * Ends only the two upgrade-phase loops; the recompilation loops test execute alone and keep
   * running until stopExecuting.
   */
  public void stopUpgrade()
  {
    upgrade = false;
  }

  //
  // catctl thread monitor inner class
  //
  private final class CatctlThreadMonitor extends Thread
  {
    /**
     * Runs the upgrade monitor, then the recompilation monitor, then writes a final 100% line
     * whose wording depends on completionStatus.
     */
    public void run()
    {
      long totalTime = 0;
      long prevPhase = 0;
      long currentPhase = 0;
      double completed = ALL_DONE;
      String result = "";
      String msgeng = "";
      String msgloc = "";

      logger.info(STARTMSG);
      // The thread name carries the display name, e.g. monitor_orcl-pdb1.
      Thread.currentThread().setName("monitor_" + dbNamDsp);
      try
      {
        // An interruption here is only logged; monitoring goes on without the queue message.
        queue.put("monitor@" + Thread.currentThread().getId());
      }
      catch (InterruptedException e)
      {
        msgeng = AppContext.lang.entxt("UPGRADE_INTERRUPT_EXCEPTION", dbNamDsp);
        msgloc = AppContext.lang.txt("UPGRADE_INTERRUPT_EXCEPTION", dbNamDsp);
        logger.error(msgeng, e, msgloc);
      }
      // Must precede doUpgradeMonitor, since every phase, hang and open-database check goes
      // through these two helpers.
      executeSql = ExecuteSql.execFromTarget(logger, upgCfg);
      database = Database.useTarget(logger, upgCfg, CatctlThreadMon.this.getJob()
          .getStageName());
      sqlCommands = new ArrayList<String>();
      progressAry = new ArrayList<Boolean>();

      // do upgrade monitor
      totalTime = doUpgradeMonitor();

      // Clearing removes the v$session query added by upgradeHungProgress, so the recompilation
      // checks send only the invalid-object count.
      sqlCommands.clear();
      progressAry.clear();
      // handle recompilation checks
      doCompilationsMonitor(totalTime);
      // completed is always 1.0 here, so a zero status shows the success text and a nonzero status
      // the failed text.
      result = displayCompletionPercentage(completed, true,
          "COMPLETION_PERCENTAGE", completionStatus);

      // catctl thread monitor completed, log close and thread end
      logger.info(STOPMSG);
    }

    /**
     * Sleep for a specified amount of time
     * 
     * 
     * @param wakupTimer length of time to sleep in milliseconds
     * @return actual time elapsed during sleep
     */
    private long sleepTime(long wakupTimer)
    {
      // Sleeps in 5-second steps and returns the total slept, rounded up to a multiple of 5000: a
      // wakeUpTimer of 180000 ms gives 36 steps and returns 180000, while 7000 would give two
      // steps and return 10000.
      long currentWait = 0;
      File file = new File(catctlAbortFile);
      while (currentWait < wakupTimer)
      {
        // If execute is already false on entry, returns 0 without sleeping; a stop during the loop
        // returns only the steps completed.
        if (execute)
        {
          try
          {
            Thread.sleep(5000L);
            currentWait = currentWait + 5000L;
            // Checked after every step, so the abort file is noticed within 5 seconds;
            // stopExecuting(1) then ends this loop on the next pass.
            if (file.exists())
            {
              abort = true;
              stopExecuting(1);
            }
          }
          catch (InterruptedException e)
          {
            // An interrupt is treated as a stop request for the whole monitor, not just for this
            // sleep.
            execute = false;
          }
        } // execute
        else
          break;
      } // while
      return currentWait;
    }

    /**
     * Update upgrade phase for display on console
     * 
     * 
     * @param prevPhase the prior upgrade phase number
     * @return the current upgrade phase number
     */
    private long updatePhase(long prevPhase)
    {
      long currentPhase = 0;
      double completed = 0.0;
      double remaining = 0.0;
      boolean isProgress = false;
      String result = "";
      String leftToDo = "";

      // One decimal place, so a remaining fraction of 1/3 shows as "33.3%".
      NumberFormat percentFormat = NumberFormat.getPercentInstance();
      percentFormat.setMaximumFractionDigits(1);

      // Moving from the starting value 0 to the first phase seen also counts as progress.
      currentPhase = getCurrentPhaseNo(prevPhase);

      // determine if any progress has been made
      if (currentPhase != prevPhase)
        isProgress = true;

      // calculate the completed percentage
      // handle the case where maxNoOfPhases is wrong
      if (currentPhase > maxNoOfPhases)
        completed = (99.0 / 100.0);
      else
        completed = (double) currentPhase / maxNoOfPhases;
      // With 54 of 108 phases done, completed is 0.5; a phase number above maxNoOfPhases is held
      // at 0.99 instead of going past 100%.
      result = displayCompletionPercentage(completed, isProgress,
          "COMPLETION_PERCENTAGE", 0);

      // update the upgrade status
      remaining = ALL_DONE - completed;
      // For completed 0.5, remaining is 0.5 and leftToDo is "50%".
      leftToDo = percentFormat.format(remaining);
      try
      {
        // Adding .5 before the int cast rounds to the nearest whole percent, e.g. 0.126 becomes
        // 13.
        manageProgress.updateUpgradeStatus(statusDir, dbName, containerName,
            UPGRADE_RUNNING, (isProgress ? AppContext.lang.txt("YES") : AppContext.lang.txt("NO")),
            (int) (completed * 100 + .5), leftToDo,
            AppContext.lang.txt("PHASE_NO", currentPhase,
                Long.toString(maxNoOfPhases)));
      }
      catch (UpgException e)
      {
        // A failed status write is only logged as a warning; monitoring continues.
        String msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE",
            e.getMessage(), AppContext.lang.entxt("CONTINUE"));
        String msgloc = AppContext.lang.txt("ERROR_WRITING_FILE", e.getMessage(),
            AppContext.lang.txt("CONTINUE"));
        logger.warn(msgeng, e, msgloc);
      }

      return currentPhase;
    }

    /**
     * Do the upgrade monitoring
     * 
     * 
     * @return actual amount of time monitoring code was running upgmon
     */
    private long doUpgradeMonitor()
    {
      long grandTotalTime = 0;
      String msgloc = "";
      String msgeng = "";

      logger.info(BEGINMSG + AppContext.lang.entxt("MONITOR_THREAD"));

      // initialize values for the number of minutes to wake up
      setDurationTimer();
      // Both parameters are read as minutes and stored as milliseconds; the duration must be set
      // before upgradeProgress runs and before adjustDurationTimer later shrinks it.
      setWakeupTimer();
      logger.info(AppContext.lang.entxt("UPGRADE_MONITOR_VALUES",
          AutoUpgMain.settings.sysParam(SysParameter.DB_UPGRADE_DURATION_TIMER),
          AutoUpgMain.settings.sysParam(SysParameter.DB_UPGRADE_WAKEUP_TIMER)));

      // monitor upgrade progress
      grandTotalTime = upgradeProgress();

      // monitor upgmon hung state
      grandTotalTime += upgradeHungProgress();

      logger.info(ENDMSG + AppContext.lang.entxt("MONITOR_THREAD"));

      // The total excludes the 5-second waits taken while the log was missing or the database
      // closed; compileProgress subtracts it from the duration budget.
      return grandTotalTime;
    }

    /**
     * Retrieve upgrade phase and display completion percentage
     */

    private boolean isUpgradeProgress()
    {
      boolean isProgress = false;

      // Shifts the shared phase fields; updatePhase also writes the status file and the display
      // for this sample.
      prevPhase = currentPhase;
      currentPhase = updatePhase(prevPhase);
      if (prevPhase != currentPhase)
      {
        isProgress = true;
        try
        {
          // The file serves as a phase-change marker; an I/O failure creating it is ignored.
          resumeFile.createNewFile();
        }
        catch (IOException ioe)
        {
          // do nothing
        }
        pulse();
      }
      return isProgress;
    }

    /**
     * Monitor the normal upgrade progress
     * 
     * 
     * @return actual amount of time upgrade progress monitoring code was
     *         running
     */
    private long upgradeProgress()
    {
      long totalTimer = 0;
      long totalTime = 0;
      boolean isProgress = false;

      // Run until the duration timer is exceeded or monitoring is stopped
      while (totalTimer < durationTimer && execute && upgrade)
      {

        // Only measure progress while the autoupgrade log exists and the
        // database is open
        if (autoUpgradeLogFile.exists()
            && database.isDBOpened(containerName, false))
        {
          isProgress = isUpgradeProgress();

          // Only the sleep after a successful sample counts against durationTimer.
          totalTime = sleepTime(wakeUpTimer);
          totalTimer = totalTimer + totalTime;

        }
        else
        // If the autoupgrade.log file is not found or database is closed,
        // wait and check again
        {
          // Waits while the log is missing or the database is closed do not count toward
          // durationTimer, so a long restart cannot use up the budget.
          sleepTime(5 * 1000); // sleep for 5 seconds
        }
      }

      // Reaching here with both flags still set means the budget ran out rather than a stop
      // request, so the timeout is logged and the hang monitor takes over.
      if (execute && upgrade)
      {
        String msgeng = AppContext.lang.entxt("UPGRADE_DURATION_TIMER_EXCEEDED", dbNamDsp);
        String msgloc = AppContext.lang.txt("UPGRADE_DURATION_TIMER_EXCEEDED", dbNamDsp);
        logger.info(msgeng, msgloc);
        updateDetails(msgloc);
      }
      return totalTimer;
    }

    /**
     * Monitor the upgrade hung progress.
     * 
     * A hang in the upgrade occurs when the upgrade engine itself is still
     * running, but the execution of the SQL on the database (upgmon) is not
     * running.
     * 
     * 
     * @return actual amount of time upgrade hung progress monitoring code was
     *         running
     */
    private long upgradeHungProgress()
    {
      boolean isProgress = false;
      String prevCmdsInProgress = "0";
      String cmdsInProgress = "0";
      long totalTime = 0;
      long totalTimer = 0;
      long grandTotalTime = 0;

      // setup command to monitor for hang
      sqlCommands.add("select (trim(sum(command))) from v$session;");

      // No time limit: runs until stopUpgrade, stopExecuting, the abort file or an interrupt;
      // while the database is closed, samples and timers are skipped.
      while (execute && upgrade)
      {
        if (!database.isDBOpened(containerName, false))
        {
          sleepTime(5 * 1000); // sleep for 5 seconds
          continue;
        }

        // A phase change counts as progress by itself; the session query runs only when the phase
        // is unchanged.
        isProgress = isUpgradeProgress();

        // check SQL for hung execution
        if (!isProgress && database.isDBOpened(containerName, false))
        {
          prevCmdsInProgress = cmdsInProgress;
          // The query sums v$session command values; any change from the previous sample, such as
          // 3 to 0, is treated as activity.
          cmdsInProgress = executeSql.doSqlCmds(sqlCommands, containerName,
              null, true);
          // The first sample is compared with the initial "0", so a nonzero first sum counts as
          // progress.
          if (!cmdsInProgress.equals(prevCmdsInProgress))
          {
            isProgress = true;
            pulse();
          }
          displaySqlStatmentCount(prevCmdsInProgress, cmdsInProgress,
              isProgress);
        }

        // store the progress in an array
        progressAry.add(isProgress);

        // check for extended hang every 15 minutes
        if (totalTimer > 900000)
        {
          // totalTimer counts only sleep time; with a 180000 ms wakeup it passes 900000 after six
          // sleeps, so the seventh sample triggers a check over seven entries.
          checkProgress(progressAry, UPGRADE_RUNNING);
          totalTimer = 0;
          progressAry.clear();
        }

        // grandTotalTime goes back through doUpgradeMonitor to run, which uses it to shorten the
        // recompilation budget.
        totalTime = sleepTime(wakeUpTimer);
        totalTimer = totalTimer + totalTime;
        grandTotalTime += totalTime;
      }

      return grandTotalTime;
    }

    /**
     * Run through the compile/recompile monitor sequence
     * @param totalTime the length of upgmon should be subtracted from timer.
     *  Note that totalTimer in compileProgress should only be incremented
     *  while the database is open.
     */
    private void doCompilationsMonitor(long totalTime)
    {
      logger.info(BEGINMSG + AppContext.lang.entxt("MONITOR_THREAD"));

      // recompile monitor progress
      compileProgress(totalTime);

      // recompile monitor hung progress
      compileHungProgress();

      // catctl thread monitor completed, log close and thread end
      logger.info(ENDMSG + AppContext.lang.entxt("MONITOR_THREAD"));
    }

    /**
     * Detect if invalid/recompile monitor is still in progress.
     * 
     * @see #isUpgradeProgress()
     */
    private boolean isCompileProgress()
    {
      boolean isProgress = false;

      prevInvObjects = invObjects;

      // Sends whatever sqlCommands holds, which by now is only the invalid-object count query
      // added by compileProgress.
      invObjects = executeSql.doSqlCmds(sqlCommands,
          containerName, null, true);

      // get the most recent total invalid object count from the database and
      // store it
      // this is done because we may be connecting to PDBS and we must capture
      // the
      // total invalid objects count as dba_objects will not be accessible
      // when connecting to the PDBS.
      if (totalInvObjects == 0)
      {
        // A zero, blank or unparsable first result leaves the baseline at 0, so the next sample
        // tries again.
        try
        {
          totalInvObjects = Long.parseLong(invObjects.trim());
        }
        catch (NumberFormatException nfe)
        {
          totalInvObjects = 0;
        }
      }

      // Because the raw strings are compared, any change in the reported count, up or down, counts
      // as progress.
      if (!prevInvObjects.equals(invObjects))
      {
        isProgress = true;
        pulse();
      }
      displayInvalidObjectsCount(invObjects, totalInvObjects, isProgress);

      return isProgress;
    }

    /**
     * Monitor recompilation progress.
     * 
     * 
     * @see #upgradeProgress()
     */

    private void compileProgress(long totalTime)
    {
      long totalTimer = 0;
      long total = 0;
      String msgloc = "";
      String msgeng = "";
      boolean isProgress = false;

      // Added once here; compileHungProgress runs afterwards and reuses the same query.
      sqlCommands.add("select (trim(count(*))) from dba_objects "
                          + "where status = 'INVALID';");

      // For example, a 180-minute budget (10,800,000 ms) minus 7,200,000 ms spent on the upgrade
      // leaves 3,600,000 ms, logged as 60 minutes; if the upgrade used the whole budget, the loop
      // below is skipped.
      adjustDurationTimer(totalTime);

      // Unlike the upgrade loop, stopUpgrade does not end this one; only execute does.
      while (totalTimer < durationTimer && execute)
      {
        if (!database.isDBOpened(containerName, false))
        {
          sleepTime(5 * 1000); // sleep for 5 seconds
          continue;
        }
        isProgress = isCompileProgress();
        total = sleepTime(wakeUpTimer);
        totalTimer = totalTimer + total;
      }
      // With a budget already at 0, the timeout message is written at once.
      if (execute)
      {
        msgeng = AppContext.lang.entxt("UPGRADE_DURATION_TIMER_EXCEEDED", dbNamDsp);
        msgloc = AppContext.lang.txt("UPGRADE_DURATION_TIMER_EXCEEDED", dbNamDsp);
        logger.info(msgeng, msgloc);
        updateDetails(msgloc);
      }
    }

    /**
     * Monitor recompilation hung progress
     * 
     * @see #upgradeHungProgress()
     */
    private void compileHungProgress()
    {
      boolean isProgess = false;
      long total = 0;
      long totalTimer = 0;

      // No time limit: ends only through stopExecuting, the abort file or an interrupt.
      while (execute)
      {
        if (!database.isDBOpened(containerName, false))
        {
          sleepTime(5 * 1000); // sleep for 5 seconds
          continue;
        }
        isProgess = isCompileProgress();

        // store the progress in an array
        progressAry.add(isProgess);

        // check for extended hang every 15 minutes
        if (totalTimer > 900000)
        {
          // Same 15-minute window as upgradeHungProgress, but the status file is labelled with the
          // compile operation.
          checkProgress(progressAry, COMPILE_RUNNING);
          totalTimer = 0;
          progressAry.clear();
        }

        total = sleepTime(wakeUpTimer);
        totalTimer = totalTimer + total;
      }
    }

    /**
     * Summary of completed percentage Format completion percentage in table
     * format
     * 
     * 
     * @param completed completed percentage
     * @param isProgress if progress or no progress flag
     * @param msg key of the message to display
     * @param status completion status, 0 if ok
     */
    private String displayCompletionPercentage(double completed,
        boolean isProgress, String msg, int status)
    {

      // Whole percents only, so 0.5 formats as "50%" and ALL_DONE as "100%".
      NumberFormat percentFormat = NumberFormat.getPercentInstance();
      percentFormat.setMaximumFractionDigits(0);
      String result = percentFormat.format(completed);
      String msgeng = "";
      String msgloc = "";
      String tableString = "";
      String conName = "";

      // In a CDB the row is matched by container name, otherwise by the lowercased database name;
      // the comparison ignores case.
      if (upgCfg.isCdb())
        conName = containerName;
      else
       conName = dbName;

      // Every row of this database is rendered below, but only the matching row's text is changed.
      for (UpgradePercentage upgradePercentage : percentagesTable.get(upgCfg.getDbName()))
      {
        if (upgradePercentage.getConName().equalsIgnoreCase(conName))
        {
          // A nonzero status always shows the failed text, whatever the percentage.
          if (status != 0)
            msgloc = AppContext.lang.txt("UPGRADE_FAILED", dbNamDsp);
          else
          {
            // Exact match on the formatted text; any other value shows the percentage and also
            // sends a short message through updateMessage.
            if (result.equals("100%"))
              msgloc = AppContext.lang.txt("UPGRADE_SUCCESS", dbNamDsp);
            else
            {
              msgloc = AppContext.lang.txt("UPGRADE_COMPLETED", result);
              if (upgCfg.isCdb())
               msgeng = AppContext.lang.entxt("UPGRADE_LSJ_MSG", result, conName);
              else
               msgeng = AppContext.lang.entxt("UPGRADE_LSJ_MSG", result, "");         
              updateMessage(msgeng);
            }
          }
          upgradePercentage.setPercentage(msgloc);
        }
      }
      // The rendered table becomes the last argument of the message, after the operation label,
      // percentage and display name.
      tableString += tableBuilder.createString(percentagesTable.get(upgCfg.getDbName()));
      
      msgeng = AppContext.lang.entxt(msg, AppContext.lang.entxt("UPGRADE_RUNNING"), result,
          dbNamDsp, "", tableString);
      msgloc = AppContext.lang.txt(msg, AppContext.lang.txt("UPGRADE_RUNNING"), result,
          dbNamDsp, "", tableString);

      // Each line break is followed by 17 spaces, so the table lines are indented in the details
      // text.
      updateDetails(msgloc.replaceAll("\n", "\n                 "));
      // With a nonzero status nothing is logged here; only the details are updated.
      if (status == 0)
        logger.info(msgeng, msgloc);

      return result;
    }

    /**
     * Display invalid object count progress
     * 
     * 
     * @param invObjects invalid object count retrieved from query
     * @param totalInvObjects the total invalid objects count
     * @param isProgress true if there was progress, false, if no progress
     */
    private void displayInvalidObjectsCount(String invObjects,
        long totalInvObjects, boolean isProgress)
    {
      long invObjectsCnt = 0;
      double completed = 0;
      NumberFormat percentFormat = NumberFormat.getPercentInstance();
      percentFormat.setMaximumFractionDigits(0);
      String result = "";
      String invObjs = invObjects.trim();
      String msgeng = "";
      String msgloc = "";
      String tableString = "";
      String conName = "";
      double remaining = 0.0;
      String leftToDo = "";

      boolean isCount = true;
      try
      {
        // An unparsable count is treated as 0.
        invObjectsCnt = Long.parseLong(invObjs);
      }
      catch (NumberFormatException nfe)
      {
        invObjectsCnt = 0;
        isCount = false;
      }
      // An unreadable count, a missing baseline or a count equal to the baseline gives completed 0.
      if (!isCount || totalInvObjects == 0)
        completed = 0;
      else if (invObjectsCnt == totalInvObjects)
        completed = 0;
      else
      {
        remaining = totalInvObjects - invObjectsCnt;
        // For example, a baseline of 400 with 100 still invalid gives remaining 300 and completed
        // 0.75, shown as "75%" with "25%" left and 75 in the percent column.
        completed = (double) remaining / totalInvObjects;
      }
      result = percentFormat.format(completed);
      leftToDo = percentFormat.format(ALL_DONE - completed);
      try
      {
        manageProgress.updateUpgradeStatus(statusDir, dbName, containerName,
            COMPILE_RUNNING, (isProgress ? AppContext.lang.txt("YES") : AppContext.lang.txt("NO")),
            (int) (completed * 100 + .5), leftToDo,
            AppContext.lang.txt("COMPILE_NO",
                Long.toString(invObjectsCnt), 
                Long.toString(totalInvObjects)));
      }
      catch (UpgException e)
      {
        msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE",
            e.getMessage(), AppContext.lang.entxt("CONTINUE"));
        msgloc = AppContext.lang.txt("ERROR_WRITING_FILE",
            e.getMessage(), AppContext.lang.txt("CONTINUE"));
        logger.warn(msgeng, e, msgloc);
      }
      
      if (upgCfg.isCdb())
        conName = containerName;
      else
        conName = dbName;
      
      // Same row selection as displayCompletionPercentage, without the failure-status case.
      for (UpgradePercentage upgradePercentage : percentagesTable.get(upgCfg.getDbName()))
      {
        if (upgradePercentage.getConName().equalsIgnoreCase(conName))
        {
          if (result.equals("100%"))
            msgloc = AppContext.lang.txt("COMPILE_SUCCESS", conName);
          else
          {
            msgloc = AppContext.lang.txt("COMPILE_COMPLETED", result);
            if (upgCfg.isCdb())
              msgeng = AppContext.lang.entxt("COMPILE_LSJ_MSG", result, conName);
            else
             msgeng = AppContext.lang.entxt("COMPILE_LSJ_MSG", result, "");         
            updateMessage(msgeng);
          }
          upgradePercentage.setPercentage(msgloc);
        }
      }
      tableString += tableBuilder.createString(percentagesTable.get(upgCfg.getDbName()));

      msgeng = AppContext.lang.entxt("COMPLETION_PERCENTAGE",
          AppContext.lang.entxt("COMPILE_RUNNING"), result,
          dbNamDsp, AppContext.lang.entxt("INVALID_OBJS_COUNT", invObjs),tableString);
      msgloc = AppContext.lang.txt("COMPLETION_PERCENTAGE",
          AppContext.lang.txt("COMPILE_RUNNING"), result, 
          dbNamDsp, AppContext.lang.txt("INVALID_OBJS_COUNT", invObjs),tableString);
      updateDetails(msgloc.replaceAll("\n", "\n                 "));

      // Logged on every sample, unlike the SQL-count details, which change only on progress.
      logger.info(msgeng, msgloc);
    }

    /**
     * Display SQL statements in execution for hung progress determination
     * 
     * @param prevCmdsInProgress previous SQL counts
     * @param cmdsInProgress current SQL counts from query
     * @param isProgress true if there was progress, false, if no progress
     */
    private void displaySqlStatmentCount(String prevCmdsInProgress,
        String cmdsInProgress, boolean isProgress)
    {
      String msgeng = AppContext.lang.entxt("COMMANDS_IN_PROGRESS",
          prevCmdsInProgress, cmdsInProgress, dbNamDsp);
      // Line breaks are removed so each message fits on one log line and one status entry.
      msgeng = msgeng.replaceAll(Constants.NEW_LINE, "");
      String msgloc = AppContext.lang.txt("COMMANDS_IN_PROGRESS",
          prevCmdsInProgress, cmdsInProgress, dbNamDsp);
      msgloc = msgloc.replaceAll(Constants.NEW_LINE, "");

      logger.info(msgeng, msgloc);
      // The details text changes only when the command sum moved; the log and the status file get
      // every sample.
      if (isProgress)
        updateDetails(msgloc);
      try
      {
        // A percent of 0 and a null remaining value mean this entry carries only the message, no
        // completion figure.
        manageProgress.updateUpgradeStatus(statusDir, dbName, containerName,
            UPGRADE_RUNNING, (isProgress ? AppContext.lang.txt("YES") : AppContext.lang.txt("NO")),
            0, null, msgloc);
      }
      catch (UpgException e)
      {
        msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE",
            e.getMessage(), AppContext.lang.entxt("CONTINUE"));
        msgloc = AppContext.lang.txt("ERROR_WRITING_FILE",
            e.getMessage(), AppContext.lang.txt("CONTINUE"));
        logger.warn(msgeng, e, msgloc);
      }
    }

    /**
     * Check for progress by looping through the boolean array and report
     * whether progress was found
     * 
     * 
     * @param progressAry progress array
     * @param msgName the name of the operation being monitored
     */
    private void checkProgress(ArrayList<Boolean> progressAry, String msgName)
    {
      boolean isProgress = false;
      String msgeng = "";
      String msgloc = "";
      String msglocprogress = "";
      String msglocoperation = msgName;

      // A single true entry anywhere in the window is enough to report progress.
      for (boolean temp : progressAry)
      {
        if (temp)
        {
          isProgress = true;
          break;
        }
      }

      if (isProgress)
      {
        msgeng = AppContext.lang.entxt("UPGRADE_IS_PROGRESSING",
            CatctlThreadMon.this.getJob().getStageName(), dbNamDsp);
        msgloc = AppContext.lang.txt("UPGRADE_IS_PROGRESSING",
            CatctlThreadMon.this.getJob().getStageName(), dbNamDsp);
        logger.info(msgeng, msgloc);
        pulse();
        updateDetails(msgloc);
        msglocprogress = AppContext.lang.txt("YES");
      }
      else
      {
        msgeng = AppContext.lang.entxt("UPGRADE_IS_NOT_PROGRESSING",
            CatctlThreadMon.this.getJob().getStageName(), dbNamDsp);
        msgloc = AppContext.lang.txt("UPGRADE_IS_NOT_PROGRESSING",
            CatctlThreadMon.this.getJob().getStageName(), dbNamDsp);
        logger.info(msgeng, msgloc);
        updateDetails(msgloc);
        msglocprogress = AppContext.lang.txt("NO");
      }
      // update the upgrade status
      try
      {
        // The operation label is the one passed in, so the status file tells upgrade hangs from
        // recompilation hangs.
        manageProgress.updateUpgradeStatus(statusDir, dbName, containerName,
            msglocoperation, msglocprogress, 0, null, msgloc);
      }
      catch (UpgException e)
      {
        msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE",
            e.getMessage(), AppContext.lang.entxt("CONTINUE"));
        msgloc = AppContext.lang.txt("ERROR_WRITING_FILE",
            e.getMessage(), AppContext.lang.txt("CONTINUE"));
        logger.warn(msgeng, e, msgloc);
      }
    }

    /**
     * Set duration timer.
     */
    private void setDurationTimer()
    {
      durationTimer =
          (Integer.parseInt(AutoUpgMain.settings.sysParam(SysParameter.DB_UPGRADE_DURATION_TIMER)));
      // For example, 180 becomes 10,800,000 ms; a non-numeric parameter makes Integer.parseInt
      // throw NumberFormatException, which this method does not catch.
      durationTimer = durationTimer * MINUTE_IN_MILLI_SEC;
    }

    /**
     * Adjust duration timer (DB_UPGRADE_DURATION_TIMER)
     * 
     */
    private void adjustDurationTimer(long adjustTime)
    {
      // The budget never goes negative: a spent budget becomes 0.
      if (adjustTime < durationTimer)
        durationTimer = durationTimer - adjustTime;
      else
        durationTimer = 0;
      // The remaining budget and wakeUpTimer are both logged in minutes.
      logger.info(AppContext.lang.entxt("UPGRADE_MONITOR_VALUES",
        durationTimer / MINUTE_IN_MILLI_SEC, wakeUpTimer / MINUTE_IN_MILLI_SEC));
    }

    /**
     * Set wake up timer
     */
    private void setWakeupTimer()
    {
      wakeUpTimer =
          (Integer.parseInt(AutoUpgMain.settings.sysParam(SysParameter.DB_UPGRADE_WAKEUP_TIMER)));
      // For example, 3 becomes 180000 ms between samples.
      wakeUpTimer = wakeUpTimer * MINUTE_IN_MILLI_SEC;
    }

    /**
     * Run a phase number query against registry$upg_resume and return the
     * phase number, or 0 if it cannot be parsed
     */
    private long getCurrentPhaseQuery(final String sqlQuery)
    {
      String currentPhaseNo = "";
      long returnPhaseNo = 0;
      List<String>  currentPhase = new ArrayList<String>();
      
      currentPhase.add(sqlQuery);
      // Wrapped in a one-element list because doSqlCmds takes a list of statements.
      currentPhaseNo = executeSql.doSqlCmds(currentPhase, containerName,
        null, true);
      // Line breaks in the output would make parseLong fail, so they are removed first.
      if (currentPhaseNo != null && !currentPhaseNo.isEmpty())
        currentPhaseNo = currentPhaseNo.replaceAll(Constants.NEW_LINE, "");

      try
      {
        // Null, empty or non-numeric output makes parseLong throw NumberFormatException and yields
        // 0; a -1 from the resume queries parses normally.
        returnPhaseNo = Long.parseLong(currentPhaseNo);
      }
      catch (NumberFormatException nfe)
      {
        returnPhaseNo = 0;
      }
      return returnPhaseNo;
    }
    
    /**
     * Get the current phase number, handling resumes
     */
    private long getCurrentPhaseNo(long prevPhase)
    {
      String currentPhaseNo = "";
      long returnPhaseNo = prevPhase;

      //
      // Start with new query
      //
      returnPhaseNo = getCurrentPhaseQuery(phaseQuery);
      //
      // If returnPhaseNo  = 0, use past results
      //
      if (returnPhaseNo == 0)
      {
        // A 0 means no phase started after phaseDate or the result could not be parsed, so the
        // resume history is consulted.
        returnPhaseNo = getCurrentPhaseQuery(QUERYRESUMEPHASE);
        // -1 here means no failed or unfinished phase is recorded.
        if (returnPhaseNo == -1 )
        {
          returnPhaseNo = getCurrentPhaseQuery(QUERYRESUMECOMPLETED);
          // A cleanly completed phase with nothing failed or pending is read as the whole upgrade
          // done, giving 100%.
          if (returnPhaseNo != -1)   
            returnPhaseNo = maxNoOfPhases;
        }
        // With an empty history, phase 0 is reported.
        if (returnPhaseNo == -1)
          returnPhaseNo = 0;
      }
      // For example, new query 0 and resume query 12 return 12; new query 0, resume -1 and
      // completed 40 return maxNoOfPhases; all three empty return 0.
      return returnPhaseNo;
    }
  }
}
