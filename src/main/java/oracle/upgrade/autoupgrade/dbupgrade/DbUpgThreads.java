/*
 * Drives the database upgrade phase of one job. A non-CDB gets one catctl.pl upgrade run followed
 * by a compile of invalid objects. A CDB has CDB$ROOT upgraded first, then its PDBs run on a fixed
 * thread pool, one level at a time from 1 to 4. Every container goes through dbUpgrade: it starts
 * a CatctlThreadMon progress monitor, opens the container as its level requires, runs catctl.pl
 * through CatctlThread on a single-thread executor, then reopens the container and compiles.
 * Failures go to the shared BlockingQueue and the JSON status. upgradeDriver must call initGlobals
 * before any container runs, because every later path is built from the fields it fills.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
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
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * This class handles the database upgrade phase. It runs the catctl.pl
 * upgrade engine for the database or its containers and afterwards runs the
 * compilation of invalid objects.
 *
 * The perl upgrade engine is executed through ExecuteProcess.doCmds.
 */
public final class DbUpgThreads extends BackBone {

    private final UpgLogger logger;
    private final ExecuteSql executeSql;
    private final ExecuteProcess executeProcess;
    private final UpgradeConfig upgCfg;
    private final ManageStatus manageStatus;
    /**
     * Timestamp that begins every catctl log name built by getCatctlLogFile, so all logs of one
     * run share the same prefix.
     */
    private final String formattedDate;
    private final Date todaysDate;
    /**
     * False makes doUpgrade always pass -R (resume) to catctl.pl. True passes -R only in UPGRADE
     * deploy mode when the container's restart file already exists.
     */
    private final boolean isFirstExecution;

    /**
     * Shared with the caller. It receives error texts of the form "<error code>#<message>" and
     * "catctl@<thread id>" registrations from CatctlThread. put blocks if the queue is bounded and
     * full.
     */
    private final BlockingQueue<String> queue;
    private ExecutorService service = null;
    private Future<Integer> task = null;

    /**
     * Both files are relative paths, so they resolve against the process working directory. While
     * testFile exists, catctl runs in testing mode: scripts come from <home>/work and "-u sys -f
     * <testCatctlFile>" is added to the command.
     */
    private File testCatctlFile = new File(AUTOCATCTLTESTDAT);
    private File testFile = new File(AUTOUPGRADETESTDAT);

    /**
     * These fields stay empty until initGlobals runs in upgradeDriver. PdbThreads call dbUpgrade
     * on this same instance, so PDB runs read the values set up for the root run.
     */
    private String targetHome = "";
    private String sid = "";
    private String tmpDir = "";
    private String targetAdmin = "";
    private String dbName = "";
    private String duringUpgradePfile = "";
    private String afterUpgradePfile = "";

    /**
     * Copied from the configuration in the constructor. initPercentagesTable and upgradeDriver
     * branch on it.
     */
    private boolean isCdb = false;

    /**
     * These three objects are handed to every CatctlThreadMon. All containers of the job,
     * including PDB threads running in parallel, report into the same row list and map.
     */
    private TableBuilder<UpgradePercentage> tableBuilder = new TableBuilder<>();
    private List<UpgradePercentage> upgradePercentages = new ArrayList<>();
    private ConcurrentHashMap<String, List<UpgradePercentage>> percentagesTable = new ConcurrentHashMap<>();

    private static final String CATCTL_PL = "catctl.pl";
    private static final String AUTOUPGRADETESTDAT = "autoupgrade_test.dat";
    private static final String AUTOCATCTLTESTDAT = "autoupgrade_catctl.dat";
    /**
     * Level 0 means CDB$ROOT or a non-CDB. Levels 1 to 4 are the PDB passes run in order by
     * cdbUpgrade.
     */
    private static final int LEVEL_0 = 0;
    private static final int LEVEL_1 = 1;
    private static final int LEVEL_2 = 2;
    private static final int LEVEL_3 = 3;
    private static final int LEVEL_4 = 4;
    /**
     * Serves both as the last PDB level and as the lowest core count used to size the PDB pool in
     * cdbUpgrade.
     */
    private static final int MAX_APP_LEVELS = 4;
    /**
     * Maximum wait in milliseconds (20 seconds) for the monitor and abort threads to finish after
     * they are told to stop.
     */
    private static final long MAX_JOIN_SLEEP = 20000;
    /**
     * cdbUpgrade divides the core count by this value, so the pool holds half as many PDB threads
     * as cores.
     */
    private static final long MAX_PDB_THREADS = 2;
    /**
     * 5,000,000,000 bytes, the upper bound on the safety margin added to the fast recovery area in
     * adjustDBRecoveryDestSize.
     */
    private static final long C_5G = 5L * 1000 * 1000 * 1000;
    /**
     * Bytes assumed per invalid object (about 0.26 MB) when sizing the fast recovery area before
     * compilation.
     */
    private static final long C_SIZE = 260000L;

    /**
     * txt gives the localized text and entxt the English text; most logger calls pass both,
     * English first.
     */
    public static final String UPGRADE_RUNNING = AppContext.lang.txt("UPGRADE_RUNNING");
    public static final String COMPILE_RUNNING = AppContext.lang.txt("COMPILE_RUNNING");
    public static final String NONEMSG = AppContext.lang.txt("NONE");
    public static final String STARTMSG = AppContext.lang.entxt("START");
    public static final String STOPMSG = AppContext.lang.entxt("STOP");
    public static final String BEGINMSGL = AppContext.lang.txt("BEGIN");
    public static final String BEGINMSG = AppContext.lang.entxt("BEGIN");
    public static final String ENDMSGL = AppContext.lang.txt("END");
    public static final String ENDMSG = AppContext.lang.entxt("END");

    /**
     * Constructor that sets up the logger and job manger routines also loads
     * configuration details and initializes the job.
     *
     * @param upgCfg - configuration to load
     * @param logger - handler used for logging
     * @param jobId - job ID
     * @param executeProcess - external binary caller.
     * @param formattedDate - current format date/time used for file names etc.
     * @param todaysDate - current date/time
     * @param manageStatus - database upgrade progress
     * @param isFirstExecution - Identifies if this is the first execution or is
     * this the second execution
     * @param queue - thread controller
     */
    public DbUpgThreads(UpgradeConfig upgCfg, UpgLogger logger, int jobId,
            ExecuteProcess executeProcess, String formattedDate, Date todaysDate,
            ManageStatus manageStatus, boolean isFirstExecution,
            BlockingQueue<String> queue) {

        // The job id is set first because getJob() is used later for the stage name and job id in
        // status writes and aborts.
        setJobId(jobId);
        this.upgCfg = upgCfg;
        this.logger = logger;
        // One ExecuteSql bound to the target home serves both the recovery-area query and
        // DbCreateSpFile.
        this.executeSql = ExecuteSql.execFromTarget(logger, upgCfg);
        this.executeProcess = executeProcess;
        this.isCdb = upgCfg.isCdb();

        this.formattedDate = formattedDate;
        this.todaysDate = todaysDate;
        this.isFirstExecution = isFirstExecution;
        this.manageStatus = manageStatus;
        this.queue = queue;
        // Must run after isCdb and upgCfg are assigned, since the table layout depends on both.
        initPercentagesTable();

    }

    /**
     * Sets up the percentages table that is use to display the progress of the job.
     */
    private void initPercentagesTable() {
        // A CDB gets a CDB$ROOT row at 0% plus one "NOT STARTED" row per configured PDB. With PDBs
        // PDB1 and PDB2 the table has three rows. PDB$SEED gets a row only if it appears in the
        // configured list.
        if (isCdb) {
            upgradePercentages.add(new UpgradePercentage("CDB$ROOT", "0%"));
            for (String container : upgCfg.getPdbNamesList()) {
                upgradePercentages.add(new UpgradePercentage(container, "NOT STARTED"));
            }
        } else {
            upgradePercentages.add(new UpgradePercentage(upgCfg.getDbName(), "0%"));
        }
        // Keyed by the database name exactly as configured, not lower-cased, with one entry per
        // job.
        percentagesTable.put(upgCfg.getDbName(), upgradePercentages);

        // Each column reads its cell from an UpgradePercentage getter, so rows need only the
        // container name and percentage text.
        tableBuilder.addColumn(AppContext.lang.txt("TB_CONTAINER"), UpgradePercentage::getConName);
        tableBuilder.addColumn(AppContext.lang.txt("TB_PERCENTAGE"), UpgradePercentage::getPercentage);
    }

    /**
     * This is the main entry point to starting the upgrade process. This
     * handles both CDB and non-CDB databases.
     *
     * For a CDB, CDB$ROOT is upgraded first and then the PDB's are upgraded
     * level by level.
     *
     * The catctl.pl process will execute with different sets of parameters
     * for CDB, PDB and Non-CDB databases.
     *
     * @return Return's non-zero for a failure and zero for success
     * @throws AutoUpgException - custom exception
     */
    public int upgradeDriver() throws AutoUpgException {
        Integer retStat = 0;
        // This is the same abort file path that doUpgrade and doCompilations give to CatctlThread,
        // whose AbortCatctlThread watches for it.
        String upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());
        String catctlAbortFile = upgDir + Constants.FILE_SEP + "catctl_abort.txt";
        File file = new File(catctlAbortFile);
        
        logger.info(STARTMSG);

        // Fills targetHome, sid, dbName, tmpDir, targetAdmin and the pfile paths. Every method
        // below builds commands and file names from them.
        initGlobals();

