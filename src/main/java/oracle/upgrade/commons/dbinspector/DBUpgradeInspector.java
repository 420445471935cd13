/*
 * Runs database upgrade checks and fixups in thread pools, one job per check (or fixup) per
 * container, and collects what failed. A check run takes a SteadyData snapshot and makes one stage
 * logger per container. It then filters the check list by run scope, stage, PDB compatibility and
 * version range, runs one CheckTrigger per surviving check, waits on a shared latch, writes
 * execution errors to a failed-checks file and returns the failed results grouped by container. A
 * fixup run adjusts the requested names, builds FixUpTriggers, and runs parallel ones first and
 * then serial ones ordered by weight, recording runtime errors the same way. While jobs run,
 * checksQueue and fixupsQueue hold a STARTED then FINISHED entry per job for monitoring code;
 * setLogsBase must be called before any run because every log path is built from logsBase.
 */
package oracle.upgrade.commons.dbinspector;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.collect.SyncMultimapLinkedList;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.checks.old_time_zones_exist;
import oracle.upgrade.commons.dbinspector.checks.purge_recyclebin;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Each run method replaces latch, steadyData, executor and the temp loggers, so anything read
 * through the getters reflects the latest run only.
 */
public final class DBUpgradeInspector {

    /**
     * Selects which run scopes preFilterChecks keeps: AUTOUPGRADE keeps AUTOUPGRADE and ALL
     * checks, PREUPGRADE keeps PREUPGRADE and ALL checks.
     */
    public static enum ChecksSet {
        PREUPGRADE, AUTOUPGRADE
    }
    /**
     * Set to the job count when a run starts and reset to 0 when it ends normally; read by
     * getTotalJobs.
     */
    private long totalJobs = 0L;
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    /**
     * Counts every check or fixup of the current run; it starts at zero so getPendingTasks before
     * any run shows nothing pending.
     */
    private CountDownLatch latch = new CountDownLatch(0);
    /**
     * Track only the parallel and the serial fixup batch; each FixUpTrigger counts down exactly
     * one of them, chosen by isSerialFixUp.
     */
    private CountDownLatch pFxLatch = new CountDownLatch(0);
    private CountDownLatch sFxLatch = new CountDownLatch(0);
    /**
     * One single-permit semaphore per container name, so two EXCLUSIVE fixups never run at the
     * same time on the same container; filled by prepareMutexes before any trigger is submitted.
     */
    private final Map<String, Semaphore> mutexes = new HashMap<>();
    private final File beforeUpgPFile, duringUpgPFile, afterUpgPFile;
    /**
     * Directory for per-container stage logs and the failed_*.log summaries; null until
     * setLogsBase is called.
     */
    private String logsBase = null;
    private final String tempDir;
    /**
     * Stage logger per container name, rebuilt by prepareTempLoggers; entries are stopped after a
     * run but stay in the map until overwritten by name on the next run.
     */
    private final Map<String, UpgLogger> tmpLogs = new HashMap<>();
    /**
     * Container name to the names of fixups that ended with a runtime error in the last fixup run;
     * cleared just before it is refilled.
     */
    private final Map<String, List<String>> fixupErrors = new ConcurrentHashMap<>();
    /**
     * Snapshot created at the start of every run; it supplies the version constants, the init
     * parameters and the process count used below.
     */
    private SteadyData steadyData = null;
    /**
     * Check results flagged as execution errors in the last check run; kept apart from the
     * returned failures.
     */
    private final List<ResultGear> execErrorsCheck = new ArrayList<>();
    private ExecutorService executor = null;
    private final ChecksSet set;
    /**
     * Live status per container: each trigger puts a STARTED entry, then replaces it with its
     * finished result.
     */
    private final Multimap<String, ResultGear> checksQueue = SyncMultimapLinkedList.create();
    private final Multimap<String, FixupResult> fixupsQueue = SyncMultimapLinkedList.create();
    /**
     * May be null; every use below is guarded.
     */
    private final JobProgress jobProgress;
    /**
     * Empty at start, so canReporterStart is true until reporterInit sets WAIT; each run sets GO
     * only after the latch and totalJobs are in place.
     */
    private String reporterStatus = "";

    /**
     * Every argument except jobProgress is required non-null; the three paths are wrapped in File
     * without checking that they exist.
     */
    private DBUpgradeInspector(UpgradeConfig uc, UpgLogger logger, ChecksSet set, JobProgress jobProgress, String tempDir, String before, String during, String after) {
        this.uc = Objects.requireNonNull(uc);
        this.logger = Objects.requireNonNull(logger);
        this.set = Objects.requireNonNull(set);
        this.beforeUpgPFile = new File(Objects.requireNonNull(before));
        this.duringUpgPFile = new File(Objects.requireNonNull(during));
        this.afterUpgPFile = new File(Objects.requireNonNull(after));
        this.jobProgress = jobProgress;
        this.tempDir = Objects.requireNonNull(tempDir);
    }

    public static DBUpgradeInspector newInstanceWithProgressReporter(UpgradeConfig uc, UpgLogger logger, ChecksSet set, JobProgress jobProgress, String tempDir, String before, String during, String after) {
        return new DBUpgradeInspector(uc, logger, set, jobProgress, tempDir, before, during, after);
    }

