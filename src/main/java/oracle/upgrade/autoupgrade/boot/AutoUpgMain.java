/*
 * Starts one run of the tool and works out its exit code. The private constructor hands the
 * arguments and the shared jobs table to CLIProcessor. It then either throws to stop the run or
 * stores the lock, the Settings and a new JobsMonitor in fields that other classes read. start()
 * prints the banner and the summary, starts the monitor and runs the Core console while the lock
 * is held. It then releases the lock and returns a failure code if JobsReporter reports any
 * aborted or failed job. newInstance must be called before start, because start relies on the
 * statics the constructor sets.
 */
package oracle.upgrade.autoupgrade.boot;

import java.io.File;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.IllegalFormatFlagsException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import oracle.upgrade.autoupgrade.config.CLIProcessor;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.console.Core;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.pojos.ExitCode;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;

/** 
 * The main class to start execution of the AutoUpgrade tool. 
 */
public final class AutoUpgMain {
	
	/** Queue that stores commands that users issue in the console */
	public static final BlockingQueue<String> cmdQueue = new ArrayBlockingQueue<>(1024);
	
	/** The table listing all tasks (jobs) that are currently executing or scheduled for 
	 * execution. */
	public static final Map<Integer, Job> jobsTable = new ConcurrentHashMap<>();
	
	/** Tasks queued for restoration */
	public static final Map<Integer, TaskState> restoreQueue = new HashMap<>();
	
	/** Tasks queued for abort */
	public static final Map<Integer, TaskState> abortQueue = new HashMap<>();
	
	/** Initialized in the constructor, started in autoUpgrade() */
	public static JobsMonitor jobsMonitor = null;
	
	/** Latch signalling that jobs are done */
	public static CountDownLatch jobsDone = null;
	
	/** Initialized in the constructor from the processed command line, accessed across all classes. */
	public static Settings settings = null;
	
	/** Instance of AutoUpg logger, taken from the settings. */
	private final UpgLogger logger;
	
	/** Instance of AutoUpg */
	private static AutoUpgMain instance = null;
	
	/** Lock held on the lock file while the tool runs */
	private final FileLock fileLock;
	/**
	 * Path of the lock file; it is marked for deletion at JVM exit only after the lock is released
	 * in autoUpgrade().
	 */
	private final String lockFile;

	/** Private constructor. Application flows start with AutoUpgMain.newInstance() method */
	private AutoUpgMain(final String[] args) {
		AppContext.setAppSettings(AppContext.AppType.AUTOUPGRADE);
		// The shared jobsTable goes to the processor before any job or monitor exists.
		CLIProcessor processor = new CLIProcessor(args, jobsTable);
		SettingsGear settingsGear = processor.processCLIParams();
		// The two exception types tell Boot what to do: IllegalStateException becomes
		// INITIALIZATION_ERR, while IllegalFormatFlagsException is swallowed and the process exits
		// with ALL_IS_FINE.
		if (settingsGear.isStopExecution()) { // Indication to terminate execution
			if (settingsGear.isExecutionError()) {
				throw new IllegalStateException("Initialization exception");
			} else {
				// No error, execution stops anyway; the caller ignores this exception
				throw new IllegalFormatFlagsException("This exception must be ignored");
			}
		}
		// These assignments run only after the stop check, so a stopped run never sets the static
		// settings or jobsMonitor.
		fileLock = settingsGear.getFileLock();
		lockFile = settingsGear.getLockFile();
		settings = settingsGear.getSettings();
		// The monitor is built here but not started until autoUpgrade().
		jobsMonitor = new JobsMonitor(settings);
		logger = settings.getLogger();
	}
	
	/** @return Instance of AutoUpgMain initialized in constructor. */
	public static AutoUpgMain newInstance(final String[] args) {
		// Lazy singleton: a later call ignores its args and returns the first instance. If the
		// constructor threw, instance stays null and the next call parses again.
		if (instance == null) {
			instance = new AutoUpgMain(args);
		}
		return instance;
	}
	
	/** @return Exit code of the application run */
	public int start() {
		return autoUpgrade();
	}

	/**
	 * Starts a new instance of AUTO UPGRADE, or resumes the jobs of 
	 * a previous session.
	 * 
	 * @return Returns information on the status of execution to OS shell.
	 */
	private int autoUpgrade() {
		try {
			// A resumed session prints the banner but skips the empty-database check and the
			// summary count.
			if (!settings.isFirstExecution()) {
				System.out.println(AppContext.lang.txt("JM_INITIAL_BANNER"));
				logger.info(
						AppContext.lang.entxt("JM_RESUMING_PREV_JOBS"));
			} else {
				// A first run with no databases returns ALL_IS_FINE before the monitor or console
				// starts; the outer finally still stops the logger.
				if (settings.getDbs().size() == 0) {
					System.err.println(AppContext.lang.entxt("JS_NO_DATABASES_AVAILABLE"));
					return ExitCode.ALL_IS_FINE.getVal();
				}
				System.out.println(AppContext.lang.txt("JM_INITIAL_BANNER"));
				logger.info(
						AppContext.lang.entxt("JM_STARTING_JOBS"));
				// For example, in ANALYZE mode with 3 databases the JM_SUMM_ANALYZED text is
				// printed with 3; any other mode uses JM_SUMM_PROC.
				if (settings.getDepMode().equals(DeployMode.ANALYZE)) {
					System.out.println(AppContext.lang.txt("JM_SUMM_ANALYZED", settings.getDbs().size()));
				} else {
					System.out.println(AppContext.lang.txt("JM_SUMM_PROC", settings.getDbs().size()));
				}
			}

			// Start the jobs monitor
			jobsMonitor.start();

			// Settings.toString() always returns "Initialized", so this line logs that word and
			// not the field values.
			logger.info(AppContext.lang.entxt("C_CUR_SET", settings.toString()),
					AppContext.lang.txt("C_CUR_SET", settings.toString()));

			try {
				// Only IllegalStateException and IllegalArgumentException from Core are reported
				// here. Any other exception passes through the finally, so the lock is still
				// released, and reaches the outer catch.
				Core core = new Core(settings, logger);
				core.start();
			} catch (IllegalStateException | IllegalArgumentException e) {
				System.err.println(AppContext.lang.txt("UNEXPECTED_ERR") + " " + e.getMessage());
				logger.error(AppContext.lang.entxt("UNEXPECTED_ERR"), e, AppContext.lang.txt("UNEXPECTED_ERR"));
			} finally {
				// Releasing in finally frees the lock however Core ends. deleteOnExit takes effect
				// when Boot calls System.exit.
				fileLock.release();
				new File(lockFile).deleteOnExit();
			}
			// For example, 0 aborted and 1 failed job gives FINISHED_WITH_EXCEPTIONS.
			if (JobsReporter.getAbortedJobs().size() != 0 || JobsReporter.getFailedJobs().size() != 0) {
				// If any of the parallel jobs failed, return AUTO Upgrade tool exception
				return ExitCode.FINISHED_WITH_EXCEPTIONS.getVal();
			}
		} catch (Exception e) { // Unexpected error
			logger.error(AppContext.lang.entxt("UNEXPECTED_ERR"), e, AppContext.lang.txt("UNEXPECTED_ERR"));
			return ExitCode.FINISHED_WITH_EXCEPTIONS.getVal();
		} finally {
			// Runs on every return path, including the early return for an empty database list.
			logger.stopLogger();
		}
		// Reached when the run ends without an unexpected exception or failed jobs.
		return ExitCode.ALL_IS_FINE.getVal();
	}
}
