/*
 * Wraps the commons file and environment helpers with start/stop logging and localized error
 * messages. It also adds static helpers for recursive deletion, per-job logger creation and
 * build-info logging. The instance methods log through the constructor's logger and share one
 * pattern: log START and a begin message, delegate, and on UpgException log an English and a
 * localized message, then throw a new UpgException carrying only the English text. On failure
 * their closing log lines are skipped, except in autoGetOracleBase, whose finally block logs the
 * value and STOP either way.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Implements public utility functions that can be used accross the application.
 * 
 * 
 */
public class Utilities {

	private UpgLogger logger = null;

	public Utilities(UpgLogger logger) {
		this.logger = logger;
	}

	/**
	 * Deletes a file, or a directory together with all of its contents.
	 * this function uses recursion to traverse the tree.
	 * 
	 * @param p_dir
	 *            an object File that contains the directory
	 * @return a boolean that indicates if the contents were deleted
	 * @see File#isFile
	 * @see File#isDirectory
	 * @see File#delete
	 */
	public static boolean deleteDirContent(File p_dir) {
		File[] listFiles = null; // al the files inside current directory.
		boolean reDeleteWithFile = false;
		// Null, or a path that is neither a regular file nor a directory (such as one that does
		// not exist), returns false.
		if (p_dir == null) {
			return false;
		} else if (p_dir.isFile()) {
			return p_dir.delete();
		} else if (!p_dir.isDirectory()) {
			return false; // Error, neither Directory nor Regular File
		}
		// listFiles returns null when the directory cannot be read. That case is treated as empty,
		// and the final delete decides the result.
		listFiles = p_dir.listFiles();
		if (listFiles != null && listFiles.length > 0) {
			for (File f : listFiles) {
				reDeleteWithFile = deleteDirContent(f);
				// Stops at the first child that cannot be deleted, leaving earlier children
				// already removed and the rest in place. Children are handled in listFiles order,
				// each directory after its own contents, so for a holding c/d.txt the order is
				// d.txt, c, then a.
				if (!reDeleteWithFile) {
					return false;
				}
			}
		}
		// Deleting the directory itself only succeeds once it is empty, which is why its children
		// are removed first.
		return p_dir.delete();
	}