    /**
     * Stops the previous loggers, then opens one file per container named <stage>_<container>.log
     * in lower case, with $ turned into _ (the root gives <stage>_cdb_root.log). The map key stays
     * the original container name so later lookups by container name match. For a non-CDB the
     * database name is used without the $ replacement.
     */
    private void prepareTempLoggers(Stage stage) {
        cleanUpTempLoggers();
        if (uc.isCdb()) {
            String lName = stage + "_" + "CDB$ROOT".replace("$", "_") + ".log";
            UpgLogger tmp = new UpgLoggerBuilder(logsBase).newAppender(lName.toLowerCase()).shareLocalLoggers(logger).shareIncidentLoggers(logger).debug(logger.isDebug()).create();
            tmp.info(AppContext.lang.entxt("DBUI_STARTING_LOG", "CDB$ROOT"));
            tmpLogs.put("CDB$ROOT", tmp);
            for (String conName : uc.getPdbNamesList()) {
                lName = stage + "_" + conName.replace("$", "_") + ".log";
                tmp = new UpgLoggerBuilder(logsBase).newAppender(lName.toLowerCase()).shareLocalLoggers(logger).shareIncidentLoggers(logger).debug(logger.isDebug()).create();
                tmp.info(AppContext.lang.entxt("DBUI_STARTING_LOG", conName));
                tmpLogs.put(conName, tmp);
            }
        } else {
            String lName = stage + "_" + uc.getDbName() + ".log";
            UpgLogger tmp = new UpgLoggerBuilder(logsBase).newAppender(lName.toLowerCase()).shareLocalLoggers(logger).shareIncidentLoggers(logger).debug(logger.isDebug()).create();
            tmp.info(AppContext.lang.entxt("DBUI_STARTING_LOG", uc.getDbName()));
            tmpLogs.put(uc.getDbName(), tmp);
        }
    }

    /**
     * Same keys as tmpLogs; fresh semaphores are put on every fixup run, replacing any from an
     * earlier run.
     */
    private void prepareMutexes() {
        if (uc.isCdb()) {
            mutexes.put("CDB$ROOT", new Semaphore(1));
            for (String conName : uc.getPdbNamesList()) {
                mutexes.put(conName, new Semaphore(1));
            }
        } else {
            mutexes.put(uc.getDbName(), new Semaphore(1));
        }
    }

    private void cleanUpTempLoggers() {
        for (String key : tmpLogs.keySet()) {
            UpgLogger tmp = tmpLogs.get(key);
            tmp.stopStageLogger();
        }
    }

    public Map<String, List<CheckResult>> runPreUpgradeChecks() throws Exception {
        return runChecks(Stage.PRECHECKS);
    }

    public Map<String, List<CheckResult>> runPostUpgradeChecks() throws Exception {
        return runChecks(Stage.POSTCHECKS);
    }

