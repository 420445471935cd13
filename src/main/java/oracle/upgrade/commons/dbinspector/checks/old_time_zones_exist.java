/*
 * Warns when the database time zone version is older than this release's content version, and can
 * run the time zone upgrade scripts through SQL*Plus. fixUpCode creates a per-database log folder
 * and then takes one of two paths. For a CDB, CDB$ROOT is upgraded on its own and must finish
 * before every PDB is submitted to a thread pool. A non-CDB gets a single run. Each run is an
 * UpgTarget task that feeds the same four scripts in order to one sqlplus process and writes its
 * output to a log. That log is scanned for error lines after each script.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ReadInputStream;
import oracle.upgrade.commons.sql.ExecuteSql;

@CheckInfo(contact = "upgdev_a", fixable = true, lastModified = "01/14/19")
public class old_time_zones_exist extends Check {

	/**
	 * Folder for the per-container logs, <files base>/<db name>/TimeZone; every UpgTarget writes
	 * its log file here.
	 */
	private final String timeZoneLogsBase;

	public old_time_zones_exist(ChecksEngine engine) {
		super(engine);
		PDBCompatible = true;
		fixable = true;
		minIncVersion = "NONE";
		maxExcVersion = "NONE";
		stage = Stage.POSTCHECKS;
		severity = Severity.WARNING;
		serialFixUp = true;
		this.timeZoneLogsBase = engine.getFilesBase() + File.separator + this.uc.getDbName()
				+ File.separator + "TimeZone";
	}

	@Override
	public Action checkCode(String oh, String conName) throws UpgException {
		String result;
		String DB_TZ_VERSION = Utilities.getTimeZone(uc, logger, sql, conName);
		String C_LTZ_CONTENT_VER = engine.val("C_LTZ_CONTENT_VER");

		// Compare numerically: a longer version number is the higher one
		int cmp = DB_TZ_VERSION.length() != C_LTZ_CONTENT_VER.length()
				? DB_TZ_VERSION.length() - C_LTZ_CONTENT_VER.length()
				: DB_TZ_VERSION.compareTo(C_LTZ_CONTENT_VER);
		// Versions are compared as digit strings: a longer string counts as higher, so "9" against
		// "32" gives -1 and fails, while equal lengths fall back to text order, so "32" against
		// "31" passes. For digit strings without leading zeros this matches numeric order.
		if (cmp >= 0) {
			result = "SUCCESS";
		} else {
			result = engine.val("DB_VERSION_4_DOTS") + "#" + DB_TZ_VERSION + "#"
					+ engine.val("C_ORACLE_VERSION_REPORT") + "#" + C_LTZ_CONTENT_VER;
		}

		return Action.newJavaResult(result);
	}

	@Override
	public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
		// When run is false nothing is executed; the four scripts are passed in session-start,
		// check, apply, session-end order, and each target runs them in that order.
		if (run) {
			//Prepare the required SQL scripts
			List<String> sqlFiles = Arrays.asList(engine.getPathToFixUpScript("sqlsessstart.sql"),
					engine.getPathToFixUpScript("utltz_upg_check.sql"),
					engine.getPathToFixUpScript("utltz_upg_apply.sql"),
					engine.getPathToFixUpScript("sqlsessend.sql"));
			//Create directory for logs
			File file = new File(this.timeZoneLogsBase);
			// A missing path, or a path that exists but is not a directory, triggers mkdirs; if
			// that fails the fixup stops with an IOException before any script runs.
			if (!file.exists() || !file.isDirectory()) {
				if (!file.mkdirs()) {
					throw new IOException("It was not possible to create the "
							+ "TimeZone Upg logs directory " + this.timeZoneLogsBase);
				}
			}

			logger.info(AppContext.lang.entxt("TZ_LOGS_LOC", this.timeZoneLogsBase));

			// The CDB path handles the root and every PDB; the non-CDB path handles only the
			// database itself.
			if (uc.isCdb()) {
				CDBTimeZoneUpg(sqlFiles);
			} else {
				NonCDBTimeZoneUpg(sqlFiles);
			}
		}

		return Action.newJavaFix();
	}

	/**
	 * The root must be upgraded before any PDB starts, so it runs alone and is waited on; PDBs
	 * then run in parallel.
	 */
	private void CDBTimeZoneUpg(List<String> sqlFiles) throws Exception {
		logger.info(AppContext.lang.entxt("START"));
		//CDB$ROOT is upgraded first, on its own
		UpgTarget rootTZUpg = new UpgTarget("CDB$ROOT", sqlFiles);
		//Add PDB's to upgrade
		List<UpgTarget> pdbTzUpgrades = new ArrayList<>();
		// Each PDB gets its own task, and therefore its own log file and sqlplus process.
		for (String pdb : uc.getPdbNamesList())
			pdbTzUpgrades.add(new UpgTarget(pdb, sqlFiles));
		//Submit task to executor
		ExecutorService singleThreadExecutor = Executors
				.newSingleThreadExecutor(
						Utilities.threadPoolFactory(uc.getDbName() + "-tz"));
		// get() blocks until the root task finishes, so no PDB task is submitted before the root
		// is done.
		Future<String> cdbRootTzUpg = singleThreadExecutor.submit(rootTZUpg);
		try {
			String targetDone = cdbRootTzUpg.get();
			logger.info(AppContext.lang.entxt("TZ_FINISHED_FOR",targetDone)
					,AppContext.lang.txt("TZ_FINISHED_FOR",targetDone));
			logger.debug("cdb$root ready");
		} catch (ExecutionException e) {
			logger.error(AppContext.lang.entxt("TZ_EXC_DURING_UPG", "CDB$ROOT")
					, e, AppContext.lang.txt("TZ_EXC_DURING_UPG", "CDB$ROOT"));
			// A root failure is rethrown after logging, so no PDB is upgraded.
			throw e;
		} finally {
			// Shutting down in finally releases the single thread whether the root succeeded or
			// failed.
			singleThreadExecutor.shutdown();
		}
		//Submit tasks to executor
		ExecutorService pdbsExecutor = Executors
				.newFixedThreadPool(Constants.CPU_CORES / 2,
						Utilities.threadPoolFactory(uc.getDbName() + "-tz"));
		// The pool has CPU_CORES / 2 threads, and the completion service hands back futures in the
		// order the tasks finish, not the order they were submitted.
		CompletionService<String> completionService =
				new ExecutorCompletionService<String>(pdbsExecutor);
		for (UpgTarget pdb : pdbTzUpgrades) {
			completionService.submit(pdb);
		}
		//If any of the executions fails, throw the ExecutionException
		ExecutionException pdbException = null;
		try {
			// take() is called exactly once per submitted PDB, so the loop waits for every PDB
			// even after one fails; with no PDBs it does nothing.
			for (int i = 0; i < pdbTzUpgrades.size(); i++) {
				Future<String> tzUpgResult = completionService.take();
				try {
					String targetDone = tzUpgResult.get();
					logger.info(
							AppContext.lang.entxt("TZ_UPG_FINISHED",targetDone)
							,AppContext.lang.txt("TZ_UPG_FINISHED",targetDone));
				} catch (ExecutionException e) {
					// Each failure is logged, but only the most recent one is kept, and it is
					// thrown after all PDBs have finished.
					pdbException = e;
					logger.error("There was an unexpected exception while upgrading the "
							+ "TimeZone version, the rest of the containers might not be affected "
							+ "by this error", e);
				}
			}
		} finally {
			pdbsExecutor.shutdown();
			// The pool is shut down before the recorded failure is thrown, so a failing PDB never
			// skips the cleanup.
			if (pdbException != null) {
				throw pdbException;
			}
		}
		logger.info(AppContext.lang.entxt("STOP"));
	}

	/**
	 * The same single-task flow as the root step, with the database name as the target; a failure
	 * is logged and rethrown.
	 */
	private void NonCDBTimeZoneUpg(List<String> sqlFiles) throws Exception {
		logger.info(AppContext.lang.entxt("START"));
		UpgTarget nonCDBTZUpg = new UpgTarget(uc.getDbName(), sqlFiles);
		ExecutorService singleThreadExecutor = Executors
				.newSingleThreadExecutor(
						Utilities.threadPoolFactory(uc.getDbName() + "-tz"));
		Future<String> result = singleThreadExecutor.submit(nonCDBTZUpg);
		try {
			String targetDone = result.get();
			logger.info(AppContext.lang.entxt("TZ_FINISHED_FOR",targetDone)
					,AppContext.lang.txt("TZ_FINISHED_FOR",targetDone));
		} catch (ExecutionException e) {
			logger.error(AppContext.lang.entxt("TZ_EXC_DURING_UPG", uc.getDbName())
					, e,AppContext.lang.txt("TZ_EXC_DURING_UPG", uc.getDbName()));
			throw e;
		} finally {
			singleThreadExecutor.shutdown();
		}
		logger.info(AppContext.lang.entxt("STOP"));
	}

	/**
	 * Callable that runs every script against one container in one sqlplus process and returns the
	 * container name, which the callers log.
	 */
	private class UpgTarget implements Callable<String> {

		/**
		 * Any output line starting with PLS-, ORA-, SP2-, LRM- or "Warning:" counts as a failure
		 * of the time zone upgrade.
		 */
		private final Pattern SQL_ERRORS = Pattern.compile("^(PLS-|ORA-|SP2-|LRM-|Warning:).*$");
		private final String target;
		private final String targetFile;
		private final String threadName;
		private final String logName;
		private final List<String> sqlplusCmd = Arrays.asList(uc.getTargetHome()
				+ File.separator + "bin" + File.separator + "sqlplus", "/", "as", "sysdba");
		private final List<String> sqlFiles;

		UpgTarget(String target, List<String> sqlFiles) {
			this.target = target;
			// '$' is replaced so the container name works as a file name, e.g. CDB$ROOT logs to
			// CDB_ROOT.log.
			this.targetFile = target.replace("$", "_");
			this.sqlFiles = sqlFiles;
			this.logName = timeZoneLogsBase + File.separator + targetFile + ".log";
			// CDB thread names include the container so that parallel PDB readers can be told
			// apart.
			if (uc.isCdb()) {
				this.threadName = "async_tz_upg_" + target + "_" + uc.getDbName();
			} else {
				this.threadName = "async_tz_upg_" + uc.getDbName();
			}
		}

		@Override
		public String call() throws Exception {
			logger.info(AppContext.lang.entxt("TZ_PROCESSING", target));
			Process process = null;
			ReadInputStream tzRepStdOut = null;

			try {
				ExecuteSql execSql = ExecuteSql.execFromTarget(logger, uc);
				ExecuteProcess sql = new ExecuteProcess(execSql.getEnv(), logger);
				// sqlplus is started from the target home with "/ as sysdba", and stdout is read
				// through the thread started below.
				process = sql.startSqlPlusProcess(uc, target, sqlplusCmd);
				InputStream stdout = process.getInputStream();
				OutputStream stdin = process.getOutputStream();
				if (!new File(logName).createNewFile()) {
					logger.warn("Cannot create log file " + logName);
				}
				// The reader thread copies the process output into logName, which the error scan
				// below reads back.
				tzRepStdOut = new ReadInputStream(stdout, logName,
						threadName, logger);
				tzRepStdOut.start();
				int i = 0;
				for (String file : sqlFiles) {
					// The process stays open for every script but the last; with four scripts, i =
					// 0, 1 and 2 keep it open and i = 3 closes it.
					boolean keepProcessOpen = i++ != sqlFiles.size() - 1;
					logger.debug(AppContext.lang.entxt("TZ_EXEC", file, target));
					logger.info(
							AppContext.lang.entxt("EXECUTING_SCRIPT", file, target)
							,AppContext.lang.txt("EXECUTING_SCRIPT", file, target));
					execSql.executeSqlScript(process, target, file, uc, true,
							keepProcessOpen);
					logger.debug(AppContext.lang.entxt("TZ_COMPLETE", file, target));
					logger.info(
							AppContext.lang.entxt("COMPLETE_SCRIPT", file, target)
							,AppContext.lang.txt("COMPLETE_SCRIPT", file, target));
					if (keepProcessOpen) {
						logger.info(AppContext.lang.entxt("TZ_WAITING", file));
						try {
							// Waiting for the script to end keeps the next script from starting,
							// and the log from being scanned, while output is still arriving; an
							// interrupt is only logged.
							tzRepStdOut.waitForScriptToEnd(stdin, file);
						} catch (InterruptedException e) {
							logger.warn(AppContext.lang.entxt("TZ_WAITING_ERR", file));
						}
					}
					logger.info(AppContext.lang.entxt("TZ_ERR_SEARCH", file, target));
					// The whole log is rescanned after each script, so an error line from an
					// earlier script still stops the run; the first match throws.
					try (BufferedReader br = new BufferedReader(
							new InputStreamReader(
									new FileInputStream(logName)))) {
						String line;
						while ((line = br.readLine()) != null) {
							Matcher matcher = SQL_ERRORS.matcher(line);
							if (matcher.find()) {
								throw new SQLException(AppContext.lang.entxt("TZ_ERR_DURING_TZ_UPGR"));
							}
						}
					}
				}
				// On the normal path, the reader is stopped and joined only after the last script,
				// and then the process is destroyed.
				tzRepStdOut.interrupt();
				tzRepStdOut.join();
				process.destroy();
				logger.info(AppContext.lang.entxt("TZ_EXIT_VAL",
						process.exitValue(), target));

			} catch (Exception e) {
				if (process != null) {
					process.destroy();
				}
				if (tzRepStdOut != null) {
					tzRepStdOut.interrupt();
				}
				logger.error(AppContext.lang.entxt("TZ_UPG_EXEC_FAIL", target), e,
						AppContext.lang.txt("TZ_UPG_EXEC_FAIL", target));
				// Every failure, including the error-line SQLException, is logged and rethrown
				// with the target name and formatted trace, which reaches the caller as an
				// ExecutionException.
				throw new Exception(target + " " + Utilities.formatTrace(e));
			}
			return target;
		}
	}
}