	/**
	 * Writes an Array of String to a file.
	 * 
	 * @param aryList
	 *            an Array of String to be written
	 * @param logFullFile
	 *            the string that has the file path are name
	 * @throws UpgException
	 * @see oracle.upgrade.commons.helpers.Utilities#writeAryToFile
	 */
	public void autoWriteAryToFile(List<String> aryList, String logFullFile)
			throws UpgException {
		String msgeng;
		String msgloc;
		logger.info(AppContext.lang.entxt("START"));
		logger.info(AppContext.lang.entxt("BEGIN")
				+ AppContext.lang.entxt("WRITING_FILE", logFullFile));

		try {
			oracle.upgrade.commons.helpers.Utilities.writeAryToFile(aryList,
					logFullFile);
		} catch (UpgException e) {
			msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE",
					logFullFile, e.getMessage());
			// The localized message puts a blank where the English one carries the cause text.
			msgloc = AppContext.lang.txt("ERROR_WRITING_FILE",
					logFullFile, " ");
			logger.error(msgeng, msgloc);
			throw new UpgException(msgeng);
		}
		logger.info(AppContext.lang.entxt("END")
				+ AppContext.lang.entxt("WRITING_FILE", logFullFile));
		logger.info(AppContext.lang.entxt("STOP"));

	}

	/**
	 * Reads the content of a file on a path into a list of string fields.
	 * 
	 * @param fileName
	 *            a string with the file name and path
	 * @return a string list with the content of the file
	 * @throws UpgException
	 * @see oracle.upgrade.commons.helpers.Utilities#readFileToAry
	 */
	public List<String> autoReadFileToAry(String fileName) throws UpgException {
		String msgeng;
		String msgloc;
		// This empty list is only a default that the helper's result replaces. On failure the
		// method throws instead of returning it.
		List<String> retFileAry = new ArrayList<String>();

		logger.info(AppContext.lang.entxt("START"));
		logger.info(AppContext.lang.entxt("BEGIN")
				+ AppContext.lang.entxt("READING_FILE", fileName));
		try {
			retFileAry = oracle.upgrade.commons.helpers.Utilities
					.readFileToAry(fileName);
		} catch (UpgException e) {
			msgeng = AppContext.lang.entxt("ERROR_READING_FILE", fileName,
					e.getMessage());
			msgloc = AppContext.lang.txt("ERROR_READING_FILE", fileName,
					" ");
			logger.error(msgeng, msgloc);
			throw new UpgException(msgeng);

		}
		logger.info(AppContext.lang.entxt("END")
				+ AppContext.lang.entxt("READING_FILE", fileName));
		logger.info(AppContext.lang.entxt("STOP"));
		return retFileAry;

	}

	/**
	 * Copies one file to another.
	 * 
	 * @param source
	 *            the path wher the source file is located including it name
	 * @param target
	 *            the name of the file we want to copy including its name
	 * @throws UpgException
	 * @see oracle.upgrade.commons.helpers.Utilities#copyFile
	 */
	public void autoCopyFile(String source, String target)
			throws UpgException {
		String msgeng = null;
		String msgloc = null;

		logger.info(AppContext.lang.entxt("START"));
		logger.info(AppContext.lang.entxt("COPY_FILE", source, target));

		try {
			oracle.upgrade.commons.helpers.Utilities.copyFile(source,
					target);
		} catch (UpgException e) {
			// Here the cause text is appended after the formatted message, and the caught
			// exception is also passed to the logger.
			msgeng = AppContext.lang.entxt("COPY_FILE_FAILED", source,
					target) + e.getMessage();
			msgloc = AppContext.lang.txt("COPY_FILE_FAILED", source,
					target);
			logger.error(msgeng, e, msgloc);
			throw new UpgException(msgeng);
		}
		logger.info(AppContext.lang.entxt("STOP"));

	}

	/**
	 * Calls the function to get the ORACLE_BASE.
	 * 
	 * @param env
	 * @return the Oracle base based on the oracle home
	 * @throws UpgException
	 * @see oracle.upgrade.commons.helpers.Utilities#getOracleBase
	 */
	public String autoGetOracleBase(ExecutionEnv env) throws UpgException {
		String retOracleBase = "";
		String msgeng = null;
		String msgloc = null;
		logger.info(AppContext.lang.entxt("START"));
		try {
			// The helper looks up the base through this process runner, built from the same
			// environment and logger.
			final ExecuteProcess executeProcess = new ExecuteProcess(env,
					this.logger);
			retOracleBase = oracle.upgrade.commons.helpers.Utilities
					.getOracleBase(env, executeProcess);
		} catch (UpgException e) {
			// Set so the finally block logs ? as the base when the lookup fails, before the new
			// exception propagates.
			retOracleBase = "?";
			msgeng = AppContext.lang.entxt("ORABASE_UNKNOWN");
			msgloc = AppContext.lang.txt("ORABASE_UNKNOWN");
			logger.error(msgeng, msgloc);
			throw new UpgException(msgeng);
		} finally {
			logger.info(AppContext.lang.entxt("ORABASE_VALUE",
					env.getOracleHome(), retOracleBase));
			logger.info(AppContext.lang.entxt("STOP"));
		}
		// Reached only on success, returning the helper's value.
		return retOracleBase;
	}

	/**
	 * Creates a new Logger object to be use by the upgrade process.
	 * 
	 * @param job
	 *            the job whose log extension names the log files.
	 * @param uc
	 *            the upgrade configuration that gives the job directory.
	 * @return a new logger
	 */
	public static UpgLogger createLogger(Job job, UpgradeConfig uc) {
		// With log extension X the files are autoupgrade_X.log and autoupgrade_X_user.log, while
		// the incident file name has no extension part.
		String logName = "autoupgrade_" + job.getLogExtension() + ".log";
		String logNameUsr = "autoupgrade_" + job.getLogExtension()
				+ "_user.log";
		String incidentLog = "autoupgrade_err.log";

		// All three appenders write under the job directory resolved from the configuration. The
		// debug level comes from AutoUpgMain.settings, so those settings must be loaded before
		// this runs.
		UpgLoggerBuilder logBuilder = new UpgLoggerBuilder(uc.path(
				Directories.JOB_DIRECTORY.name()))
						.newAppender(logName)
						.newLocalAppender(logNameUsr)
						.newIncidentsAppender("autoupgrade_err.log")
						.debug(AutoUpgMain.settings.isDebug());

		return logBuilder.create();
	}

	/**
	 * A function that prints into the log the build info.
	 * 
	 * @param logger
	 *            that is the logger to be updated.
	 * @param buildInfo
	 *            a map with all the build info to be printed.
	 */
	public static void printBuildInfo(UpgLogger logger,
			Map<String, String> buildInfo) {
		// Starts with a line break so each key:value pair sits on its own line, and an empty map
		// logs only that break. Pairs follow the map's iteration order, and the same text goes to
		// both logger arguments.
		StringBuilder sb = new StringBuilder(
				oracle.upgrade.commons.context.Constants.NEW_LINE);
		for (final Map.Entry<String, String> entry : buildInfo
				.entrySet()) {
			sb.append(entry.getKey()).append(":").append(entry.getValue())
					.append(oracle.upgrade.commons.context.Constants.NEW_LINE);
		}
		logger.info(sb.toString(), sb.toString());

	}

}