    /**
     * fixUps maps a container name to requested check names; the map and its lists are changed in
     * place by fixupPreChecker, so the lists must be mutable.
     */
    public void runUpgradeFixUps(Map<String, List<String>> fixUps, Stage stage) throws Exception {
        fixUps = fixupPreChecker(fixUps, stage);
        // steadyData and the temp loggers must exist before prepareFixUps, which passes both to
        // each ChecksEngine; mutexes must exist before any EXCLUSIVE trigger runs.
        steadyData = SteadyData.newInstance(uc, logger, stage);
        prepareTempLoggers(stage);
        prepareMutexes();
        List<Future<FixupResult>> futures = new ArrayList<>();
        // All triggers start in this list; serial ones are moved out below.
        List<FixUpTrigger> parallelFixUps = prepareFixUps(fixUps, stage);
        List<FixUpTrigger> serialFixUps = new ArrayList<>();
        if (jobProgress != null) {
            HashMap<String, Integer> fixupNumbers = new HashMap<>();
            getFixupNumber(fixupNumbers, parallelFixUps);
            getFixupNumber(fixupNumbers, serialFixUps);
            jobProgress.initFixups(fixupNumbers);
        }
        // Sized before the split, so the latch counts serial and parallel fixups together, and
        // every trigger counts it down once.
        this.latch = new CountDownLatch(parallelFixUps.size());
        totalJobs = latch.getCount();
        allowReporterToStart();
        // Removing through the iterator moves serial triggers out of the list while looping over
        // it without a ConcurrentModificationException.
        for (Iterator<FixUpTrigger> it = parallelFixUps.iterator(); it.hasNext();) {
            FixUpTrigger fixUpTrigger = it.next();
            if (fixUpTrigger.isSerialFixUp()) {
                it.remove();
                serialFixUps.add(fixUpTrigger);
            }
        }
        // Ascending weight, so lower weights run first on the single serial thread;
        // Collections.sort is stable, so equal weights keep their original order.
        Collections.sort(serialFixUps, new Comparator<FixUpTrigger>() {
            @Override
            public int compare(FixUpTrigger o1, FixUpTrigger o2) {
                return o1.getWeight() < o2.getWeight() ? -1 : o1.getWeight() > o2.getWeight() ? +1 : 0;
            }
        });
        // Stays empty for stages other than PREFIXUPS and POSTFIXUPS.
        String fixupLogPath = "";
        if (stage.equals(Stage.PREFIXUPS)) {
            fixupLogPath = logsBase + File.separator + "failed_prefixups.log";
        } else if (stage.equals(Stage.POSTFIXUPS)) {
            fixupLogPath = logsBase + File.separator + "failed_postfixups.log";
        }
        // Nothing fixable was found: logs the request as name=>list pairs, e.g.
        // "CDB$ROOT=>[A],PDB1=>[B]", with the trailing comma removed.
        if (parallelFixUps.size() == 0 && serialFixUps.size() == 0) {
            StringBuilder sb = new StringBuilder();
            for (String key : fixUps.keySet()) {
                sb.append(key).append("=>").append(fixUps.get(key)).append(",");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            logger.info(AppContext.lang.entxt("DBUI_RUNPREFIXUPS_0JOBS", sb.toString()));
            cleanUpTempLoggers();
            return;
        }
        // A multiplier of 1 caps the parallel pool at the core count, then at the job count, then
        // at the free database processes; e.g. 8 cores and 3 fixups give 3 threads before that
        // last cap.
        int THREADS = 1;
        if (parallelFixUps.size() > 0) {
            this.pFxLatch = new CountDownLatch(parallelFixUps.size());
            int threadCount = Constants.CPU_CORES * THREADS;
            if (threadCount >= parallelFixUps.size()) {
                threadCount = parallelFixUps.size();
            }
            threadCount = calParaThreadNUmber(threadCount);
            this.executor = Executors.newFixedThreadPool(threadCount, Utilities.threadPoolFactory(uc.getDbName().toLowerCase() + "-puifx"));
            logger.info(AppContext.lang.entxt("DBUI_FIXUPS_RESUME", parallelFixUps.size(), threadCount));
            for (FixUpTrigger check : parallelFixUps) {
                futures.add(executor.submit(check));
            }
            try {
                // Waiting on pFxLatch, not the futures, is what holds the serial batch back until
                // every parallel trigger has counted down, which each does in a finally block even
                // when its fixup throws.
                this.pFxLatch.await();
            } catch (InterruptedException e) {
                throw new InterruptedException("FixUps execution interrupted, pending fixUps " + latch.getCount());
            } finally {
                // The pool is shut down in every case; the executor field is then replaced by the
                // serial executor.
                executor.shutdown();
            }
        }
        if (serialFixUps.size() > 0) {
            this.sFxLatch = new CountDownLatch(serialFixUps.size());
            // A single thread runs the serial fixups one at a time in the order submitted, which
            // is the sorted weight order.
            this.executor = Executors.newSingleThreadExecutor(Utilities.threadPoolFactory(uc.getDbName().toLowerCase() + "-suifx"));
            try {
                for (FixUpTrigger fixUpTrigger : serialFixUps) {
                    futures.add(executor.submit(fixUpTrigger));
                }
                this.sFxLatch.await();
            } catch (InterruptedException e) {
                throw new InterruptedException("FixUps execution interrupted, pending fixUps " + latch.getCount());
            } finally {
                executor.shutdown();
            }
        }
        // The latches are counted down before each trigger finishes logging, so get waits for that
        // remaining work; an exception thrown from a trigger's call surfaces here as
        // ExecutionException and ends the method.
        this.fixupErrors.clear();
        for (Future<FixupResult> fx : futures) {
            FixupResult fixupResult = fx.get();
            if (fixupResult.isRuntimeError()) {
                String conName = fixupResult.getConName();
                if (!fixupErrors.containsKey(conName)) {
                    fixupErrors.put(conName, new ArrayList<>());
                }
                fixupErrors.get(conName).add(fixupResult.getCheckName());
            }
        }
        reportFixupsWithErrors(fixupErrors, fixupLogPath);
        totalJobs = 0L;
        cleanUpTempLoggers();
    }

    /**
     * Does nothing when no container had an error. The warning's count is the number of
     * containers, not of fixups. Lines already in the file, compared after trimming, are not
     * written again; if the file can't be read, fileList stays empty and every line is appended. A
     * pointer to the stage logs is appended on each call, and a write failure is only logged.
     */
    private void reportFixupsWithErrors(Map<String, List<String>> fixupsWithErrors, String fixupLogPath) {
        if (fixupsWithErrors.size() == 0) {
            return;
        }
        logger.warn(AppContext.lang.entxt("DBUI_ERROR_FIX_WARN", fixupsWithErrors.size(), fixupLogPath), AppContext.lang.txt("DBUI_ERROR_FIX_WARN", fixupsWithErrors.size(), fixupLogPath));
        logger.info(AppContext.lang.entxt("DBUI_FIX_SUMMARY", fixupLogPath), AppContext.lang.txt("DBUI_FIX_SUMMARY", fixupLogPath));
        FileWriter fw = null;
        File failedFixups = new File(fixupLogPath);
        List<String> fileList = new ArrayList<>();
        if (failedFixups.exists()) {
            try {
                fileList = Utilities.readFileToAry(fixupLogPath);
            } catch (UpgException e) {
                logger.warn(AppContext.lang.entxt("ERROR_READING_FILE", fixupLogPath, e.getMessage()));
            }
        }
        try {
            fw = new FileWriter(failedFixups, true);
            for (String container : fixupsWithErrors.keySet()) {
                for (String checkname : fixupsWithErrors.get(container)) {
                    String lineToWrite = container + "," + checkname;
                    boolean duplicate = false;
                    for (String line : fileList) {
                        if (line.trim().equals(lineToWrite.trim())) {
                            duplicate = true;
                            break;
                        }
                    }
                    if (!duplicate) {
                        fw.write(lineToWrite + Constants.NEW_LINE);
                    }
                }
            }
            // Any path not ending in failed_prefixups.log, including an empty one, gets the
            // postfixups pointer.
            if (fixupLogPath.endsWith("failed_prefixups.log")) {
                fw.write(AppContext.lang.entxt("DBUI_LOG_POINTER", "[" + logsBase + File.separator + "prefixups_***.log]") + Constants.NEW_LINE);
            } else {
                fw.write(AppContext.lang.entxt("DBUI_LOG_POINTER", "[" + logsBase + File.separator + "postfixups_***.log]") + Constants.NEW_LINE);
            }
            fw.close();
        } catch (IOException e) {
            logger.warn(AppContext.lang.entxt("DBUI_ERR_CREATING_SUMMARY"));
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException ignored) {
                    // Already reported above when the write or first close failed.
                }
            }
        }
    }

    /**
     * Builds one ChecksEngine per requested container; a non-CDB always uses the database logger
     * whatever key was given. Names match check names without regard to case, unknown names
     * produce nothing, and checks that can't be fixed are logged and skipped. The Oracle home
     * follows the check's own stage: source home for PRECHECKS, target home for POSTCHECKS, and a
     * check of any other stage is dropped without a message.
     */
    private List<FixUpTrigger> prepareFixUps(Map<String, List<String>> fixUps, Stage stage) {
        List<FixUpTrigger> filteredChecks = new ArrayList<>();
        for (String conName : fixUps.keySet()) {
            ChecksEngine engine;
            UpgLogger xlogger;
            if (uc.isCdb()) {
                xlogger = tmpLogs.get(conName);
            } else {
                xlogger = tmpLogs.get(uc.getDbName());
            }
            engine = new ChecksEngine(xlogger,
                    uc, stage,
                    beforeUpgPFile, duringUpgPFile, afterUpgPFile, steadyData,
                    tempDir);
            CheckList checkList = new CheckList(engine);
            for (String checkName : fixUps.get(conName)) {
                for (Check check : checkList.getChecks()) {
                    if (check.getCheckName().equalsIgnoreCase(checkName)) {
                        if (!check.isFixable()) {
                            logger.info(AppContext.lang.entxt("DBUI_INVALID_FIXUP_REQUESTED", checkName, conName));
                        } else {
                            if (check.getStage() == Stage.PRECHECKS) {
                                filteredChecks.add(new FixUpTrigger(check, uc.getSourceHome(), conName));
                            } else if (check.getStage() == Stage.POSTCHECKS) {
                                filteredChecks.add(new FixUpTrigger(check, uc.getTargetHome(), conName));
                            }
                        }
                    }
                }
            }
        }
        return filteredChecks;
    }

    /**
     * Steps must keep this order: snapshot and loggers first (the check engines use them), then
     * the trigger list, then the latch sized from it, then reporter release and progress setup,
     * and only then submission.
     */
    private Map<String, List<CheckResult>> runChecks(Stage stage) throws Exception {
        String failedChecksLog = "";
        if (stage == Stage.PRECHECKS) {
            failedChecksLog = logsBase + File.separator + "failed_prechecks.log";
        } else if (stage == Stage.POSTCHECKS) {
            failedChecksLog = logsBase + File.separator + "failed_postchecks.log";
        }
        steadyData = SteadyData.newInstance(uc, logger, stage);
        prepareTempLoggers(stage);
        List<ResultGear> resultsBucket = new ArrayList<>();
        List<Future<ResultGear>> results = new ArrayList<>();
        List<CheckTrigger> listOfChecks;
        if (uc.isCdb()) {
            listOfChecks = prepareChecksCDB(stage);
        } else {
            listOfChecks = prepareChecksNonCDB(stage);
        }
        latch = new CountDownLatch(listOfChecks.size());
        totalJobs = latch.getCount();
        allowReporterToStart();
        if (jobProgress != null) {
            jobProgress.initChecks(getCheckNumber(listOfChecks));
        }
        // Twice the core count, capped at 32, then at the number of checks, then at the free
        // processes; e.g. 24 cores give 48, capped to 32, and 10 checks lower it to 10.
        int THREADS = 2;
        int threadCount = Constants.CPU_CORES * THREADS;
        if (threadCount > 32) {
            threadCount = 32;
        }
        if (threadCount > listOfChecks.size()) {
            threadCount = Math.max(listOfChecks.size(), 1);
        }
        threadCount = calParaThreadNUmber(threadCount);
        this.executor = Executors.newFixedThreadPool(threadCount, Utilities.threadPoolFactory(uc.getDbName().toLowerCase() + "-puic"));
        logger.info(AppContext.lang.entxt("DBUI_EXECUTION_RESUME", uc.getDbName(), listOfChecks.size(), threadCount), AppContext.lang.txt("DBUI_EXECUTION_RESUME", uc.getDbName(), listOfChecks.size(), threadCount));
        for (CheckTrigger check : listOfChecks) {
            results.add(executor.submit(check));
        }
        try {
            // Every CheckTrigger counts the latch down in a finally block, so a throwing check
            // still releases this wait.
            latch.await();
        } catch (InterruptedException e) {
            throw new InterruptedException(Constants.ERROR1302);
        } finally {
            executor.shutdown();
        }
        // Execution errors go to execErrorsCheck and are left out of the result, successful checks
        // are dropped, and a check whose future failed is only logged; only plain failures are
        // returned.
        execErrorsCheck.clear();
        for (Future<ResultGear> result : results) {
            try {
                ResultGear rg = result.get();
                if (rg.isExecutionError()) {
                    execErrorsCheck.add(rg);
                    continue;
                }
                if (!rg.isSuccessful()) {
                    resultsBucket.add(result.get());
                }
            } catch (ExecutionException ee) {
                logger.error("Error running check", ee);
            } catch (InterruptedException ee) {
                throw new InterruptedException(Constants.ERROR1302);
            }
        }
        reportChecksWithErrors(execErrorsCheck, failedChecksLog);
        totalJobs = 0L;
        cleanUpTempLoggers();
        // Containers with no failed check are absent from the returned map.
        return sortAndClassify(resultsBucket);
    }

    /**
     * Same append-and-skip-duplicates scheme as reportFixupsWithErrors, but each error is also
     * logged at error level before its line is written.
     */
    private void reportChecksWithErrors(List<ResultGear> checksWithErrors, String failedChecksLog) {
        if (checksWithErrors.size() == 0) {
            return;
        }
        FileWriter fw = null;
        File failedChecksFile = new File(failedChecksLog);
        List<String> fileList = new ArrayList<>();
        if (failedChecksFile.exists()) {
            try {
                fileList = Utilities.readFileToAry(failedChecksLog);
            } catch (UpgException e) {
                logger.warn(AppContext.lang.entxt("ERROR_READING_FILE", failedChecksLog, e.getMessage()));
            }
        }
        try {
            fw = new FileWriter(failedChecksFile, true);
            for (ResultGear rg : checksWithErrors) {
                CheckResult cr = rg.getResult();
                String conName = rg.getConName();
                String errorMessage = rg.getErrorMessage();
                String trace = AppContext.lang.entxt("DBUI_XXCHECK", conName, cr.getCheckName(), cr.getSeverity(), errorMessage);
                logger.error(trace, trace);
                String lineToWrite = conName + "," + cr.getCheckName();
                boolean duplicate = false;
                for (String line : fileList) {
                    if (line.trim().equals(lineToWrite.trim())) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    fw.write(lineToWrite + Constants.NEW_LINE);
                }
            }
            if (failedChecksLog.endsWith("failed_prechecks.log")) {
                fw.write(AppContext.lang.entxt("DBUI_LOG_POINTER", "[" + logsBase + File.separator + "prechecks_***.log]") + Constants.NEW_LINE);
            } else {
                fw.write(AppContext.lang.entxt("DBUI_LOG_POINTER", "[" + logsBase + File.separator + "postchecks_***.log]") + Constants.NEW_LINE);
            }
            fw.close();
        } catch (IOException e) {
            logger.error(AppContext.lang.entxt("CREATE_FILE_ERROR", failedChecksLog), e, AppContext.lang.txt("CREATE_FILE_ERROR", failedChecksLog));
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException ignored) {
                    // Already reported above when the write or first close failed.
                }
            }
        }
    }

    /**
     * The target home is used only for POSTCHECKS; every other stage runs against the source home.
     */
    private List<CheckTrigger> prepareChecksNonCDB(Stage stage) {
        List<CheckTrigger> checks = new ArrayList<>();
        String home = uc.getSourceHome();
        if (stage == Stage.POSTCHECKS) {
            home = uc.getTargetHome();
        }
        for (Check check : filterChecksNonCDB(stage)) {
            checks.add(new CheckTrigger(check, home, uc.getDbName()));
        }
        return checks;
    }

    /**
     * Root checks come first, then each PDB's checks in the order of getPdbNamesList, all in one
     * list.
     */
    private List<CheckTrigger> prepareChecksCDB(Stage stage) {
        List<CheckTrigger> checks = filterChecksCDB(stage, "CDB$ROOT");
        for (String conName : uc.getPdbNamesList()) {
            checks.addAll(filterChecksCDB(stage, conName));
        }
        return checks;
    }

    /**
     * Counts triggers per container, e.g. three root checks and two for PDB1 give {CDB$ROOT=3,
     * PDB1=2}.
     */
    private Map<String, Integer> getCheckNumber(List<CheckTrigger> checkTriggerList) {
        Map<String, Integer> ret = new HashMap<>();
        for (CheckTrigger check : checkTriggerList) {
            String conName = check.conName;
            if (ret.containsKey(conName)) {
                int value = ret.get(conName) + 1;
                ret.put(conName, value);
            } else {
                ret.put(conName, 1);
            }
        }
        return ret;
    }

    /**
     * Adds into the caller's map so several lists can be summed; a null map is ignored.
     */
    private void getFixupNumber(Map<String, Integer> ret, List<FixUpTrigger> fixupTriggerList) {
        if (ret == null) {
            return;
        }
        for (FixUpTrigger fixup : fixupTriggerList) {
            String conName = fixup.conName;
            if (ret.containsKey(conName)) {
                int value = ret.get(conName) + 1;
                ret.put(conName, value);
            } else {
                ret.put(conName, 1);
            }
        }
    }

    /**
     * In POSTCHECKS only checks whose own stage is POSTCHECKS are kept, while in PRECHECKS checks
     * of any stage pass this test; the version range test is applied last.
     */
    private List<Check> filterChecksNonCDB(Stage stage) {
        List<Check> filteredChecks = new ArrayList<>();
        ChecksEngine engine = new ChecksEngine(tmpLogs.get(uc.getDbName()), uc, stage, beforeUpgPFile, duringUpgPFile, afterUpgPFile, steadyData, tempDir);
        CheckList checkList = new CheckList(engine);
        for (Check check : preFilterChecks(checkList.getChecks())) {
            if (stage.equals(Stage.POSTCHECKS) && !check.getStage().equals(stage)) {
                continue;
            }
            if (!isThisCheckWithinRangeForTarget(check)) {
                continue;
            }
            filteredChecks.add(check);
        }
        return filteredChecks;
    }

    /**
     * An ALL check passes either set; the result keeps the iteration order of the given set.
     */
    private List<Check> preFilterChecks(Set<Check> checks) {
        List<Check> filteredChecks = new ArrayList<>();
        for (Check check : checks) {
            boolean autoupg_all = (check.getRunScope().equals(Check.RunScope.AUTOUPGRADE) || check.getRunScope().equals(Check.RunScope.ALL));
            boolean preupg_all = (check.getRunScope().equals(Check.RunScope.PREUPGRADE) || check.getRunScope().equals(Check.RunScope.ALL));
            if ((set.equals(ChecksSet.AUTOUPGRADE) && autoupg_all)) {
                filteredChecks.add(check);
                continue;
            }
            if ((set.equals(ChecksSet.PREUPGRADE) && preupg_all)) {
                filteredChecks.add(check);
            }
        }
        return filteredChecks;
    }

    /**
     * A check runs only when the source version lies in [minIncVersion, maxExcVersion) and the
     * target version in [introducedInRelease, removedInRelease); the literal "NONE" turns a bound
     * off. Each comparison passes the number of dots in the bound, e.g. min "12.2" and max "NONE"
     * keep the check only when cmpVersions(source, "12.2", 1) >= 0. All four bound fields must be
     * non-null, and steadyData must be set.
     */
    private boolean isThisCheckWithinRangeForTarget(Check check) {
        String minInclusive = check.minIncVersion;
        String maxExclusive = check.maxExcVersion;
        String sourceVersion = (String) steadyData.getConstants().get("DB_VERSION_4_DOTS");
        boolean minVersionInclusiveOk = minInclusive.equals("NONE");
        boolean maxVersionExclusiveOk = maxExclusive.equals("NONE");
        if (minVersionInclusiveOk == false) {
            minVersionInclusiveOk = Utilities.cmpVersions(sourceVersion, minInclusive, Utilities.occurs(minInclusive, '.')) >= 0;
        }
        if (maxVersionExclusiveOk == false) {
            maxVersionExclusiveOk = Utilities.cmpVersions(sourceVersion, maxExclusive, Utilities.occurs(maxExclusive, '.')) < 0;
        }
        String targetIntroduced = check.introducedInRelease;
        String targetRemoved = check.removedInRelease;
        String targetVersion = (String) steadyData.getConstants().get("C_ORACLE_HIGH_VERSIONFULL");
        boolean target_introduced_ok = targetIntroduced.equals("NONE");
        boolean target_removed_ok = targetRemoved.equals("NONE");
        if (target_introduced_ok == false) {
            target_introduced_ok = Utilities.cmpVersions(targetVersion, targetIntroduced, Utilities.occurs(targetIntroduced, '.')) >= 0;
        }
        if (target_removed_ok == false) {
            target_removed_ok = Utilities.cmpVersions(targetVersion, targetRemoved, Utilities.occurs(targetRemoved, '.')) < 0;
        }
        return minVersionInclusiveOk && maxVersionExclusiveOk && target_introduced_ok && target_removed_ok;
    }

    /**
     * Checks that aren't PDB-compatible are kept only for the root container; each trigger carries
     * its container name so results can be grouped per container.
     */
    private List<CheckTrigger> filterChecksCDB(Stage stage, String conName) {
        List<CheckTrigger> checksChunk = new ArrayList<>();
        List<Check> filteredChecks = new ArrayList<>();
        ChecksEngine engine = new ChecksEngine(tmpLogs.get(conName), uc, stage, beforeUpgPFile, duringUpgPFile, afterUpgPFile, steadyData, tempDir);
        CheckList checkList = new CheckList(engine);
        for (Check check : preFilterChecks(checkList.getChecks())) {
            if (stage.equals(Stage.POSTCHECKS) && !check.getStage().equals(stage)) {
                continue;
            }
            if (!check.isPDBCompatible() && uc.isCdb() && !uc.isContainerRoot(conName)) {
                continue;
            }
            if (!isThisCheckWithinRangeForTarget(check)) {
                continue;
            }
            filteredChecks.add(check);
        }
        String home = uc.getSourceHome();
        if (stage.equals(Stage.POSTCHECKS)) {
            home = uc.getTargetHome();
        }
        for (Check check : filteredChecks) {
            if (!(!uc.isContainerRoot(conName) && !check.isPDBCompatible())) {
                checksChunk.add(new CheckTrigger(check, home, conName));
            }
        }
        return checksChunk;
    }

    /**
     * Null until the first run has started.
     */
    public SteadyData getSteadyData() {
        return steadyData;
    }

    /**
     * Returns the latch of the current run; a new one is created on each run, so callers must
     * fetch it again for every run.
     */
    public CountDownLatch getPendingTasks() {
        return latch;
    }

    /**
     * Inner class, so it shares the enclosing instance's latch, checksQueue and jobProgress.
     */
    public class CheckTrigger implements Callable<ResultGear> {

        private Check check;
        private String oh;
        private String conName;
        private UpgLogger localLogger;

        public CheckTrigger(Check check, String oh, String conName) {
            this.check = check;
            this.oh = oh;
            this.conName = conName;
            this.localLogger = check.getLogger();
        }

        @Override
        public ResultGear call() {
            ResultGear gear = new ResultGear(conName, check.getCheckName(), "STARTED");
            if (jobProgress != null) {
                jobProgress.updatePDBChecksRun(conName, check.getCheckName(), 0, "");
            }
            ResultGear old = gear;
            checksQueue.put(conName, gear);
            try {
                localLogger.info(AppContext.lang.entxt("DBUI_CHECK_RUN_START", check.getCheckName(), conName));
                gear = check.presentInDb(oh, conName);
            } catch (Exception e) {
                localLogger.error(AppContext.lang.entxt("DBUI_CHECK_ERROR", check.getCheckName(), conName), e);
                gear.setResult(check.newResult(""), false);
                gear.setErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                // Counted down before the final logging, so runChecks may pass its await while
                // this method is still finishing; its later result.get covers that.
                latch.countDown();
            }
            if (gear.isExecutionError()) {
                String enMsg = AppContext.lang.entxt("DBUI_XXCHECK", conName, check.getCheckName(), check.getSeverity(), gear.getErrorMessage());
                localLogger.error(enMsg);
                enMsg = AppContext.lang.entxt("DBUI_CHECK_RUN_FINISH", check.getCheckName(), conName, "RUNTIME_ERR");
                localLogger.info(enMsg);
                if (jobProgress != null) {
                    jobProgress.addCheckWithError(conName, check.getCheckName(), "");
                }
            } else {
                String result = gear.isSuccessful() ? "SUCCESSFUL" : "FAILURE";
                String enMsg = AppContext.lang.entxt("DBUI_CHECK_RUN_FINISH", check.getCheckName(), conName, result);
                localLogger.info(enMsg);
                if (result.equalsIgnoreCase("FAILURE") && jobProgress != null) {
                    jobProgress.addCheckFailed(conName, check.getCheckName(), "");
                }
            }
            gear.setStatus("FINISHED");
            if (jobProgress != null) {
                jobProgress.updatePDBChecksRun(conName, check.getCheckName(), 1, "");
            }
            // The placeholder is removed by identity and replaced by the final gear, so each check
            // keeps one entry per container.
            checksQueue.remove(conName, old);
            checksQueue.put(conName, gear);
            return gear;
        }

        @Override
        public String toString() {
            return check.getCheckName();
        }
    }

    public class FixUpTrigger implements Callable<FixupResult> {

        private Check check;
        private String oh;
        private String conName;
        private UpgLogger localLogger;

        public FixUpTrigger(Check check, String oh, String conName) {
            this.check = check;
            this.oh = oh;
            this.conName = conName;
            this.localLogger = check.getLogger();
        }

        @Override
        public FixupResult call() throws InterruptedException {
            if (this.check.getMutexMode().equals(Check.ExecutionMode.EXCLUSIVE)) {
                Semaphore mutex = mutexes.get(conName);
                mutex.acquire();
                FixupResult result;
                try {
                    result = executeFixUp();
                } finally {
                    mutex.release();
                }
                return result;
            } else {
                return executeFixUp();
            }
        }

        /**
         * fixUpCode is called only to describe the action in the log, and Java actions are logged
         * with a fixed label instead of code; runFix produces the result. If either throws, the
         * STARTED placeholder is returned with the error.
         */
        private FixupResult executeFixUp() {
            long startFix = System.currentTimeMillis();
            FixupResult fixup = new FixupResult(conName, check.getCheckName(), "STARTED");
            if (jobProgress != null) {
                jobProgress.updatePDBFixupsRun(conName, check.getCheckName(), 0, "");
            }
            FixupResult old = fixup;
            fixupsQueue.put(conName, fixup);
            try {
                Action fx = check.fixUpCode(oh, conName, false);
                String fixCode = fx.getCode();
                if (fx.getType() == Action.Type.JAVA) {
                    fixCode = "Java based fixup";
                }
                localLogger.info(AppContext.lang.entxt("DBUI_RUNNING_FIX", check.getCheckName(), conName, fx.getType(), fixCode));
                fixup = check.runFix(oh, conName, true);
            } catch (Exception e) {
                localLogger.error(AppContext.lang.entxt("DBUI_FIXUP_ERROR", check.getCheckName(), conName, "RUNTIME_ERR"), e);
                fixup.setErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                // Counts down the overall latch and exactly the batch latch the trigger was placed
                // in, chosen by the same isSerialFixUp test used by runUpgradeFixUps.
                latch.countDown();
                if (this.check.isSerialFixUp()) {
                    sFxLatch.countDown();
                } else {
                    pFxLatch.countDown();
                }
            }
            if (fixup.isRuntimeError()) {
                String enMsg = AppContext.lang.entxt("DBUI_XXCHECK", conName, check.getCheckName(), check.getSeverity(), fixup.getErrorMessage());
                localLogger.error(enMsg);
                enMsg = AppContext.lang.entxt("DBUI_FIXUP_FINISH", check.getCheckName(), conName, "RUNTIME_ERR");
                localLogger.info(enMsg);
                if (jobProgress != null) {
                    jobProgress.addFixupWithError(conName, check.getCheckName(), "");
                }
            } else {
                localLogger.info(AppContext.lang.entxt("DBUI_FIXUP_FINISH", check.getCheckName(), conName, "SUCCESSFUL"));
            }
            fixup.setStatus("FINISHED");
            if (jobProgress != null) {
                jobProgress.updatePDBFixupsRun(conName, check.getCheckName(), 1, "");
            }
            fixupsQueue.remove(conName, old);
            fixupsQueue.put(conName, fixup);
            long endFix = System.currentTimeMillis();
            // Duration in whole seconds by integer division, e.g. 2500 ms is logged as 2.
            logger.info(AppContext.lang.entxt("DBUI_1", check.getCheckName(), (endFix - startFix) / 1000L, conName));
            return fixup;
        }

        public boolean isSerialFixUp() {
            return this.check.isSerialFixUp();
        }

        public byte getWeight() {
            return this.check.getWeight();
        }
    }

    /**
     * Only groups, despite the name: results stay in submission order within each container.
     */
    private Map<String, List<CheckResult>> sortAndClassify(List<ResultGear> unSortedResults) {
        Map<String, List<CheckResult>> classifiedResults = new HashMap<>();
        for (ResultGear crp : unSortedResults) {
            if (!classifiedResults.containsKey(crp.getConName())) {
                classifiedResults.put(crp.getConName(), new ArrayList<CheckResult>());
            }
            classifiedResults.get(crp.getConName()).add(crp.getResult());
        }
        return classifiedResults;
    }

    /**
     * Holds the SteadyData executor for this database, when there is one, and the executor of the
     * most recent run, which is the serial one if a serial batch ran.
     */
    public List<ExecutorService> getExecutors() {
        List<ExecutorService> executors = new ArrayList<>();
        if (SteadyData.getExecutor(uc.getDbName()) != null) {
            executors.add(SteadyData.getExecutor(uc.getDbName()));
        }
        if (executor != null) {
            executors.add(executor);
        }
        return executors;
    }

    /**
     * Live references, not copies; worker threads keep changing them while a run is in progress.
     */
    public Multimap<String, ResultGear> getChecksQueue() {
        return checksQueue;
    }

    public Multimap<String, FixupResult> getFixupsQueue() {
        return fixupsQueue;
    }

    /**
     * Changes the lists in place. In a CDB, one copy of the old_time_zones_exist name (the
     * upper-cased class name) is removed from every container except the root. For PREFIXUPS, the
     * purge_recyclebin name is added to every non-empty list that lacks it, while empty lists stay
     * empty. Matching here is exact, while prepareFixUps ignores case.
     */
    private Map<String, List<String>> fixupPreChecker(Map<String, List<String>> fixups, Stage stage) {
        String target = Utilities.getClassName(old_time_zones_exist.class).toUpperCase();
        if (uc.isCdb()) {
            for (Map.Entry<String, List<String>> entry : fixups.entrySet()) {
                String conName = entry.getKey();
                List<String> fixList = entry.getValue();
                if (!conName.equals("CDB$ROOT") && fixList.contains(target)) {
                    fixList.remove(target);
                    logger.info(AppContext.lang.entxt("DBUI_REMOVE_FIXUP", target, conName));
                }
            }
        }
        if (stage == Stage.PREFIXUPS) {
            target = Utilities.getClassName(purge_recyclebin.class).toUpperCase();
            for (String key : fixups.keySet()) {
                List<String> fixList = fixups.get(key);
                if (fixList.size() > 0 && !fixList.contains(target)) {
                    logger.info(AppContext.lang.entxt("DBUI_ADD_FIXUP", target, key));
                    fixList.add(target);
                }
            }
        }
        return fixups;
    }

    public File getBeforeUpgPFile() {
        return beforeUpgPFile;
    }

    public File getDuringUpgPFile() {
        return duringUpgPFile;
    }

    public File getAfterUpgPFile() {
        return afterUpgPFile;
    }

    /**
     * Zero outside a run, and also before a run's latch has been sized.
     */
    public long getTotalJobs() {
        return totalJobs;
    }

    public String getLogsBase() {
        return logsBase;
    }

    /**
     * Must be called before any run, since every log and summary path is built from this value.
     */
    public void setLogsBase(String logsBase) {
        this.logsBase = logsBase;
    }

    public String getTempDir() {
        return tempDir;
    }

    public List<ResultGear> getExecErrorsCheck() {
        return execErrorsCheck;
    }

    public Map<String, List<String>> getFixupError() {
        return fixupErrors;
    }

    /**
     * A reporter that calls this waits until the next run sets GO after creating its latch.
     */
    public void reporterInit() {
        reporterStatus = "WAIT";
    }

    public boolean canReporterStart() {
        return !reporterStatus.equals("WAIT");
    }

    private void allowReporterToStart() {
        reporterStatus = "GO";
    }

    /**
     * Limits the pool to the process budget left in the database, taken from the root's parameters
     * for a CDB; the processes parameter must parse as an int. If the current process count can't
     * be read, threadNumber is used unchanged.
     */
    private int calParaThreadNUmber(int threadNumber) {
        Map<String, Parameter> myParameters = uc.isCdb() ? steadyData.getMyParameters("CDB$ROOT"): steadyData.getMyParameters(uc.getDbName());
        int parameterProcesses = Integer.parseInt(myParameters.get("processes").getValue());
        int currentProcesses = 0;
        try {
            currentProcesses = steadyData.getProcessNumber();
        } catch (Exception e) {
            logger.info(AppContext.lang.entxt("DBUI_CAL_PARA_1"));
            logger.info(AppContext.lang.entxt("DBUI_CAL_PARA_2", threadNumber));
            return threadNumber;
        }
        // With more than 10 free processes, 5 are held back: e.g. 300 allowed and 280 in use leave
        // 20, and 15 < 16 requested gives 15. With 10 or fewer, 3 are held back with a floor of 1:
        // 5 free give 2, and 3 free give 1.
        int processes = parameterProcesses - currentProcesses;
        int buffer = 5;
        if (processes > 10) {
            if (processes - buffer < threadNumber) {
                logger.info(AppContext.lang.entxt("DBUI_CAL_PARA_2", processes - buffer));
                return processes - buffer;
            }
        } else {
            buffer = 3;
            if (processes - buffer < threadNumber) {
                logger.info(AppContext.lang.entxt("DBUI_CAL_PARA_2", processes - buffer > 1 ? processes - buffer : 1));
                return processes - buffer > 1 ? processes - buffer : 1;
            }
        }
        logger.info(AppContext.lang.entxt("DBUI_CAL_PARA_2", threadNumber));
        return threadNumber;
    }
}