        // Upgrading CDB and PDB's
        if (isCdb) {
            retStat = cdbUpgrade(manageStatus);
        } else {
            retStat = dbUpgrade(null, manageStatus, LEVEL_0);
        }
        // Removing the abort file after the run stops a leftover file from triggering
        // AbortCatctlThread, which kills catctl one minute after the file appears, during a later
        // catctl run.
        if (file.exists()) {
            file.delete();
        }
        return retStat;
    }

    /**
     * This routine handles the upgrade process for a database.
     *
     * @param containerName - Container name to identify the database.
     * @param manageStatus - progress status.
     * @param upgradeLevel - parameter to guide CDB upgrades.
     * @return Return's non-zero for a failure and zero for success
     * @throws AutoUpgException - custom exception
     */
    private Integer dbUpgrade(String containerName, ManageStatus manageStatus, int upgradeLevel) 
            throws AutoUpgException {

        Integer retStat = 0;

        CatctlThreadMon catctlThreadMon = null;
        Thread catctlThreadMonitor = null;
        // All file reads and writes in this container run go through this Utilities instance,
        // including phase counting and compile script generation.
        Utilities utilities = new Utilities(logger);
        String msgeng = "";
        String msgloc = "";
        boolean isCompiling = true;
        boolean isUpgrading = true;
        long maxNoOfPhases = 0;
        Boolean isException = false;
        String errorMessage = NONEMSG;
        String exceptionString = null;
        // Display name used in messages. Database "orcl" and container "PDB1" give "orcl-pdb1"; a
        // non-CDB shows just "orcl".
        String dbNamDsp = containerName != null
                ? dbName + "-" + containerName.toLowerCase() : dbName;
        String statusDir = upgCfg.path(Directories.STATUS_DIR.name());
        ManageProgress manageProgress = manageStatus.getManageProgress();
        DbCreateSpFile dbCreateSpFile = null;

        // Each thread gets it own resume file
        String resumeFileName = getResumeName(containerName);
        File resumeFile = new File(resumeFileName);

        logger.info(STARTMSG);

        // Connect to the target database
        Database database = Database.useTarget(logger, upgCfg, getJob().getStageName());

        CheckForErrors checkForErrors = new CheckForErrors(targetHome, sid, logger,
                dbName, manageStatus, getJob().getStageName());

        // Counted before the monitor is built, because CatctlThreadMon turns completed phases into
        // percentages against this total.
        maxNoOfPhases = getPhaseCount(utilities, checkForErrors, containerName);

        // Monitor that updates the completed phases and manages the percentages
        catctlThreadMon = new CatctlThreadMon(upgCfg, getCatctlLogFile(containerName, false),
                resumeFile, logger, containerName, utilities, maxNoOfPhases,
                manageStatus, todaysDate, queue, tableBuilder, upgradePercentages,
                percentagesTable, getJob().getJobId());
        catctlThreadMonitor = catctlThreadMon.getCatctlThreadMonitorId();
        // Started before catctl runs so it can follow the log from the first phase.
        // dbStopMonitorThread in the finally block always stops it.
        catctlThreadMonitor.start();

        try {
            
            // Level 3 containers skip the catctl upgrade entirely. They go straight to the compile
            // step, where openPdb and openDb do nothing for a PDB at level 3.
            if (upgradeLevel == LEVEL_3) {
                msgeng = AppContext.lang.entxt("DBAPP_ROOT_CLONE_START", dbNamDsp);
                msgloc = AppContext.lang.txt("DBAPP_ROOT_CLONE_START", dbNamDsp);
                logger.info(msgeng, msgloc);
                isUpgrading = false;
            }

            // Each loop runs at most once, because the flag is cleared at the top. The while only
            // serves as a block that break can leave early with an error code set.
            while (isUpgrading) {
                isUpgrading = false;
                // Opens a PDB in upgrade mode. For CDB$ROOT or a non-CDB, openPdb does nothing and
                // returns 0, so the root is assumed to be open for upgrade already.
                retStat = openPdb(database, containerName, true, upgradeLevel,
                        targetHome);
                if (retStat != 0) {
                    msgeng = AppContext.lang.entxt("DBOPEN_UPGRADE_MODE_PDB_FAILED",
                            dbNamDsp);
                    msgloc = AppContext.lang.txt("DBOPEN_UPGRADE_MODE_PDB_FAILED",
                            dbNamDsp);
                    logger.error(msgeng, msgloc);
                    exceptionString = Constants.ERROR1408 + "#" + msgloc;
                    break;
                }

                // Blocks until catctl.pl finishes and its logs are checked; 0 means no errors were
                // found.
                retStat = doUpgrade(containerName, database, upgCfg, checkForErrors,
                        manageStatus, resumeFile);

                try {
                    // The container is marked 100% only on success. A failed status write is
                    // logged as a warning and does not change retStat.
                    if (retStat == 0) {
                        manageProgress.updateUpgradeStatus(statusDir, dbName,
                                containerName, UPGRADE_RUNNING, AppContext.lang.txt("DONE"), 100,
                                "0%", AppContext.lang.txt("UPGRADE_SUCCESS", dbNamDsp));
                    }
                } catch (UpgException e) {
                    msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE",
                            e.getMessage(), AppContext.lang.entxt("CONTINUE"));
                    msgloc = AppContext.lang.txt("ERROR_WRITING_FILE", e.getMessage(),
                            AppContext.lang.txt("CONTINUE"));
                    logger.warn(msgeng, e, msgloc);
                }

            }

            // Stop the phase monitor thread
            catctlThreadMon.stopUpgrade();

            // Compile the objects only if we have no errors; level 2 skips the compilation
            if (retStat == 0 && upgradeLevel == LEVEL_2) {
                msgeng = AppContext.lang.entxt("DBAPP_ROOT_CLONE_WAIT", dbNamDsp);
                msgloc = AppContext.lang.txt("DBAPP_ROOT_CLONE_WAIT", dbNamDsp);
                logger.info(msgeng, msgloc);
                isCompiling = false;
            }

            // Compilation runs only when every earlier step returned 0.
            while (retStat == 0 && isCompiling) {

                isCompiling = false;

                // After the upgrade, a PDB is reopened without upgrade mode. openPdb chooses
                // normal restricted or upgrade mode from the database status.
                retStat = openPdb(database, containerName, false, upgradeLevel,
                        targetHome);
                if (retStat != 0) {
                    msgeng = AppContext.lang.entxt("DBOPEN_NORMAL_MODE_PDB_FAILED",
                            dbNamDsp);
                    msgloc = AppContext.lang.txt("DBOPEN_NORMAL_MODE_PDB_FAILED",
                            dbNamDsp);
                    logger.error(msgeng, msgloc);
                    exceptionString = Constants.ERROR1409 + "#" + msgloc;
                    break;
                }

                // For CDB$ROOT or a non-CDB this restarts the root in restricted mode with the
                // after-upgrade pfile. For a PDB it returns 0 without doing anything.
                retStat = openDb(database, containerName, false);
                if (retStat != 0) {
                    msgeng = AppContext.lang.entxt("DBOPEN_NORMAL_MODE_FAILED",
                            dbNamDsp);
                    msgloc = AppContext.lang.txt("DBOPEN_NORMAL_MODE_FAILED",
                            dbNamDsp);
                    logger.error(msgeng, msgloc);
                    exceptionString = Constants.ERROR1410 + "#" + msgloc;
                    break;
                }

                // Failures here only produce a warning, so compilation still runs if the recovery
                // area cannot be resized.
                adjustDBRecoveryDestSize(upgCfg);

                retStat = doCompilations(containerName, database, upgCfg, utilities,
                        checkForErrors, manageStatus, statusDir);

            }

        } catch (AutoUpgException e) {
            retStat = 1;
            if (exceptionString == null) {
                exceptionString = e.getMessage();
            } else {
                exceptionString = exceptionString + " | " + e.getMessage();
            }
        } finally {
            try {
                retStat = dbStopMonitorThread(containerName, dbNamDsp, database, catctlThreadMon, catctlThreadMonitor,
                        manageStatus, logger, retStat);
            } catch (AutoUpgException e) {
                retStat = 1;
                if (exceptionString != null) {
                    exceptionString = exceptionString + " | " + e.getMessage();
                } else {
                    exceptionString = e.getMessage();
                }
            } finally {
                // Report Exceptions.
                if (exceptionString != null) {
                    msgeng = AppContext.lang.entxt("UPGRADE_EXCEPTION", exceptionString);
                    msgloc = AppContext.lang.txt("UPGRADE_EXCEPTION", exceptionString);

                    logger.error(msgeng, msgloc);
                    try {
                        queue.put(msgloc);
                    } catch (InterruptedException ee) {
                        // An interrupt while reporting becomes an AutoUpgException thrown out of
                        // the finally block. That replaces any result, so the spfile step below is
                        // skipped.
                        throw new AutoUpgException(msgloc + " "
                                + ee.getMessage());
                    }
                }
            }
        }

        // The spfile is created once per database: only after success, outside UPGRADE deploy
        // mode, and only for a non-CDB or CDB$ROOT, never for a PDB.
        if (retStat == 0 && !AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE)
                && (containerName == null || containerName.toUpperCase().equals("CDB$ROOT"))) {
            try {
                dbCreateSpFile = new DbCreateSpFile(upgCfg, logger,
                        executeSql, checkForErrors, queue);
                retStat = dbCreateSpFile.fromPfile();
            } catch (AutoUpgException e) {
                retStat = 1;
                // Report Exceptions.
                msgeng = AppContext.lang.entxt("UPGRADE_EXCEPTION", e.getMessage());
                msgloc = AppContext.lang.txt("UPGRADE_EXCEPTION", e.getMessage());

                logger.error(msgeng, msgloc);
            }
        }

        logger.info(STOPMSG);
        return retStat;
    }

    /**
     * Stops the monitor and waits up to MAX_JOIN_SLEEP for it, giving it the final status through
     * stopExecuting. If the wait is interrupted, it writes a failure status, asks the database to
     * abort the upgrade, restores the interrupt flag and returns 1; otherwise it returns curStat
     * unchanged.
     */
    private Integer dbStopMonitorThread(String containerName, String dbNamDsp, Database database, CatctlThreadMon catctlThreadMon, Thread catctlThreadMonitor, ManageStatus manageStatus, UpgLogger logger, Integer curStat) throws AutoUpgException {
        Integer retStat = curStat;
        logger.info(STARTMSG);
        try {
            catctlThreadMon.stopUpgrade();
            catctlThreadMon.stopExecuting(retStat);
            // join returns after 20 seconds even if the monitor is still running, so shutdown
            // never waits longer than that.
            catctlThreadMonitor.join(MAX_JOIN_SLEEP);
        } catch (InterruptedException e) {
            String msgeng = "";
            String msgloc = "";
            String msgerr = "";
            
            msgeng = AppContext.lang.entxt("UPGRADE_INTERRUPT_EXCEPTION", dbNamDsp);
            msgloc = AppContext.lang.txt("UPGRADE_INTERRUPT_EXCEPTION", dbNamDsp);

            String errorMessage = Constants.ERROR1405 + "#" + msgloc;
            logger.error(msgeng, e, msgloc);

            if((e.getMessage() != null) && (!e.getMessage().equals(""))) {
                msgerr = e.getMessage();
            } else {
                msgerr = Arrays.toString(e.getStackTrace());
            }
            errorMessage = errorMessage + msgerr;
            try {
                manageStatus.writeJsonStatus(dbName, getJob().getStageName(), 1,
                        msgloc, NONEMSG, AppContext.lang.txt("MANUAL"),
                        NONEMSG, true, msgerr);
            } catch (UpgException ee) {
                msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE",
                        ee.getMessage(), AppContext.lang.entxt("CONTINUE"));
                msgloc = AppContext.lang.txt("ERROR_WRITING_FILE",
                        ee.getMessage(),
                        AppContext.lang.txt("CONTINUE"));
                logger.warn(msgeng, ee, msgloc);
            }
            // The abort result is overwritten by the 1 assigned below, so an interrupted join
            // always reports failure.
            retStat = database.dbAbortUpgrade(getJob().getJobId(), getJob().getStageName(), containerName, dbName);

            // Restore the interrupt flag
            Thread.currentThread().interrupt();
            retStat = 1;
        } finally {
            logger.info(STOPMSG);
        }
        return retStat;
    }

    /**
     * This routine determines if the PDB is an application root and opens
     * it, in upgrade mode unless the upgrade level is 3. This applies to
     * PDB's only.
     *
     * @param targetHome - target database oracle home.
     * @param database - get database details/status.
     * @param containerName - pass in container name to identify the PDB
     * otherwise you get a CDB error.
     * @param upgradeLevel - used to guide CDB upgrades.
     * @return Return's non-zero for a failure and zero for success
     * @throws AutoUpgException - custom exception
     */
    private Integer openAppRoot(String targetHome, Database database, String containerName,
            int upgradeLevel) throws AutoUpgException {
        // Returns 0 without a query when containerName is null or the PDB is not an application
        // root.
        Integer retStat = 0;
        boolean isPdbAppRoot = false;
        String errorMessage = " ";
        boolean isUpgradeMode = true;

        logger.info(STARTMSG);

        // Only a named container can be an application root
        if (containerName != null) {

            // A failed application-root query is fatal. The status is written, the message is
            // queued, and the AutoUpgException stops createPdbUpgradeList.
            try {
                isPdbAppRoot = database.isPdbAppRoot(containerName);
            } catch (SQLException e) {
                String msgeng = "";
                String msgloc = "";
                String msgerr = "";

                msgeng = AppContext.lang.entxt("DBAPP_QUERY_FAILED", containerName);
                msgloc = AppContext.lang.txt("DBAPP_QUERY_FAILED", containerName);

                errorMessage = Constants.ERROR1412 + "#" + msgloc;
                logger.info(msgeng, e, msgloc);
                isPdbAppRoot = false;

                if ((e.getMessage() != null) && (!e.getMessage().equals(""))) {
                    msgerr = e.getMessage();
                } else {
                    msgerr = Arrays.toString(e.getStackTrace());
                }

                errorMessage = errorMessage + " " + msgerr;
                try {
                    manageStatus.writeJsonStatus(dbName, getJob().getStageName(), 1,
                            msgloc, NONEMSG, AppContext.lang.txt("MANUAL"), NONEMSG,
                            true, msgerr);
                } catch (UpgException ee) {
                    msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE",
                            ee.getMessage(), AppContext.lang.entxt("CONTINUE"));
                    msgloc = AppContext.lang.txt("ERROR_WRITING_FILE",
                            ee.getMessage(), AppContext.lang.txt("CONTINUE"));
                    logger.warn(msgeng, ee, msgloc);
                }

                try {
                    queue.put(errorMessage);
                } catch (InterruptedException ee) {
                    errorMessage = errorMessage + " " + ee.getMessage();
                }
                throw new AutoUpgException(errorMessage);
            }

            // An application root is opened in upgrade mode at level 2 and in normal mode at level
            // 3. LEVEL_0 is passed so that openPdb does not take its level 2/3 shortcut and
            // actually opens the PDB.
            if (isPdbAppRoot) {
                if (upgradeLevel == LEVEL_3) {
                    isUpgradeMode = false;
                }
                retStat = openPdb(database, containerName, isUpgradeMode, LEVEL_0,
                        targetHome);
            }
        }

        logger.info(STOPMSG);

        return retStat;
    }

    /**
     * This routine will open a PDB
     *
     * @param database - get database configuration details/status.
     * @param containerName - container name to open.
     * @param isUpgradeMode - Use upgrade mode in the alter pluggable database
     * command.
     * @param upgradeLevel - used in CDB upgrades
     * @return Return's non-zero for a failure and zero for success
     */
    private Integer openPdb(Database database, String containerName, boolean isUpgradeMode,
            int upgradeLevel, String targetHome) {
        Integer retStat = 0;

        DBStatus dbStatus = null;
        logger.info(STARTMSG);

        // Nothing is opened at levels 2 and 3
        if (upgradeLevel == LEVEL_2 || upgradeLevel == LEVEL_3) {
            logger.info(STOPMSG);
            return retStat;
        }

        // CDB$ROOT and non-CDB runs (null container) never open a PDB; they are handled by openDb.
        if (containerName != null && !containerName.toUpperCase().equals("CDB$ROOT")) {

            if (isUpgradeMode) {
                retStat = database.dbOpenPdbForUpgrade(containerName);
            } else {
                // When not in upgrade mode, the current database status decides how the PDB is
                // opened: OPEN_MIGRATE means it is still opened for upgrade.
                dbStatus = database.getDbStatus();

                // While the database is in OPEN MIGRATE mode the PDB is opened for upgrade,
                // otherwise it is opened normal restricted
                if (dbStatus != DBStatus.OPEN_MIGRATE) {
                    retStat = database.dbOpenPdbNormalRestricted(containerName);
                } else {
                    retStat = database.dbOpenPdbForUpgrade(containerName);
                }
            }
        }

        logger.info(STOPMSG);
        
        return retStat;
    }

    /**
     * Open the database. This is used only for CDB$ROOT.
     *
     * @param database - get database configuration details/status.
     * @param containerName - container name to determine the database name.
     * @param isUpgradeMode - Use upgrade mode in the startup command.
     * @return Return's non-zero for a failure and zero for success
     */
    private Integer openDb(Database database, String containerName, boolean isUpgradeMode) {
        Integer retStat = 0;
    
        logger.info(STARTMSG);

        // Only a non-CDB or CDB$ROOT is started here. PDB names fall through and return 0.
        if (containerName == null || containerName.toUpperCase().equals("CDB$ROOT")) {

            if (isUpgradeMode) {
                // Upgrade mode uses the during-upgrade pfile and restricted mode the after-upgrade
                // pfile; initGlobals sets both.
                retStat = database.dbOpenForUpgradeRootOnly(duringUpgradePfile);
            } else {
                retStat = database.dbOpenRestrictedRootOnly(afterUpgradePfile);
            }
        }
    
        logger.info(STOPMSG);
        return retStat;
    }

    /**
     * CDB upgrade handler. Based on the configuration parameters and source
     * database configuration details a set of PDB threads are developed and
     * started.
     *
     * @param manageStatus - progress status.
     * @return Return's non-zero for a failure and zero for success
     * @throws AutoUpgException - custom exception
     */
    private Integer cdbUpgrade(ManageStatus manageStatus) throws AutoUpgException {
        Integer retStat = 0;
        Integer retStatus = 0;
        // Pool size begins at the core count, is raised to at least MAX_APP_LEVELS, then divided
        // by MAX_PDB_THREADS. Two cores give max(2,4)/2 = 2 threads; sixteen cores give 16/2 = 8.
        int numofPdbstoRun = Constants.CPU_CORES;
        CompletionService<Integer> completionService = null;
        boolean isException = false;
        String msgeng = "";
        String msgloc = "";
        String msgerr = NONEMSG;
        String errorMessage = "";
        String containerName = "";
        List<Callable<Integer>> pdbUpgTasks = null;

        logger.info(STARTMSG);

        // Connect to the target database to obtain status information
        Database database = Database.useTarget(logger, upgCfg, getJob().getStageName());

        if (numofPdbstoRun < MAX_APP_LEVELS) {
            numofPdbstoRun = MAX_APP_LEVELS;
        }

        // Run half as many PDB's in parallel as there are cores
        numofPdbstoRun = (int) (numofPdbstoRun / MAX_PDB_THREADS);
        
        // Upgrade CDB$ROOT first
        retStat = dbUpgrade("CDB$ROOT", manageStatus, LEVEL_0);
        if (retStat != 0) {
            return retStat;
        }

        // One pool serves all four levels. It is shut down in the finally block, which also runs
        // on the early returns inside the try.
        ExecutorService executor = Executors.newFixedThreadPool(numofPdbstoRun);
        
        try {
            List<Future<Integer>> results = null;
            
            /* We loop through all levels of upgrade for PDB$SEED and PDB's 
             * checking if each container is running a specific level 
             */
            for (int level = LEVEL_1; level <= MAX_APP_LEVELS; level++) {
                try {
                    // If list building throws, retStat becomes 1, the message is queued, and the
                    // check below returns. The finally block still shuts down the pool and reports
                    // the failure.
                    pdbUpgTasks = createPdbUpgradeList(manageStatus, targetHome, database, upgCfg, level);
                } catch (AutoUpgException e) {
                    retStat = 1;
                    msgeng = AppContext.lang.entxt("UPGRADE_EXCEPTION", e.getMessage());
                    msgloc = AppContext.lang.txt("UPGRADE_EXCEPTION", e.getMessage());
                    logger.error(msgeng, msgloc);
                    try {
                        queue.put(msgloc);
                    } catch (InterruptedException ee) {
                        msgeng = msgeng + " " + ee.getMessage();
                        msgloc = msgloc + " " + ee.getMessage();
                        logger.error(msgeng, msgloc);
                    }
                }

                // On first fail break and go to finally logic.
                if (retStat != 0) {
                    return retStat;
                }

                // A level with no matching PDBs submits nothing and goes on to the next level.
                if (pdbUpgTasks.size() != 0) {
                    // A fresh completion service per level ensures take only returns futures
                    // submitted for this level.
                    completionService = new ExecutorCompletionService<>(executor);
                    try {
                        // Submit all my tasks
                        for (Callable<Integer> pdbUpgTask : pdbUpgTasks) {
                            completionService.submit(pdbUpgTask);
                        }

                        // Pass through a for loop for as many tasks as we have
                        for (int i = 0; i < pdbUpgTasks.size(); i++) {

                            // Results arrive in completion order, not submission order. Any
                            // non-zero result sets retStat, so the last failing PDB to finish
                            // decides the returned code.
                            Future<Integer> result = completionService.take();
                            retStatus = result.get();
                            if (retStatus != 0) {
                                // Catch all bad return status
                                retStat = retStatus;
                            }
                        }
                    } catch (ExecutionException e) {
                        retStat = 1;
                        retStatus = 1;
                        
                        msgeng = AppContext.lang.entxt("UPGRADE_EXCEPTION", dbName);
                        msgloc = AppContext.lang.txt("UPGRADE_EXCEPTION", dbName);

                        errorMessage = Constants.ERROR1404 + "#" + msgloc;
                        logger.error(msgeng, e, msgloc);

                        if ((e.getMessage() != null) && (!e.getMessage().equals(""))) {
                            msgerr = e.getMessage();
                        } else {
                            msgerr = Arrays.toString(e.getStackTrace());
                        }

                        errorMessage = errorMessage + " | " + msgerr;

                        isException = true;

                        try {
                            manageStatus.writeJsonStatus(dbName, getJob().getStageName(), 1,
                                    msgloc, AppContext.lang.txt("NONE"),
                                    AppContext.lang.txt("MANUAL"), AppContext.lang.txt("NONE"),
                                    isException, msgerr);
                        } catch (UpgException ee) {
                            msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE",
                                    ee.getMessage(), AppContext.lang.entxt("CONTINUE"));
                            msgloc = AppContext.lang.txt("ERROR_WRITING_FILE",
                                    ee.getMessage(), AppContext.lang.txt("CONTINUE"));
                            logger.warn(msgeng, ee, msgloc);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            msgeng = AppContext.lang.entxt("UPGRADE_INTERRUPT_EXCEPTION", dbName);
            msgloc = AppContext.lang.txt("UPGRADE_INTERRUPT_EXCEPTION", dbName);

            logger.error(msgeng, e, msgloc);

            errorMessage = Constants.ERROR1405 + "#" + msgloc;

            if ((e.getMessage() != null) && (!e.getMessage().equals(""))) {
                msgerr = e.getMessage();
            } else {
                msgerr = Arrays.toString(e.getStackTrace());
            }

            errorMessage = errorMessage + " | " + msgerr;
            isException = true;

            try {
                manageStatus.writeJsonStatus(dbName, getJob().getStageName(), 1,
                        msgloc, AppContext.lang.txt("NONE"), AppContext.lang.txt("MANUAL"),
                        AppContext.lang.txt("NONE"), isException, msgerr);
            } catch (UpgException ee) {
                msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE", ee.getMessage(),
                        AppContext.lang.entxt("CONTINUE"));
                msgloc = AppContext.lang.txt("ERROR_WRITING_FILE", ee.getMessage(),
                        AppContext.lang.txt("CONTINUE"));
                logger.warn(msgeng, ee, msgloc);
            }

            // Restore the interrupt flag
            Thread.currentThread().interrupt();
            retStat = 1;
            retStatus = 1;
        } finally {
            // shutdown only stops new submissions. Tasks already running finish; this method does
            // not wait for them.
            executor.shutdown();

            // General Exception handler for all upgrade specific
            // sub-threads.
            if (retStat != 0) {
                msgloc = AppContext.lang.txt("UPGRADE_FAILED", dbName);
                msgeng = AppContext.lang.entxt("UPGRADE_FAILED", dbName);
                logger.error(msgeng, msgloc);
                // ERROR1417 is used only when no exception text was built, meaning a PDB returned
                // a non-zero code without throwing.
                if (isException == false) {
                    errorMessage = Constants.ERROR1417 + "#" + msgloc;
                }
                try {
                    queue.put(errorMessage);
                } catch (InterruptedException ee) {
                    errorMessage = errorMessage + " | " + ee.getMessage();
                }
                msgeng = AppContext.lang.entxt("UPGRADE_EXCEPTION", errorMessage);
                msgloc = AppContext.lang.txt("UPGRADE_EXCEPTION", errorMessage);
                logger.error(msgeng, msgloc);
            } else {
                msgloc = AppContext.lang.txt("UPGRADE_SUCCESS", dbName);
                msgeng = AppContext.lang.entxt("UPGRADE_SUCCESS", dbName);
                logger.info(msgeng, msgloc);
            }

            msgeng = AppContext.lang.entxt("UPGRADE_OPERATION", dbName);
            msgloc = AppContext.lang.txt("UPGRADE_OPERATION", dbName);

            logger.info(ENDMSG + msgeng, ENDMSGL + msgloc);
            // The final job detail line is updated whether the CDB upgrade succeeded or failed.
            updateDetails(AppContext.lang.txt("END_JOB", msgeng));

            logger.info(STOPMSG);
            
        }

        return retStat;
    }

    /**
     * This routine builds a list of threads for the different levels and the
     * PDB containers associated.
     *
     * @param manageStatus - database upgrade progress.
     * @param targetHome - Target oracle home.
     * @param database - used to determine which PDB's belong to each level.
     * @param upgCfg - configuration details.
     * @param upgradeLevel - application root upgrade level.
     * @return Returns a list of threads for the PDB's to be executed.
     * @throws AutoUpgException - custom exception
     */
    private List<Callable<Integer>> createPdbUpgradeList(ManageStatus manageStatus,
            String targetHome, Database database, UpgradeConfig upgCfg,
            int upgradeLevel) throws AutoUpgException {
        String msgeng = "";
        String msgloc = "";
        String msgerr = "";
        String errorMessage = "";
        boolean isException = false;

        logger.info(STARTMSG);

        // One PdbThreads task per PDB that belongs to this level. cdbUpgrade submits them to its
        // pool.
        List<Callable<Integer>> pdbUpgTasks = new ArrayList<>();

        // Catch the case of a partial PDB list without PDB$SEED
        if (upgradeLevel == LEVEL_1 && !upgCfg.getPdbNamesList().contains("PDB$SEED")) {
            logger.info(AppContext.lang.entxt("UPGRADE_LEVEL_ADDED",
                    Integer.toString(upgradeLevel), "PDB$SEED"));
            pdbUpgTasks.add(new PdbThreads(this, "PDB$SEED", upgCfg, manageStatus, upgradeLevel));
        }

        for (String pdb : upgCfg.getPdbNamesList()) {
            try {

                if (upgradeLevel == LEVEL_1) {

                    // At level 1 the database query decides membership; PDBs not at level 1 are
                    // only logged as skipped.
                    if (database.isLevel1(pdb)) {
                        msgeng = AppContext.lang.entxt("UPGRADE_LEVEL_ADDED",
                                Integer.toString(upgradeLevel), pdb);
                        logger.info(msgeng);
                        pdbUpgTasks.add(new PdbThreads(this, pdb, upgCfg, manageStatus, upgradeLevel));
                    } else {
                        msgeng = AppContext.lang.entxt("UPGRADE_LEVEL_SKIPPED",
                                Integer.toString(upgradeLevel), pdb);
                        logger.info(msgeng);
                    }
                }

                if (upgradeLevel == LEVEL_2 || upgradeLevel == LEVEL_3) {
                    // Open the PDB if it is an application root
                    openAppRoot(targetHome, database, pdb, upgradeLevel);

                    // Returns a comma-separated list of PDB names for this PDB at level 2 or 3, or
                    // null if it has none. "A,,B" splits into "A", "" and "B", and the empty name
                    // is skipped.
                    String appRootClonePdbs = database.getAppRootClonePdbs(pdb);
                    if (appRootClonePdbs != null) {
                        String[] pdbNames = appRootClonePdbs.split(",");
                        for (String pdbName : pdbNames) {
                            if (pdbName != null && !pdbName.equals("")) {
                                msgeng = AppContext.lang.entxt("UPGRADE_LEVEL_ADDED",
                                        Integer.toString(upgradeLevel), pdbName);
                                logger.info(msgeng);
                                pdbUpgTasks.add(new PdbThreads(this, pdbName, upgCfg, manageStatus, upgradeLevel));
                            }
                        }
                    } else {
                        msgeng = AppContext.lang.entxt("UPGRADE_LEVEL_SKIPPED",
                                Integer.toString(upgradeLevel), pdb);
                        logger.info(msgeng);
                    }
                }

                if (upgradeLevel == LEVEL_4) {

                    // At level 4 the database query again decides membership, as at level 1.
                    if (database.isLevel4(pdb)) {
                        msgeng = AppContext.lang.entxt("UPGRADE_LEVEL_ADDED",
                                Integer.toString(upgradeLevel), pdb);
                        logger.info(msgeng);
                        pdbUpgTasks.add(new PdbThreads(this, pdb, upgCfg, manageStatus, upgradeLevel));
                    } else {
                        msgeng = AppContext.lang.entxt("UPGRADE_LEVEL_SKIPPED",
                                Integer.toString(upgradeLevel), pdb);
                        logger.info(msgeng);
                    }
                }

            } catch (SQLException e) {
                isException = true;
                msgeng = AppContext.lang.entxt("DBAPP_QUERY_FAILED", pdb);
                msgloc = AppContext.lang.txt("DBAPP_QUERY_FAILED", pdb);

                errorMessage = Constants.ERROR1412 + "#" + msgloc;
                logger.error(msgeng, e, msgloc);
                if ((e.getMessage() != null) && (!e.getMessage().equals(""))) {
                    msgerr = e.getMessage();
                } else {
                    msgerr = Arrays.toString(e.getStackTrace());
                }
                errorMessage = errorMessage + " " + msgerr;
                try {
                    queue.put(errorMessage);
                } catch (InterruptedException ee) {
                    msgerr = msgerr + " | " + ee.getMessage();
                    errorMessage = errorMessage + " | " + ee.getMessage();
                }
            } catch (AutoUpgException e) {
                throw e;
            } finally {
                // The finally block runs once per PDB iteration. That is why STOP is logged for
                // each PDB, and why the throw happens right after the failing query.
                if (isException) {
                    try {
                        manageStatus.writeJsonStatus(dbName, getJob().getStageName(), 1,
                                msgloc, AppContext.lang.txt("NONE"),
                                AppContext.lang.txt("MANUAL"), AppContext.lang.txt("NONE"),
                                true, msgerr);
                    } catch (UpgException ee) {
                        msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE",
                                ee.getMessage(), AppContext.lang.entxt("CONTINUE"));
                        msgloc = AppContext.lang.txt("ERROR_WRITING_FILE", ee.getMessage(),
                                AppContext.lang.txt("CONTINUE"));
                        logger.warn(msgeng, ee, msgloc);
                    }

                    throw new AutoUpgException(errorMessage);
                }
                logger.info(STOPMSG);               
            }
        }

        return pdbUpgTasks;
    }

    /**
     * Since this module contains both CDB and PDB logic. I use this routine to
     * initialize CDB/PDB specific values.
     */
    private void initGlobals() {
        targetHome = upgCfg.getTargetHome();
        sid = upgCfg.getSID();
        // Lower-cased because it goes into log, restart and status file names; "ORCL" becomes
        // "orcl".
        dbName = upgCfg.getDbName().toLowerCase();
        tmpDir = upgCfg.path(Directories.TEMP_DIR.name());
        targetAdmin = targetHome + Constants.FILE_SEP + "rdbms"
                + Constants.FILE_SEP + "admin";
        // By default both pfiles sit in the temp directory: the scope's file-name prefix, then the
        // SID, then ".ora".
        duringUpgradePfile = tmpDir + Constants.FILE_SEP
                + PFileScope.DURING_UPGRADE.getFileNamePrefix() + sid + ".ora";
        afterUpgradePfile = tmpDir + Constants.FILE_SEP
                + PFileScope.AFTER_UPGRADE.getFileNamePrefix() + sid + ".ora";
        // In UPGRADE deploy mode both pfile paths point into the dbupgrade directory and end in
        // "catctl.ora" instead of the SID.
        if (AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE)) {
            duringUpgradePfile = upgCfg.path(Directories.DBUPGRADE_DIR.name())
                    + Constants.FILE_SEP
                    + PFileScope.DURING_UPGRADE.getFileNamePrefix()
                    + "catctl.ora";
            afterUpgradePfile = upgCfg.path(Directories.DBUPGRADE_DIR.name())
                    + Constants.FILE_SEP
                    + PFileScope.DURING_UPGRADE.getFileNamePrefix()
                    + "catctl.ora";
        }
    }

    /**
     * doUpgrade
     *
     * This is the main routine that prepares and executes the upgrade process.
     *
     * @param containerName Container name to upgrade
     * @param database Database object
     * @param upgCfg Configuration parameters
     * @param checkForErrors used to look for errors
     * @param manageStatus progress status
     * @param resumeFile restart file of this container
     *
     * @return 0 - success, others - fail
     */
    private Integer doUpgrade(String containerName, Database database,
            UpgradeConfig upgCfg, CheckForErrors checkForErrors,
            ManageStatus manageStatus, File resumeFile) {
        String msgeng = "";
        String msgloc = "";
        List<String> runCommand = new ArrayList<>();
        Integer retStat = 0;
        int abortStat = 0;

        // CatctlThread looks for catupgrd<date><log name><n>.log in the dbupgrade directory, so
        // this prefix must match what catctl.pl writes.
        String logFileName = "catupgrd";
        String upgradeSql = "catupgrd.sql";
        String targetHome = upgCfg.getTargetHome();
        String dbNamDsp = containerName != null
                ? dbName + "-" + containerName.toLowerCase() : dbName;
        String upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());
        String oracleperl = targetHome + Constants.FILE_SEP + "perl"
                + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "perl";
        // The script path always uses the field targetAdmin. The -d directory uses the local
        // targetAdmin, which testing mode switches to <home>/work.
        String catctlPL = this.targetAdmin + Constants.FILE_SEP + CATCTL_PL;
        String catctlAbortFile = upgDir + Constants.FILE_SEP + "catctl_abort.txt";
        String targetAdmin = targetHome + Constants.FILE_SEP + "rdbms"
                + Constants.FILE_SEP + "admin";
        Boolean isException = false;
        String errorMessage;
        String msgerr = NONEMSG;

        errorMessage = "";

        msgeng = AppContext.lang.entxt("UPGRADE_OPERATION", dbNamDsp);
        msgloc = AppContext.lang.txt("UPGRADE_OPERATION", dbNamDsp);
        
        logger.info(STARTMSG);

        logger.info(BEGINMSG + msgeng, BEGINMSGL + msgloc);
        updateDetails(msgloc);

        // For PDB "PDB1" on Unix on a first run the command becomes: perl catctl.pl -A -l <upgDir>
        // -i <date>pdb1 -d <home>/rdbms/admin -c 'PDB1' -n 2 -I catupgrd.sql.
        runCommand.add(oracleperl);
        runCommand.add(catctlPL);

        //                                               -A 
        runCommand.add("-A");
        //                                               -l <upgradelogfiledirectory> 
        runCommand.add("-l");
        runCommand.add(upgDir);
        //                                               -i <upgradelogfilename> 
        runCommand.add("-i");
        // With the identifier form, CDB$ROOT on a target of 19 or later gets the date alone; every
        // other container gets date plus log name.
        runCommand.add(getCatctlLogFile(containerName, true));

        // Always insert -d
        runCommand.add("-d");
        
        // In testing mode use the scripts from the work directory
        if (testFile.exists()) {
            targetAdmin = targetHome + Constants.FILE_SEP + "work";
        }
        
        // Add the location of the upgrade scripts
        runCommand.add(targetAdmin);

        // CDB - specific handling
        if (containerName != null) {
            //                                       -c  <CONTAINER> 
            runCommand.add("-c");

            // Quote the container name
            if (Constants.IS_WINDOWS) {
                runCommand.add("\"" + containerName + "\"");
            } else {
                runCommand.add("'" + containerName + "'");
            }

            // PDB-specific handling with -n and -I
            if (!containerName.toUpperCase().equals("CDB$ROOT")) {
                //                                       -n <partialUpgrades> 
                runCommand.add("-n");
                runCommand.add(Long.toString(2));
                //                                       -I 
                runCommand.add("-I");
            }

        }

        // if testing mode add the test user and file name
        if (testFile.exists()) {
            //                                       -u 
            runCommand.add("-u");
            runCommand.add("sys");
            //                                       -f 
            runCommand.add("-f");
            //                                       <testCatctlFileName>
            runCommand.add(testCatctlFile.getAbsolutePath());
        }

        /* Resume with -R on a later execution, or on the first execution in
         * UPGRADE mode when the restart file exists.
         */
        if (isFirstExecution != true) {
            //                                       -R
            runCommand.add("-R");
        } else {
            if (AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE)) {

                if (resumeFile.exists()) {
                    runCommand.add("-R");
                }
            }
        }

        // The upgrade script catupgrd.sql
        runCommand.add(upgradeSql);

        // A single-thread executor per run lets the process run in its own thread while get()
        // below blocks, so each container's upgrade is still synchronous for the caller.
        ExecutorService service = Executors.newSingleThreadExecutor();
        /*-------------------------------------------------*
         * Call the task to execute catctl and handle errors.
         *-------------------------------------------------*/

        Future<Integer> task = service.submit(new CatctlThread(upgCfg, runCommand, logFileName,
                formattedDate, logger, containerName, isFirstExecution, checkForErrors, manageStatus, catctlAbortFile));

        /*-------------------------------------------------*
         * Run the upgrade and check for errors.
         *-------------------------------------------------*/
        try {
            retStat = task.get();
        } catch (ExecutionException e) {
            retStat = 1;
            msgeng = AppContext.lang.entxt("UPGRADE_EXCEPTION", dbNamDsp);
            msgloc = AppContext.lang.txt("UPGRADE_EXCEPTION", dbNamDsp);

            errorMessage = Constants.ERROR1404 + "#" + msgloc;
            logger.error(msgeng, e, msgloc);

            if ((e.getMessage() != null) && (!e.getMessage().equals(""))) {
                msgerr = e.getMessage();
            } else {
                msgerr = Arrays.toString(e.getStackTrace());
            }

            errorMessage = errorMessage + " | " + msgerr;

            isException = true;

            try {
                manageStatus.writeJsonStatus(dbName, getJob().getStageName(), 1,
                        msgloc, NONEMSG, AppContext.lang.txt("MANUAL"),
                        NONEMSG, isException, msgerr);
            } catch (UpgException ee) {
                msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE",
                        ee.getMessage(), AppContext.lang.entxt("CONTINUE"));
                msgloc = AppContext.lang.txt("ERROR_WRITING_FILE",
                        ee.getMessage(),
                        AppContext.lang.txt("CONTINUE"));
                logger.warn(msgeng, ee, msgloc);
            }

            // The abort result is kept only in a local; the method still returns 1 for this case.
            abortStat = database.dbAbortUpgrade(getJob().getJobId(), getJob().getStageName(), containerName, dbName);

            updateDetails(msgloc);

        } catch (InterruptedException e) {
            retStat = 1;
            msgeng = AppContext.lang.entxt("UPGRADE_INTERRUPT_EXCEPTION", dbNamDsp);
            msgloc = AppContext.lang.txt("UPGRADE_INTERRUPT_EXCEPTION", dbNamDsp);

            errorMessage = Constants.ERROR1405 + "#" + msgloc;
            logger.error(msgeng, e, msgloc);

            if ((e.getMessage() != null) && (!e.getMessage().equals(""))) {
                msgerr = e.getMessage();
            } else {
                msgerr = Arrays.toString(e.getStackTrace());
            }

            errorMessage = errorMessage + " | " + msgerr;

            isException = true;
            try {
                manageStatus.writeJsonStatus(dbName, getJob().getStageName(), 1,
                        msgloc, NONEMSG, AppContext.lang.txt("MANUAL"),
                        NONEMSG, isException.booleanValue(), msgerr);
            } catch (UpgException ee) {
                msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE",
                        ee.getMessage(), AppContext.lang.entxt("CONTINUE"));
                msgloc = AppContext.lang.txt("ERROR_WRITING_FILE",
                        ee.getMessage(),
                        AppContext.lang.txt("CONTINUE"));
                logger.warn(msgeng, ee, msgloc);
            }

            abortStat = database.dbAbortUpgrade(getJob().getJobId(), getJob().getStageName(), containerName, dbName);

            updateDetails(msgloc);
            // Restore the interrupt flag
            Thread.currentThread().interrupt();
        } finally {
            // shutdownNow interrupts the catctl worker if it is still running, for example after
            // the interrupt path above.
            service.shutdownNow();

            if (retStat != 0) {
                msgloc = AppContext.lang.txt("UPGRADE_FAILED", dbNamDsp);
                msgeng = AppContext.lang.entxt("UPGRADE_FAILED", dbNamDsp);
                logger.error(msgeng, msgloc);
                // ERROR1400 is used when catctl returned non-zero without an exception, so the
                // queue always gets a coded message on failure.
                if (isException == false) {
                    errorMessage = Constants.ERROR1400 + "#" + msgloc;
                }

                try {
                    queue.put(errorMessage);
                } catch (InterruptedException ee) {
                    errorMessage = errorMessage + " | " + ee.getMessage();
                }
                msgeng = AppContext.lang.entxt("UPGRADE_EXCEPTION",
                        errorMessage);
                msgloc = AppContext.lang.txt("UPGRADE_EXCEPTION",
                        errorMessage);
                logger.error(msgeng, msgloc);
            } else {
                msgloc = AppContext.lang.txt("UPGRADE_SUCCESS", dbNamDsp);
                msgeng = AppContext.lang.entxt("UPGRADE_SUCCESS", dbNamDsp);
                logger.info(msgeng, msgloc);
            }
            msgeng = AppContext.lang.entxt("UPGRADE_OPERATION", dbNamDsp);
            msgloc = AppContext.lang.txt("UPGRADE_OPERATION", dbNamDsp);

            logger.info(ENDMSG + msgeng, ENDMSGL + msgloc);
            updateDetails(AppContext.lang.txt("END_JOB", msgeng));

            logger.info(STOPMSG);
            
        }
        return retStat;
    }

    /**
     * Makes sure the fast recovery area has room for the redo that recompiling invalid objects
     * will produce. It is skipped in UPGRADE and FIXUPS deploy modes, and any failure only logs a
     * warning.
     */
    private void adjustDBRecoveryDestSize(UpgradeConfig upgCfg) throws AutoUpgException {
        String targetHome = upgCfg.getTargetHome();

        if (AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE)
                || AutoUpgMain.settings.getDepMode().equals(DeployMode.FIXUPS)) {
            return;
        }

        // The PL/SQL counts invalid objects. For 10,000 objects size_min = 10,000 × 260,000 =
        // 2.6e9; 20% of that is 5.2e8, below 5e9, so size_min becomes 3.12e9. If free space (limit
        // minus used) is below that, db_recovery_file_dest_size is set to used + 3.12e9. At
        // 100,000 objects, 20% is 5.2e9, so 5e9 is added instead.
        String query = "declare"
                + "\n"
                + "  cnt number;"
                + "\n"
                + "  size_min number;"
                + "\n"
                + "  space_limit number;"
                + "\n"
                + "  space_used number; "
                + "\n"
                + "begin"
                + "\n"
                + "  --query invalid object number"
                + "\n"
                + "  select count(*) into cnt from cdb_objects where status='INVALID';"
                + "\n"
                + "  if(cnt>0)"
                + "\n"
                + "  then"
                + "\n"
                + "    -- calculate minimum size required, based on our tests, assume 0.26M per object"
                + "\n"
                + "    size_min:=cnt*" + C_SIZE + ";"
                + "\n"
                + "    -- check current fast recovery area status(we always assume db flashback is set correctly)"
                + "\n"
                + "    execute immediate 'select SPACE_LIMIT,SPACE_USED from V$RECOVERY_FILE_DEST where con_id=0'into space_limit,space_used;"
                + "\n"
                + "    -- adjust minimum size, either 5G more or 20% more, use smaller one"
                + "\n"
                + "    if(size_min*0.2>" + C_5G + ")"
                + "\n"
                + "    then"
                + "\n"
                + "      size_min:=size_min+" + C_5G + ";"
                + "\n"
                + "    else"
                + "\n"
                + "      size_min:=size_min*1.2;"
                + "\n"
                + "    end if;"
                + "\n"
                + "    if((space_limit-space_used)<size_min)"
                + "\n"
                + "    then"
                + "\n"
                + "      -- alter fast recovery area size"
                + "\n"
                + "      execute immediate 'alter system set db_recovery_file_dest_size='||(space_used+size_min);"
                + "\n"
                + "    end if;    "
                + "\n"
                + "  end if;"
                + "\n"
                + "  dbms_output.put_line('True--'||cnt||'--'||size_min||'--'||space_used||'--'||space_limit);"
                + "\n"
                + "Exception "
                + "\n"
                + "  when others "
                + "\n"
                + "  then  "
                + "\n"
                + "    dbms_output.put_line(SQLCODE||'-ERROR-'||SQLERRM);"
                + "\n"
                + "end;"
                + "\n"
                + "/";

        try {
            // The block runs in CDB$ROOT and only the first returned line is read. It begins with
            // "True" on success or carries SQLCODE and SQLERRM when the block failed.
            String ret = executeSql.quickSQL("CDB$ROOT", query).get(0);
            // A null or non-"True" result only warns, so compilation is never blocked by the
            // resize.
            if (ret == null || (!ret.startsWith("True"))) {
                // A failure here only produces a warning
                String msgeng = AppContext.lang.entxt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION");
                String msgloc = AppContext.lang.txt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION");
                logger.warn(msgeng, msgloc);

            }
        } catch (Exception ee) {
            String msgeng = AppContext.lang.entxt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION");
            String msgloc = AppContext.lang.txt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION");
            logger.warn(msgeng, msgloc);
        }
    }

    private Integer doCompilations(String containerName, Database database,
            UpgradeConfig upgCfg, Utilities utilities, CheckForErrors checkForErrors,
            ManageStatus manageStatus, String statusDir) {

        // When the configuration turns off utlrp, compilation is skipped and reported as success,
        // so the caller still moves on.
        if (!upgCfg.isRunUtlrp()) {
            logger.warn(AppContext.lang.entxt("EXCLUDE_UTLRP", upgCfg.getDbName()),
                    AppContext.lang.txt("EXCLUDE_UTLRP", upgCfg.getDbName()));
            return 0;
        }

        String msgeng = "";
        String msgloc = "";
        String msgerr = "";
        List<String> runCommand = new ArrayList<>();
        Integer retStat = 0;
        Integer abortStat = 0;
        String targetHome = upgCfg.getTargetHome();
        String sid = upgCfg.getSID();
        String dbNamDsp = containerName != null
                ? dbName + "-" + containerName.toLowerCase() : dbName;
        String tmpDir = upgCfg.path(Directories.TEMP_DIR.name());
        String upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());
        String targetAdmin = targetHome + Constants.FILE_SEP + "rdbms"
                + Constants.FILE_SEP + "admin";
        String oracleperl = targetHome + Constants.FILE_SEP + "perl"
                + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "perl";
        String catctlPL = targetAdmin + Constants.FILE_SEP + CATCTL_PL;
        // utlprp.sql is stored together with its argument in one string, so the argument goes
        // along when SQL*Plus runs the substituted path.
        String utlprp = targetAdmin + Constants.FILE_SEP + "utlprp.sql "
                + "8";
        // These assignments go into the generated PL/SQL. They replace the default nothing_script
        // only when there are invalid objects, or when the compare table exists.
        String utlprp_cmd = "        :utlprp_name := '" + utlprp + "';";
        String utldtchk = targetAdmin + Constants.FILE_SEP + "utldtchk.sql";
        String utldtchk_cmd = "        :utldtchk_name := '" + utldtchk + "';";
        // For database "ORCL" the files are <tmp>/orcl_autocompile.sql and
        // <tmp>/orcl_objcompare.sql. logFileName is also the catctl log prefix checked by
        // CatctlThread.
        String logFileName = upgCfg.getDbName().toLowerCase() + "_autocompile";
        String objLogName = upgCfg.getDbName().toLowerCase() + "_objcompare";
        String compileSql = tmpDir + Constants.FILE_SEP + logFileName + ".sql";
        String objCompareSql = tmpDir + Constants.FILE_SEP + objLogName + ".sql";
        String objCompare_cmd = "        :objcomp_name := '" + objCompareSql + "';";
        String catctlAbortFile = upgDir + Constants.FILE_SEP + "catctl_abort.txt";
        // Splitting on the dot gives ["sys", "registry$invobj_autoupgrade"]. Both parts are
        // upper-cased when matched against dba_tables.
        String[] objUserTable = "sys.registry$invobj_autoupgrade".split("\\.");
        ManageProgress manageProgress = manageStatus.getManageProgress();
        File file = new File(compileSql);
        boolean isException = false;
        String errorMessage = NONEMSG;

        // Runs the object-compare script only if sys.registry$invobj_autoupgrade exists. Otherwise
        // the bind keeps dbms_registry.nothing_script, so the @@ call below runs a script that
        // does nothing.
        String invObjCode = String.join(Constants.NEW_LINE,
                "DECLARE",
                "    cnt         NUMBER:=0;",
                "BEGIN",
                "    :objcomp_name  := dbms_registry.nothing_script;",
                "    select count(*) into cnt from dba_tables ",
                "       where owner= '" + objUserTable[0].toUpperCase() + "' and table_name = '"
                + objUserTable[1].toUpperCase() + "';",
                "    IF cnt > 0 THEN",
                objCompare_cmd,
                "    END IF;",
                "END;",
                "/",
                "",
                "SET ERRORLOGGING ON TABLE sys.registry$error IDENTIFIER " + "'UTLRP';",
                "SELECT :objcomp_name FROM sys.dual;",
                "@@&objcomp_file"
        );

        // ERRORLOGGING ON logs the errors to sys.registry$error
        String compileCode = String.join(Constants.NEW_LINE,
                "DECLARE",
                "    cnt         NUMBER:=0;",
                "BEGIN",
                "    :utlprp_name   := dbms_registry.nothing_script;",
                "    :utldtchk_name := dbms_registry.nothing_script;",
                "    select count(*) into cnt from dba_objects ",
                "       where status = 'INVALID';",
                "    IF cnt > 0 THEN",
                utlprp_cmd,
                utldtchk_cmd,
                "    END IF;",
                "END;",
                "/",
                "",
                "SET ERRORLOGGING ON TABLE sys.registry$error IDENTIFIER " + "'UTLRP';",
                "SELECT :utlprp_name   FROM sys.dual;",
                "SELECT :utldtchk_name FROM sys.dual;",
                "@@&utlprp_file",
                "@@&utldtchk_file"
        );

        msgeng = AppContext.lang.entxt("COMPILE_OPERATION", dbNamDsp);
        msgloc = AppContext.lang.txt("COMPILE_OPERATION", dbNamDsp);
        
        logger.info(STARTMSG);
        
        logger.info(BEGINMSG + msgeng, BEGINMSGL + msgloc);
        updateDetails(AppContext.lang.txt("START_JOB", msgeng));

        // If we restart and the compile file exists, skip recreating it.
        if (!(file.exists())) {
            List<String> utlprpCommandFile = new ArrayList<>();

            // Initial file startup
            utlprpCommandFile.add("set echo on time on timing on;");
            utlprpCommandFile.add("REM");
            utlprpCommandFile.add("REM CALL UTLPRP IF THERE ARE INVALID OBJECTS");
            utlprpCommandFile.add("REM");
            // Each VARIABLE/COLUMN NEW_VALUE pair copies the script name selected from a bind
            // variable into a substitution variable, so @@&utlprp_file and the others resolve at
            // run time.
            utlprpCommandFile.add("VARIABLE utlprp_name VARCHAR2(2048)");
            utlprpCommandFile.add("COLUMN  :utlprp_name NEW_VALUE utlprp_file NOPRINT");
            utlprpCommandFile.add("VARIABLE utldtchk_name VARCHAR2(2048)");
            utlprpCommandFile.add("COLUMN  :utldtchk_name NEW_VALUE utldtchk_file NOPRINT");
            utlprpCommandFile.add("VARIABLE objcomp_name VARCHAR2(2048)");
            utlprpCommandFile.add("COLUMN  :objcomp_name NEW_VALUE objcomp_file NOPRINT");

            // Compile twice
            utlprpCommandFile.add("REM");
            utlprpCommandFile.add("REM CALL UTLPRP 1 of 2");
            utlprpCommandFile.add("REM");
            utlprpCommandFile.add(compileCode);
            utlprpCommandFile.add("REM");
            utlprpCommandFile.add("REM CALL UTLPRP 2 of 2");
            utlprpCommandFile.add("REM");
            utlprpCommandFile.add(compileCode);
            utlprpCommandFile.add("REM");
            utlprpCommandFile.add("REM END OF UTLPRP");
            utlprpCommandFile.add("REM");

            // Compare the remaining invalid objects
            utlprpCommandFile.add("REM");
            utlprpCommandFile.add("REM CALL INVALID OBJECTS COMPARE ");
            utlprpCommandFile.add("REM");
            utlprpCommandFile.add(invObjCode);
            utlprpCommandFile.add("REM");
            utlprpCommandFile.add("REM END OF INVALID OBJECTS COMPARE");
            utlprpCommandFile.add("REM");

            // List invalid objects not recorded in sys.registry$invobj_autoupgrade
            List<String> objCompCommandFile = new ArrayList<>();
            objCompCommandFile.add("set linesize 300 serveroutput on;");
            objCompCommandFile.add("");
            objCompCommandFile.add("declare");
            objCompCommandFile.add("  cnt number := 0;");
            objCompCommandFile.add("begin");
            objCompCommandFile.add("  for invobj_cur in(select *");
            objCompCommandFile.add("      from (select owner || '.' || object_name object_name, object_type");
            objCompCommandFile.add("      from sys.dba_objects");
            objCompCommandFile.add("      where status = 'INVALID' ");
            objCompCommandFile.add("  MINUS");
            objCompCommandFile.add("    select object_name, object_type");
            objCompCommandFile.add("    from sys.registry$invobj_autoupgrade) ");
            objCompCommandFile.add("    where rownum <= 250 ");
            objCompCommandFile.add("    order by 2, 1) loop");
            objCompCommandFile.add("    if (cnt=0) then");
            objCompCommandFile.add("      dbms_output.put_line('The Following Invalid Objects have been found. (MAX 250 Listed)');");
            objCompCommandFile.add("    end if;");
            objCompCommandFile.add("    dbms_output.put_line(trim(invobj_cur.object_name) || ' ' ||");
            objCompCommandFile.add("                   '(' || trim(invobj_cur.object_type) || ')');");
            objCompCommandFile.add("    cnt := 1;");
            objCompCommandFile.add("  end loop ;");
            objCompCommandFile.add("  if (cnt=0) then");
            objCompCommandFile.add("    dbms_output.put_line('No invalid objects have been found.');");
            objCompCommandFile.add("    execute immediate 'drop table sys.registry$invobj_autoupgrade';");
            objCompCommandFile.add("  else");
            objCompCommandFile.add("    dbms_output.put_line('AUTOUPGRADE_INVALID_OBJECT_FOUND');");
            objCompCommandFile.add("  end if;");
            objCompCommandFile.add("end;");
            objCompCommandFile.add("/");

            try {
                utilities.autoWriteAryToFile(utlprpCommandFile, compileSql);
                utilities.autoWriteAryToFile(objCompCommandFile, objCompareSql);

            } catch (UpgException e) {
                retStat = 1;
                msgeng = AppContext.lang.entxt("COMPILE_EXCEPTION", dbNamDsp);
                msgloc = AppContext.lang.txt("COMPILE_EXCEPTION", dbNamDsp);

                errorMessage = Constants.ERROR1406 + "#" + msgloc;
                if ((e.getMessage() != null) && (!e.getMessage().equals(""))) {
                    msgerr = e.getMessage();
                } else {
                    msgerr = Arrays.toString(e.getStackTrace());
                }

                errorMessage = errorMessage + " " + msgerr;

                logger.error(msgeng, e, msgloc);
                try {
                    queue.put(errorMessage);
                } catch (InterruptedException ee) {
                    msgerr = msgerr + " | " + ee.getMessage();
                    errorMessage = errorMessage + " | " + ee.getMessage();
                }
                msgeng = AppContext.lang.entxt("COMPILE_EXCEPTION", errorMessage);
                msgloc = AppContext.lang.txt("COMPILE_EXCEPTION", errorMessage);

                logger.error(msgeng, e, msgloc);

                try {
                    manageStatus.writeJsonStatus(dbName, getJob().getStageName(),
                            1, msgloc, NONEMSG, AppContext.lang.txt("MANUAL"), NONEMSG, true,
                            msgerr);
                } catch (UpgException ee) {
                    msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE",
                            ee.getMessage(), AppContext.lang.entxt("CONTINUE"));
                    msgloc = AppContext.lang.txt("ERROR_WRITING_FILE",
                            ee.getMessage(),
                            AppContext.lang.txt("CONTINUE"));
                    logger.warn(msgeng, ee, msgloc);
                }

            }
        }

        if (retStat != 0) {
            return retStat;
        }

        // For PDB "PDB1" on Unix outside testing mode this gives: perl catctl.pl -A -l <upgDir> -i
        // <date>pdb1 -S -d <tmp> -c 'PDB1' <tmp>/<db>_autocompile.sql. The -d points at the temp
        // directory, where the generated script lives. Unlike the upgrade, no -n, -I or -R is
        // added.
        runCommand.add(oracleperl);
        runCommand.add(catctlPL);

        //                                               -A 
        runCommand.add("-A");
        //                                               -l <upgradelogfiledirectory> 
        runCommand.add("-l");
        runCommand.add(upgDir);
        //                                               -i <upgradelogfilename> 
        runCommand.add("-i");
        runCommand.add(getCatctlLogFile(containerName, true));

        //                                               -S 
        runCommand.add("-S");

        // Always insert -d
        runCommand.add("-d");
        //                                               <temporaryDirectory> tmpDir 
        runCommand.add(tmpDir);

        // CDB - specific handling
        if (containerName != null) {
            //                                       -c  <CONTAINER> 
            runCommand.add("-c");

            // Quote the container name
            if (Constants.IS_WINDOWS) {
                runCommand.add("\"" + containerName + "\"");
            } else {
                runCommand.add("'" + containerName + "'");
            }
        }

        // if testing mode add the test user and file name
        if (testFile.exists()) {
            //                                       -u 
            runCommand.add("-u");
            runCommand.add("sys");
            //                                       -f 
            runCommand.add("-f");
            //                                       <testCatctlFileName>
            runCommand.add(testCatctlFile.getAbsolutePath());
        }

        // The generated compile script
        runCommand.add(compileSql);

        // The same executor pattern as doUpgrade: a single worker runs catctl while get() blocks
        // until it and the log checks are done.
        ExecutorService service = Executors.newSingleThreadExecutor();
        /*-------------------------------------------------*
         * Call the task to execute catctl and handle errors.
         *-------------------------------------------------*/

        Future<Integer> task = service.submit(new CatctlThread(upgCfg, runCommand, logFileName,
                formattedDate, logger, containerName, isFirstExecution, checkForErrors, manageStatus, catctlAbortFile));

        /*-------------------------------------------------*
         * Run the compile and check for errors.
         *-------------------------------------------------*/
        try {
            retStat = task.get();
        } catch (ExecutionException e) {
            retStat = 1;
            msgeng = AppContext.lang.entxt("COMPILE_EXCEPTION", dbNamDsp);
            msgloc = AppContext.lang.txt("COMPILE_EXCEPTION", dbNamDsp);

            errorMessage = Constants.ERROR1406 + "#" + msgloc;
            logger.error(msgeng, e, msgloc);

            if ((e.getMessage() != null) && (!e.getMessage().equals(""))) {
                msgerr = e.getMessage();
            } else {
                msgerr = Arrays.toString(e.getStackTrace());
            }

            errorMessage = errorMessage + " " + msgerr;

            isException = true;

            try {
                manageStatus.writeJsonStatus(dbName, getJob().getStageName(), 1,
                        msgloc, NONEMSG, AppContext.lang.txt("MANUAL"),
                        NONEMSG, isException, msgerr);
            } catch (UpgException ee) {
                msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE",
                        ee.getMessage(), AppContext.lang.entxt("CONTINUE"));
                msgloc = AppContext.lang.txt("ERROR_WRITING_FILE",
                        ee.getMessage(),
                        AppContext.lang.txt("CONTINUE"));
                logger.warn(msgeng, ee, msgloc);
            }

            // A compile that throws makes the database abort the upgrade for this container, as an
            // upgrade failure does.
            abortStat = database.dbAbortUpgrade(getJob().getJobId(), getJob().getStageName(), containerName, dbName);

        } catch (InterruptedException e) {
            retStat = 1;
            msgeng = AppContext.lang.entxt("COMPILE_INTERRUPT_EXCEPTION", dbNamDsp);
            msgloc = AppContext.lang.txt("COMPILE_INTERRUPT_EXCEPTION", dbNamDsp);

            errorMessage = Constants.ERROR1414 + "#" + msgloc;

            logger.error(msgeng, e, msgloc);

            if ((e.getMessage() != null) && (!e.getMessage().equals(""))) {
                msgerr = e.getMessage();
            } else {
                msgerr = Arrays.toString(e.getStackTrace());
            }

            errorMessage = errorMessage + " " + msgerr;

            isException = true;

            try {
                manageStatus.writeJsonStatus(dbName, getJob().getStageName(), 1,
                        msgloc, NONEMSG, AppContext.lang.txt("MANUAL"),
                        NONEMSG, isException, msgerr);
            } catch (UpgException ee) {
                msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE",
                        ee.getMessage(), AppContext.lang.entxt("CONTINUE"));
                msgloc = AppContext.lang.txt("ERROR_WRITING_FILE",
                        ee.getMessage(),
                        AppContext.lang.txt("CONTINUE"));
                logger.warn(msgeng, ee, msgloc);
            }

            abortStat = database.dbAbortUpgrade(getJob().getJobId(), getJob().getStageName(), containerName, dbName);

            // Restore the interrupt flag
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every path. It interrupts the worker if it is still active and logs the end
            // of the compile before judging the result.
            service.shutdownNow();
            
            msgeng = AppContext.lang.entxt("COMPILE_OPERATION", dbNamDsp);
            msgloc = AppContext.lang.txt("COMPILE_OPERATION", dbNamDsp);
            logger.info(ENDMSG + msgeng, ENDMSGL + msgloc);
            
            if (retStat != 0) {
                msgeng = AppContext.lang.entxt("COMPILE_FAILED", dbNamDsp);
                msgloc = AppContext.lang.txt("COMPILE_FAILED", dbNamDsp);
                
                logger.error(msgeng, msgloc);
                // ERROR1416 marks a compile that returned non-zero without an exception.
                if (isException == false) {
                    errorMessage = Constants.ERROR1416 + "#" + msgloc;
                }
                
                try {
                    queue.put(errorMessage);
                } catch (InterruptedException ee) {
                    errorMessage = errorMessage + " | " + ee.getMessage();
                }
                
                msgeng = AppContext.lang.entxt("COMPILE_EXCEPTION", errorMessage);
                msgloc = AppContext.lang.txt("COMPILE_EXCEPTION", errorMessage);
                
                logger.error(msgeng, msgloc);
            } else {
                msgeng = AppContext.lang.entxt("COMPILE_SUCCESS", dbNamDsp);
                msgloc = AppContext.lang.txt("COMPILE_SUCCESS", dbNamDsp);
                logger.info(msgeng, msgloc);
            }
            
           // The compile row is set to 100% whether the compile succeeded or failed. The message
           // carries the success or failure text chosen above.
           try {
                manageProgress.updateUpgradeStatus(statusDir, dbName, containerName, COMPILE_RUNNING,
                            AppContext.lang.txt("DONE"), 100, "0%", msgloc);
            } catch (UpgException e) {
                msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE",
                        e.getMessage(), AppContext.lang.entxt("CONTINUE"));
                msgloc = AppContext.lang.txt("ERROR_WRITING_FILE",
                        e.getMessage(),
                        AppContext.lang.txt("CONTINUE"));
                logger.warn(msgeng, e, msgloc);
            }
            
            logger.info(STOPMSG);
            
        }

        return retStat;
    }

    /**
     * getPhaseCount
     *
     * Returns the number of phases expected when the upgrade is performed.
     * The value is taken from phase.log in the dbupgrade directory, which is
     * generated with catctl.pl -y if it does not exist yet. On errors a
     * default of 100 phases is returned.
     *
     * @param utilities - handle utilities
     * @param checkForErrors - catch errors if any on using the phase log.
     * @param containerName - container name.
     *
     * @return #phases - Returns the known number of expected phases or
     * the default value.
     */
    private long getPhaseCount(Utilities utilities, CheckForErrors checkForErrors,
            String containerName) {
        String msgeng = "";
        String msgloc = "";
        // Fallback total when phase.log cannot be produced, reports errors, or yields no phase
        // lines.
        Integer DEFAULTMAXPHASES = 100;
        String upgradeSql = "catupgrd.sql";

        // One phase.log in the dbupgrade directory serves every container. It is created by the
        // first caller and reused afterwards.
        String phaseLog = upgCfg.path(Directories.DBUPGRADE_DIR.name())
                + Constants.FILE_SEP + "phase.log";
        String oracleperl = targetHome + Constants.FILE_SEP + "perl"
                + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "perl";
        String catctlPL = targetAdmin + Constants.FILE_SEP + CATCTL_PL;
        long retCount = 0;
        int retStat = 0;
        String retStr = "";

        File file = new File(phaseLog);

        logger.info(STARTMSG);

        // catctl.pl -y writes the phase listing for catupgrd.sql into phase.log without running
        // the upgrade.
        if (!(file.exists())) {
            List<String> runCommand = new ArrayList<>();

            // Stuff in the cmd array
            runCommand.add(oracleperl);
            runCommand.add(catctlPL);
            //                                -d <targetAdminString>
            runCommand.add("-d");
            runCommand.add(targetAdmin);
            //                                -y
            runCommand.add("-y");
            //                                <upgradeSql>
            runCommand.add(upgradeSql);

            // Execute the command
            ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommand, null, phaseLog);
            retStat = pResult.errorCode == 0 ? 0 : 1;
        }

        // Checking for errors
        if (checkForErrors.checkFile(containerName, phaseLog) == 1) {
            retStat = 1;
        }

        // Got an error, return default
        if (retStat != 0) {
            //Return Default
            retCount = DEFAULTMAXPHASES;
        } else {
            // A parsed count of 0 (read failure or no phase lines) also falls back to 100.
            retCount = getTotalNumberOfPhases(utilities, phaseLog);
            if (retCount == 0) {
                retCount = DEFAULTMAXPHASES;
            }
        }

        msgeng = AppContext.lang.entxt("PHASE_COUNT_NUMBER", Long.toString(retCount));
        msgloc = AppContext.lang.txt("PHASE_COUNT_NUMBER", Long.toString(retCount));
        
        logger.info(msgeng, msgloc);

        logger.info(STOPMSG);
        
        return retCount;
    }

    /**
     * getTotalNumberOfPhases
     *
     * Returns the number of phases found in the given log: the highest phase
     * number plus one, or zero if the log cannot be read or has no phases.
     *
     * @param utilities - handle utilities
     * @param upglogFile - log file with approximate phase count.
     *
     * @return #phases - Returns the number of phases found.
     */
    private long getTotalNumberOfPhases(Utilities utilities, String upglogFile) {
        String value = null;
        List<String> logFileAry = null;
        final String PHASETAG1 = "[phase ";
        String[] phaseNo = null;
        long retPhaseNo = 0;

        logger.info(AppContext.lang.entxt("START"));
        try {
            // A read failure makes the method return 0, which getPhaseCount treats as "use the
            // default".
            logFileAry = utilities.autoReadFileToAry(upglogFile);
        } catch (UpgException e) {
            retPhaseNo = -1;
        }

        if (retPhaseNo == -1) {
            logger.info(AppContext.lang.entxt("STOP"));
            return 0;
        }

        // Read the log backwards since we want the highest phase number
        ListIterator<String> listIterator = logFileAry.listIterator(logFileAry.size());
        while (listIterator.hasPrevious()) {
            value = listIterator.previous();

            // filter out the phase tag
            if (!value.contains(PHASETAG1)) {
                continue;
            }

            // For "[phase 107] type is 1": splitting on the first space gives "107] type is 1";
            // after trimming, splitting on "]" gives "107"; the result is 107 + 1 = 108, since
            // phases are numbered from 0.
            phaseNo = value.split(" ", 2);
            value = phaseNo[1];
            value = value.trim();
            phaseNo = value.split("]", 2);
            value = phaseNo[0];

            retPhaseNo = Long.parseLong(value) + 1;

            // this is the last one
            break;
        }

        logger.info(AppContext.lang.entxt("STOP"));
        return retPhaseNo;
    }

    /**
     * getLogName
     *
     * Creates the log name part based on the database name and container
     * name. CDB$ROOT is named cdbroot.
     *
     * @param containerName - container name.
     *
     * @return return's the log name in lowercase with non-word characters
     * replaced by underscore characters.
     */
    private String getLogName(String containerName) {
        // \W replaces every character other than letters, digits and underscore. "CDB$ROOT" gives
        // "cdbroot", "PDB$SEED" gives "pdb_seed", and a null container gives dbName.
        return (containerName != null ? ((containerName.equalsIgnoreCase("CDB$ROOT")
                ? "cdbroot" : containerName)) : dbName).replaceAll("\\W", "_").toLowerCase();
    }

    /**
     * getResumeName
     *
     * generates the name of the resume file that is passed to catupgrd.sql
     *
     * @param containerName - container name.
     *
     * @return return's the restart log file name. It replaces non-word
     * characters with underscore characters.
     */
    private String getResumeName(String containerName) {

        // dbName "orcl" with PDB$SEED gives "orcl-pdb_seed"; the hyphen then becomes "_", so the
        // file is <tmp>/orcl_pdb_seed.restart. A non-CDB gives <tmp>/orcl.restart.
        String restartLog = (containerName != null ? (dbName + "-" + getLogName(containerName))
                : dbName).replaceAll("\\W", "_").toLowerCase();
        return tmpDir + Constants.FILE_SEP + restartLog + ".restart";
    }

    /**
     * getCatctlLogFile
     *
     * generates the name of the log file that is passed to catctl.pl. For
     * CDB$ROOT with a target version of 19 or later only the formatted date is
     * used when the identifier is requested.
     *
     * @param containerName - container name.
     * @param getIdentifier - identifier if known of the log file contents.
     *
     * @return return's the catctl log file name.
     */
    String getCatctlLogFile(String containerName, boolean getIdentifier) {

        // Only the identifier form for CDB$ROOT on a target of 19.0.0.0.0 or later drops the
        // container part. Everything else is formattedDate followed by getLogName, for example
        // "<date>pdb1".
        if (getIdentifier) {
            if (containerName != null && containerName.equalsIgnoreCase("CDB$ROOT")) {
                if (oracle.upgrade.commons.helpers.Utilities.cmpVersions(upgCfg.getTargetVersion(),
                        "19.0.0.0.0") >= 0) {
                    return formattedDate;
                }
            }
        }

        return formattedDate + getLogName(containerName);
    }

    // Run processes in separate thread so that is it possible to
    // read output and error stream independently from the main thread
    private final class CatctlThread implements Callable<Integer> {

        /**
         * Copies of everything catctl needs, captured when the task is built, so the worker thread
         * does not depend on later changes to the caller's locals.
         */
        private final UpgradeConfig upgCfg;
        private final List<String> runCommand;
        private final String logFileName;
        private final String formattedDate;
        private final UpgLogger logger;
        private final String containerName;
        private final boolean isFirstExecution;
        private final CheckForErrors checkForErrors;
        private final ManageStatus manageStatus;
        private final String catctlAbortFile;

        CatctlThread(UpgradeConfig upgCfg, List<String> runCommand, String logFileName,
                String formattedDate, UpgLogger logger, String containerName,
                boolean isFirstExecution, CheckForErrors checkForErrors, ManageStatus manageStatus, String catctlAbortFile) {
            this.upgCfg = upgCfg;
            this.runCommand = runCommand;
            this.logFileName = logFileName;
            this.formattedDate = formattedDate;
            this.logger = logger;
            this.containerName = containerName;
            this.isFirstExecution = isFirstExecution;
            this.checkForErrors = checkForErrors;
            this.manageStatus = manageStatus;
            this.catctlAbortFile = catctlAbortFile;
        }

        /**
         * Runs on the executor's worker thread. The returned code (0 clean, 1 failed) is what
         * doUpgrade and doCompilations receive from task.get().
         */
        @Override
        public Integer call() {
            Integer retStat = 0;
            retStat = catctl(upgCfg, runCommand, logFileName, formattedDate, 
                    logger, containerName, isFirstExecution, checkForErrors, manageStatus, catctlAbortFile);
            return retStat;
        }

        /**
         * private catctl()
         *
         * Execute the CATCTL cmd using DOCMDS
         *
         */
        private Integer catctl(UpgradeConfig upgCfg, List<String> runCommand,
                String logFileName, String formattedDate, UpgLogger logger, String containerName,
                boolean isFirstExecution, CheckForErrors checkForErrors, ManageStatus manageStatus, String catctlAbortFile) {
            String upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());

            // A fresh ExecuteProcess per run, set up with the target environment, so the abort
            // monitor below can only kill this run's process.
            ExecuteProcess executeProcess = new ExecuteProcess(ExecutionEnv.getTargetEnv(upgCfg), logger);

            String dbNam = containerName != null ? containerName.toLowerCase() : dbName;

            String fileName;
            File file;
            String autoUpgradeLog = "";
            String msgeng = "";
            String msgloc = "";
            String msgdsp = "";
            String dbNamDsp = containerName != null
                    ? dbName + "-" + containerName.toLowerCase() : dbName;

            logger.info(STARTMSG);
            
            logger.info(BEGINMSG + AppContext.lang.entxt("UPGRADE_THREAD"));
            // The worker thread is renamed after the container, for example "catctl_pdb1", so
            // parallel runs can be told apart.
            Thread.currentThread().setName("catctl_" + dbNam);
            // Register this thread with the queue

            try {
                // Registers this worker thread on the shared queue. An interrupt here is only
                // logged and catctl still runs.
                queue.put("catctl@" + Thread.currentThread().getId());
            } catch (InterruptedException e) {
                logger.error("Something went wrong " + e);
            }

            // stdout and stderr of catctl go to <upgDir>/autoupgrade<date><log name>.log, which is
            // checked for errors last.
            autoUpgradeLog = upgDir + Constants.FILE_SEP
                    + "autoupgrade" + getCatctlLogFile(containerName, false);
            autoUpgradeLog = autoUpgradeLog + ".log";
            // The abort monitor is started before the process so that an abort file appearing at
            // any time during the run can stop it.
            AbortCatctlThread abortCatctlThread = new AbortCatctlThread(executeProcess, catctlAbortFile, " abort_monitor_" + dbNam);
            abortCatctlThread.start();
            
            // Execute the command
            ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommand, null, autoUpgradeLog);
            int retStat = pResult.errorCode == 0 ? 0 : 1;
            
            // The monitor is stopped before joining. Since it sleeps in 5-second steps, it
            // normally exits well within the 20-second join limit.
            abortCatctlThread.stopExecuting();
            abortCatctlThread.join(MAX_JOIN_SLEEP);

            // Checking for errors in all upgrade log files
            for (int i = 0; i < 8; i++) {

                fileName = upgDir + Constants.FILE_SEP + logFileName + getCatctlLogFile(containerName, false) + Integer.toString(i) + ".log";
                file = new File(fileName);
                if (file.exists()) {
                    int retErrStat = 1;

                    // Now check if there are any errors in the log file.
                    logger.info(BEGINMSG + AppContext.lang.entxt("CHECKING_FILE", fileName));
                    retErrStat = checkForErrors.checkFile(containerName, fileName);
                    if (retErrStat == 1) {
                        msgeng = AppContext.lang.entxt("UPGRADE_ERROR_FILE", fileName, dbNamDsp);
                        msgloc = AppContext.lang.txt("UPGRADE_ERROR_FILE", fileName, dbNamDsp);
                        logger.error(msgeng, msgloc);
                        
                        updateDetails(msgloc);
                        msgdsp = Constants.ERROR1418 + "#" + msgloc;
                        try {
                            queue.put(msgdsp);
                        } catch (InterruptedException ee) {
                            msgdsp = msgdsp + ee.getMessage();
                            msgeng = msgeng + ee.getMessage();

                            logger.error(msgeng, msgdsp);
                        }
                    }

                    logger.info(ENDMSG + AppContext.lang.entxt("CHECKING_FILE", fileName));
                    // The first error sets retStat to 1 and keeps it there. Later logs are still
                    // checked, and each error is reported to the queue.
                    if (retStat == 0) {
                        retStat = retErrStat;
                    }
                    // end for single loop file check
                } else {
                    if (i == 0) {
                        logger.warn(AppContext.lang.entxt("FILE_DOES_NOT_EXIST", fileName));
                    }
                    break;
                }
            }	// end multiple file loop

            //  Check for errors in the stdout/stderr
            file = new File(autoUpgradeLog);
            // The stdout/stderr log is scanned only when the process and all numbered logs were
            // clean, so it can only change a success into a failure.
            if ((retStat == 0) && (file.exists())) {
                logger.info(BEGINMSG + AppContext.lang.entxt("CHECKING_FILE", autoUpgradeLog));
                retStat = checkForErrors.checkFile(containerName, autoUpgradeLog);
                if (retStat == 1) {
                    msgeng = AppContext.lang.entxt("UPGRADE_ERROR_FILE", autoUpgradeLog, dbNamDsp);
                    msgloc = AppContext.lang.txt("UPGRADE_ERROR_FILE", autoUpgradeLog, dbNamDsp);
                    logger.error(msgeng, msgloc);
                    
                    updateDetails(msgloc);
                    msgdsp = Constants.ERROR1418 + "#" + msgloc;
                    try {
                        queue.put(msgdsp);
                    } catch (InterruptedException ee) {
                        msgdsp = msgdsp + ee.getMessage();
                        msgeng = msgeng + ee.getMessage();

                        logger.error(msgeng, msgdsp);
                    }
                }
                logger.info(ENDMSG + AppContext.lang.entxt("CHECKING_FILE", autoUpgradeLog));
            }

            logger.info(ENDMSG + AppContext.lang.entxt("UPGRADE_THREAD"));
            logger.info(STOPMSG);
            
            return retStat;
        }

    }

    /**
     * Pool task for one PDB at one level. It runs dbUpgrade on the outer instance, so parallel PDB
     * runs share that instance's fields, percentage table and queue.
     */
    private final class PdbThreads implements Callable<Integer> {

        private final DbUpgThreads dbUpgThreads;
        private final String containerName;
        private final UpgradeConfig upgCfg;
        private final ManageStatus manageStatus;
        private final int upgradeLevel;

        PdbThreads(DbUpgThreads dbUpgThreads, String containerName, UpgradeConfig upgCfg,
                ManageStatus manageStatus, int upgradeLevel) {
            this.containerName = containerName;
            this.dbUpgThreads = dbUpgThreads;
            this.upgCfg = upgCfg;
            this.manageStatus = manageStatus;
            this.upgradeLevel = upgradeLevel;
        }

        @Override
        public Integer call() throws AutoUpgException {
            Integer retStat = 0;
            retStat = doPdbUpgrades(dbUpgThreads, containerName, upgCfg,
                    manageStatus, upgradeLevel);
            return retStat;
        }

        /**
         * private doPdbUpgrades()
         *
         * routines to start running different pdb types of upgrades
         */
        private Integer doPdbUpgrades(DbUpgThreads dbUpgThreads, String containerName,
                UpgradeConfig upgCfg,
                ManageStatus manageStatus, int upgradeLevel) throws AutoUpgException {

            Integer retStat = 0;
            
            logger.info(STARTMSG);
            
            // Errors thrown here surface in cdbUpgrade as an ExecutionException from result.get().
            retStat = dbUpgThreads.dbUpgrade(containerName, manageStatus, upgradeLevel);
            
            logger.info(STOPMSG);
            
            return retStat;
        }
    }
        // Stops the catctl process one minute after the abort file appears
        private final class AbortCatctlThread  implements Runnable {
            private File file = null;
            private Thread thread = null;
            /**
             * volatile so that stopExecuting, called from the catctl worker thread, is seen by
             * this polling thread without further locking.
             */
            private volatile boolean execute = true;
            private final ExecuteProcess executeProcess;
            private final String catctlAbortFile;
            private final String threadName;

            AbortCatctlThread(ExecuteProcess executeProcess, String catctlAbortFile, String threadName) {
                this.executeProcess = executeProcess;
                this.catctlAbortFile = catctlAbortFile;
                this.threadName = threadName;
            }

            @Override
            public void run()  {
                long currentWait = 0;
                logger.info(STARTMSG);
                file = new File(catctlAbortFile);
                try {
                    while (execute) {
                        Thread.sleep(5000);
                        if (file.exists() && execute) {
                            // The 60-second grace period also ends early when execute turns false,
                            // so a catctl that finishes on its own is never destroyed.
                            while (currentWait < 60000L && execute) {
                                Thread.sleep(5000);
                                currentWait += 5000;
                            }
                            if (execute) {
                                logger.info(BEGINMSG + AppContext.lang.entxt("UPGRADE_ABORT_THREAD"));
                                executeProcess.destroyDoCmdsProcess();
                                logger.info(ENDMSG + AppContext.lang.entxt("UPGRADE_ABORT_THREAD"));
                            }
                            execute = false;
                        }
                    }
                } catch (InterruptedException e) {
                        // An interrupt during any sleep ends monitoring without killing the
                        // process.
                        execute = false;
                }
                logger.info(STOPMSG);
            }

            public void start() {
                // The thread gets the name passed in, for example " abort_monitor_pdb1", so it can
                // be identified in thread dumps.
                thread = new Thread(this, threadName);
                thread.start();
            }

            public void join(long maxWaitTime) {
                try {
                    // Waits at most maxWaitTime. An interrupt during the wait is swallowed, so the
                    // caller continues with its log checks either way.
                    thread.join(maxWaitTime);
                } catch (InterruptedException e) {
                }
            }

            public void stopExecuting() {
                // Seen at the next check of the loops in run, which happens at most 5 seconds
                // later.
                execute = false;
            }
        }



}
