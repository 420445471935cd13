/*
 * Runs one upgrade job on its own thread: it decides whether the job is a same-version non-CDB to
 * PDB conversion, validates the version scenario on the first run, then hands execution to a
 * DispatcherExecuteContext. That context is built from a checks object and an upgrade object, and
 * both write to one shared message queue. A daemon thread drains that queue, collecting thread ids
 * from catctl/monitor messages and printing check or fixup exceptions to stderr. Failures become
 * error details; when the action is "Rerun", run() is re-entered, and errorHandlingLevel makes
 * sure only the outermost call finishes the job. killSwitch stops the context from another thread
 * and uses the collected ids to judge whether the upgrade threads are gone.
 */
package oracle.upgrade.autoupgrade.dispatcher;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherDBHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherExecuteContext;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.autoupgrade.utils.threads.CheckThreads;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.ErrorManagement;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class AutoUpgDispatcher extends BackBone implements Runnable {

  /**
   * Filled by the bqueue thread from "catctl@"/"monitor@" messages and read by killSwitch to check
   * whether the database upgrade threads have ended.
   */
  private final List<String> listThreadsIds = new CopyOnWriteArrayList<>();
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final UpgLogger globalLogger;
  /**
   * Holds at most 2048 messages and is the only channel from the checks and upgrade objects to the
   * bqueue thread.
   */
  private final BlockingQueue<String> queue = new ArrayBlockingQueue<>(2048);
  private DispatcherExecuteContext executeContext;
  private ManageStatus manageStatus;
  /**
   * Never reset, so the limit of three resumes covers the whole life of this dispatcher, across
   * nested run() calls.
   */
  private int numberResumes = 0;
  private Thread bqueue;
  /**
   * Set before bqueue is interrupted, so that the interrupted thread returns instead of looping
   * again.
   */
  private boolean jobDone = false;
  /**
   * Set by killSwitch. A dispatcher aborted before its start time does not run the job.
   */
  private volatile boolean aborted = false;
  /**
   * Depth of nested run() calls made by errorHandling; only depth 0 finishes the job.
   */
  private int errorHandlingLevel = 0;
  private final Settings settings;
  private ErrorManagement errorHandler = null;
  /**
   * Null after a successful run, which is the condition for recording the end time and end mark.
   */
  private oracle.upgrade.commons.pojos.Error error = null;
  private final String userLoggerFullpath;

  public AutoUpgDispatcher(UpgradeConfig upgCfg, int jobId, UpgLogger
          logger, Settings settings) {
    setJobId(jobId);
    setName("disp-" + jobId);
    this.settings = settings;
    this.logger = logger;
    this.upgCfg = upgCfg;

    manageStatus = ManageStatus.getInstance();

    // Logging
    globalLogger = settings.getLogger();
    // Job directory path, given to ErrorManagement and quoted when resuming gives up.
    userLoggerFullpath = upgCfg.path(Directories.JOB_DIRECTORY.name());

    globalLogger.info(AppContext.lang.entxt("AUD_3", getJob().getJobId(),
            getJob().getDbname()));
    globalLogger.info(AppContext.lang.entxt("JM_JOB_UPDATE",
            getJob().toString()));

    Utilities.printBuildInfo(logger, settings.getBuild());
    // Both objects get the same queue, so their messages reach the bqueue thread.
    AutoUpgChecks autoUpgChecks = new AutoUpgChecks(upgCfg, logger, jobId, queue);
    AutoUpgrade autoUpgrade = new AutoUpgrade(upgCfg, logger, jobId, queue);
    executeContext = new DispatcherExecuteContext(upgCfg, getJob().getJobId(),
            logger, autoUpgChecks, autoUpgrade);
  }

  @Override
  public void run() {
    // A job aborted before its start time does not start; resume gives it a new dispatcher.
    if (aborted) {
      return;
    }
    // A job at SETUP is starting for the first time; otherwise it is resuming a later stage, so
    // operation and status are reset and earlier error details are cleared.
    if (getJob().getStage() == Stage.SETUP) {
      updateMessage(AppContext.lang.entxt("START"));
      globalLogger.info(AppContext.lang.entxt("AUD_1", upgCfg.getDbName(),
              settings.getDepMode().name()));
      logger.info(AppContext.lang.entxt("AUD_1", upgCfg.getDbName(),
              settings.getDepMode().name()));
    } else {
      updateOperationAndStatus(Operation.PREPARING, Status.RUNNING);
      updateErrorDetails("");
      globalLogger.info(AppContext.lang.entxt("AUD_2", upgCfg.getDbName(),
              settings.getDepMode().name()));
      logger.info(AppContext.lang.entxt("AUD_2", upgCfg.getDbName(),
              settings.getDepMode().name()));
    }
    getJob().setMonitored(true);
    boolean sameVer = false;
    try {
      try {
        // sameVer becomes true only when a target CDB is set (not "N/A") and the helper reports a
        // same-version conversion.
        if (!"N/A".equals(upgCfg.getTargetCdb())
                && DispatcherDBHelper.canConvCDBSameVersion(logger, upgCfg)) {
          sameVer = true;
        } else {
          sameVer = false;
        }
      } catch (AutoUpgException aue) {
        // For version comparison failure, make a 'best effort' on 'not sameVer'.
        // Strict version comparison may be performed downstream and may error
        // out.
        if (aue.getMessage().contains(Constants.ERROR1608)
                && "N/A".equals(upgCfg.getTargetCdb())
                && settings.getDepMode() != DeployMode.DEPLOY) {
          sameVer = false;
        }
      }

      // In DEPLOY mode with a same-version conversion, the scenario validation below is skipped
      // and the job is flagged instead.
      if (settings.getDepMode() == DeployMode.DEPLOY && sameVer == true) {
        setNonCDBToPDBSameVersion(true);
        logger.info(AppContext.lang.txt("NONCDB_TO_PDB_SAME_VERSION"));
      } else {
        // Validation runs only at SETUP, so a job resumed at a later stage is not validated again.
        if (getJob().getStage() == Stage.SETUP && sameVer == false) //only for first time
        // execution
        {
          oracle.upgrade.commons.helpers.Utilities.
                  validateSupportedVersionForTheUpgradeScenario(upgCfg, logger);
        }
      }

      runDispatcher();
      // Clearing here lets a successful nested resume clear the error, e.g. the first run fails,
      // the nested run succeeds and sets error to null, and the outer call then reaches level 0
      // with error null and records the end time.
      this.error = null;
    } catch (AutoUpgException | IllegalArgumentException | IllegalStateException e) {
      // Must run before logging, because the log calls read error.getCause().
      getError(e.getMessage());
      globalLogger.error(AppContext.lang.entxt("AUD_4", getJob().getJobId(),
              error.getCause()), e, AppContext.lang.txt("AUD_4",
              getJob().getJobId(), error.getCause()));
      logger.error(AppContext.lang.entxt("AUD_4", getJob().getJobId(),
              error.getCause()), AppContext.lang.txt("AUD_4", getJob().getJobId(),
              error.getCause()));
      // A failure inside error handling is caught so the job is marked ERROR with an internal
      // error instead of the exception escaping the thread.
      try {
        errorHandling();
      } catch (Exception ex){
        logger.error(AppContext.lang.entxt("INTERNAL_ERROR"),
                AppContext.lang.txt("INTERNAL_ERROR"));
        updateStatusAndMessage(Status.ERROR,
                AppContext.lang.txt("DISPATCHER_INTERNAL_ERROR"));
        updateErrorDetails(AppContext.lang.txt("INTERNAL_ERROR"));
      }
    } catch (Exception ex) {
      globalLogger.error(AppContext.lang.entxt("EXCEPTION_ERROR"), ex,
              AppContext.lang.txt("EXCEPTION_ERROR"));
      logger.error(AppContext.lang.entxt("EXCEPTION_ERROR"), ex,
              AppContext.lang.txt("EXCEPTION_ERROR"));
    }
    
    /* If error levels is 0 then that means that there is no more errorHandling
     * within the thread. This check was done to prevent counter otherwise
     */

    if (errorHandlingLevel == 0) {
      // End time and end mark are recorded only when no error remains.
      if (error == null) {
        setJobEndTime();
        getJob().setEndMark(getJob().getStage());
      }
      try {
        // The progress entry is looked up by the upper-case database name; a missing entry shows
        // up as a NullPointerException and is logged as a warning.
        manageStatus.getManageProgress().getProgress().
                getJob(getJob().getDbname().toUpperCase()).setJobDone();
      } catch (NullPointerException e) {
        logger.warn(AppContext.lang.entxt("NULLPOINTER_ERROR"));
      }
      globalLogger.info(AppContext.lang.entxt("ENDING_DISPATCHER", upgCfg.
              getDbName()));
      logger.info(AppContext.lang.entxt("ENDING_DISPATCHER", upgCfg.getDbName()));
      jobDone = true; //jobdone is set to true, so bqueue loop
      // will be terminated
      if (bqueue != null) {
        // The interrupt wakes bqueue from take(); because jobDone is already true, it returns.
        bqueue.interrupt();
      }
      this.logger.stopLogger();
      updateOperation(Operation.STOPPED);
    }
  }

  private void getError(String errorStr) {
    // Each call replaces both errorHandler and error with the details of the latest failure.
    errorHandler = new ErrorManagement(errorStr, logger, userLoggerFullpath,
            getJob());
    error = errorHandler.getErrorDetails();
  }

  /**
   * Check the error and the action.
   */
  private void errorHandling() {
    String message = errorHandler.getMessage();
    String action = error.getAction();
    String errorCode = error.getError();
    // Resumes only for action "Rerun" on a job that is not aborted. With numberResumes at 0, 1 and
    // 2 a nested run() follows; the fourth failure sees 3 < 3 false and marks ERROR, giving at
    // most four attempts in all.
    if (action.equals("Rerun") && getJob().getStatus() != Status.ABORTED) {
      if (numberResumes < 3) {
        numberResumes++;
        logger.info(AppContext.lang.entxt("DISPATCHER_RESUMING", getJob().
                getJobId(), upgCfg.getDbName()));
        updateOperationAndStatus(Operation.EXECUTING, Status.RUNNING);
        try {
          // Incremented before the nested run() and decremented in finally, so the level is
          // restored even when run() throws.
          errorHandlingLevel++;
          run();
        } finally {
          errorHandlingLevel--;
        }
      } else {
        logger.error(AppContext.lang.entxt("DISPATCHER_TRIED_TO_RESUME_UNSUCCESSFULLY",
                message, userLoggerFullpath, getJob().getJobId()));
        updateStatusAndMessage(Status.ERROR, errorCode);
        updateErrorDetails(message);
      }
    } else {
      logger.error(AppContext.lang.entxt("DISPATCHER_FAILED_DUE_TO_ABORTING",
              message, getJob().getJobId(), upgCfg.getDbName()));
      // An aborted job keeps its ABORTED status rather than being switched to ERROR.
      if (getJob().getStatus() != Status.ABORTED) {
        updateStatusAndMessage(Status.ERROR, errorCode);
        updateErrorDetails(message);
      }
    }
  }

  /**
   * Method to terminate the job.
   *
   * @return true if the job was terminated
   * @throws AutoUpgException
   */
  public boolean killSwitch() throws AutoUpgException {
    boolean killed;
    aborted = true;
    // ABORTED is set before the stop reaches the job's thread too, so the failure that the stop
    // causes there keeps the job ABORTED and is not reported as an error.
    updateStatusAndMessage(Status.ABORTED, AppContext.lang.entxt("KILLED_JOB",
            getJob().getJobId()));
    // A job that has not started yet stops as it is, so that resume can start it.
    if (getJob().getStage() == Stage.SETUP) {
      updateOperation(Operation.STOPPED);
    }
    try {
      pulse();
      executeContext.killCtx();

      // From the DBUPGRADE stage on, the kill counts only if every collected thread id is reported
      // dead; earlier stages count as killed at once.
      if (getJob().getStage().getVal() >= Stage.DBUPGRADE.getVal()
              && (!CheckThreads.areDbUpgradThreadsDead(listThreadsIds, logger))) {
        killed = false;
      } else {
        killed = true;
      }
    } catch (AutoUpgException e) {
      // This goes through errorHandling, which may resume the job via run() on the calling thread
      // when the action is "Rerun".
      getError(e.getMessage());
      errorHandling();
      killed = false;
    } catch (Exception e) {
      throw new AutoUpgException(Constants.ERROR1601 + "#" + AppContext.lang.entxt(
              "DISPATCHER_FAILED_DUE_TO", e.getMessage()));
    }
    // Reached on both the success path and the AutoUpgException path, so the status is ABORTED
    // even when killed is false.
    updateStatusAndMessage(Status.ABORTED, AppContext.lang.entxt("KILLED_JOB",
            getJob().getJobId()));

    return killed;
  }

  /**
   * Execute the Dispatcher execute context.
   *
   * @throws AutoUpgException
   */
  private void runDispatcher() throws AutoUpgException {
    // The queue drainer starts before execution so that messages produced during it are consumed.
    jobHeartbeat();

    try {
      executeContext.executeDispatcher();
    } catch (AutoUpgException e) {
      logger.error(AppContext.lang.entxt("DISPATCHER_FAILED_DUE_TO", e.
              getMessage()), e);
      throw e;
    } catch (Exception e) {
      String error = AppContext.lang.txt("DISPATCHER_FAILED_DUE_TO", e.
              toString());
      logger.error(error, e);
      // Wraps other exceptions as ERROR1601 followed by "#" and the text, the same format
      // killSwitch uses.
      throw new AutoUpgException(Constants.ERROR1601 + "#" + error);
    }
  }

  /**
   * Display inside the logfile all the messages around the job that is running.
   */
  private void jobHeartbeat() {

    String queueThreadName = "bqueue-" + getJob().getJobId();
    Predicate<Thread> containsThreadsName = thread -> thread.getName().
            equals(queueThreadName);

    // Searches all live threads by name, so a resumed run() does not start a second drainer for
    // the same job.
    if (!Thread.getAllStackTraces().
            keySet().
            stream().
            anyMatch(containsThreadsName)) {
      bqueue = new Thread(queueThreadName) {

        @Override
        public void run() {
          String str;
          for (;;) {

            try {
              str = queue.take();
              // For example, "catctl@123" adds id "123" to listThreadsIds.
              if (str.startsWith("catctl@") || str.startsWith("monitor@")) {
                listThreadsIds.add(str.split("@")[1]);
                logger.info(AppContext.lang.entxt("DBUPGRADE_SAYS", str));
              } else if (str.startsWith("checkerror@@")) {
                String mesg
                        = AppContext.lang.entxt("CHECK_WITH_RUNNING_EXCEPTION");
                // For example, "checkerror@@S@@N@@C" splits into {"checkerror","S","N","C"} and
                // prints conName=C, stage=S, checkName=N.
                String[] info = str.split("@@");
                String formatStr = mesg
                        + "  (conName=\"{0}\",stage=\"{1}\",checkName=\"{2}\")";
                Object[] arguments = {info[3], info[1], info[2]};
                mesg = MessageFormat.format(formatStr, arguments);
                System.err.println(mesg);
              } else if (str.startsWith("fixuperror@@")) {
                String mesg
                        = AppContext.lang.entxt("FIXUP_WITH_RUNNING_EXCEPTION");
                String[] info = str.split("@@");
                String formatStr = mesg
                        + "  (conName=\"{0}\",stage=\"{1}\",checkName=\"{2}\")";
                Object[] arguments = {info[3], info[1], info[2]};
                mesg = MessageFormat.format(formatStr, arguments);
                System.err.println(mesg);
              }
            } catch (InterruptedException e) {
              // Restores the interrupt flag; the loop ends only when jobDone is true.
              Thread.currentThread().interrupt();
              if (jobDone) {
                return;
              }
            }
          }
        }
      };
      // As a daemon, it does not keep the JVM alive after the job ends.
      bqueue.setDaemon(true);
      bqueue.start();
    }
  }
}
