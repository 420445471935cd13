/*
 * Runs SQL*Plus as sysdba against the Oracle home and SID of an ExecutionEnv, writing SQL to the
 * child process's standard input and collecting its standard output. Instances come only from the
 * static factories, and each factory picks the source, target, selected or bare environment. The
 * constructor fixes the connect string once. quickSQL and the simpleQuery wrappers run one query
 * on a worker SQLClient thread; they return trimmed non-blank output lines and throw SQLException
 * when a line starts with a known error prefix. doSqlCmds starts its own sqlplus and gathers
 * output through executeSql, while executeSqlScript writes an @script into a process the caller
 * already holds.
 */
package oracle.upgrade.commons.sql;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.processes.ReadInputStream;

public class ExecuteSql {

	private final UpgLogger logger;
	private final UpgradeConfig upgCfg;
	private final ExecutionEnv env;
	/**
	 * Connect string placed before "as sysdba" on every sqlplus command line; it is either the
	 * last line of the test file or "/", which makes sqlplus use operating-system authentication.
	 */
	private final String userNamePwd;
	/**
	 * Relative path, so it is looked up in the current working directory; readFileToAry receives
	 * getName(), which here equals the path given.
	 */
	private static final File AUTOUPGRADE_TEST_FILE = new File(
			"autoupgrade_test.dat");
	private static final String SQL_SET_CONTAINER = "alter session set container=";
	private static final String NEW_LINE = Constants.NEW_LINE;
	private static final String SQL_SETTINGS_ECHO_ON = "set echo on time on timing on";
	/**
	 * The base for the executeSql session settings; one of the two feedback suffixes below is
	 * always appended before the terminating ";".
	 */
	private static final String SQL_SETTINGS_ECHO_OFF = "set echo off heading off pagesize 0 linesize 5000";
	private static final String SQL_SETTINGS_FEEDBACK_OFF = " feedback off";
	private static final String SQL_SETTINGS_FEEDBACK_ON = " feedback on";
	private static final String SERVEROUTPUT_ON = " serveroutput on";
	/**
	 * SQLClient.run builds this same text inline, so editing this constant does not change what
	 * quickSQL sends.
	 */
	private static final String DEFAULT_STYLE = "set echo off heading off pagesize 0 linesize 5000 feedback off verify off long 5000";
	private static final String SPACE = " ";
	private static final String EQUAL_MSG = "=";
	private static final String EXIT_SQLPLUS = "exit\n";
	/**
	 * Any non-positive timeout makes quickSQL wait on its worker thread with no limit.
	 */
	private static final long DEFAULT_TIMEOUT = -1;
	/**
	 * Anchored at the start of a line; SQLClient trims lines before matching, so indented error
	 * lines are still caught. sanitizeError appends to this pattern's text, so its groups shift if
	 * groups are added here.
	 */
	private static final Pattern COMMON_ERRORS = Pattern
			.compile("^(ORA-|PLS-|Warning|SP2-)");

	/**
	 * These message strings are assembled once, during class initialisation, from whatever
	 * AppContext.lang holds at that moment.
	 */
	private static final String SQL_COMMAND_MSG = AppContext.lang
			.entxt("SQL_COMMAND")
			+ SPACE
			+ AppContext.lang.entxt("COMMAND");
	private static final String SQL_COMMANDS_MSG = AppContext.lang
			.entxt("SQL_COMMAND")
			+ SPACE
			+ AppContext.lang.entxt("COMMANDS");
	private static final String SQL_SENDING_CMDS_MSG = AppContext.lang
			.entxt("SENDING")
			+ SPACE
			+ AppContext.lang.entxt("COMMANDS");
	private static final String SQL_SENDING_CMD_MSG = AppContext.lang
			.entxt("SENDING")
			+ SPACE
			+ AppContext.lang.entxt("COMMAND")
			+ ": ";
	private static final String SQL_START_SQLPLUS_MSG = AppContext.lang
			.entxt("START")
			+ SPACE
			+ AppContext.lang.entxt("SQL_COMMAND");
	/**
	 * Passed to logger.error together with SQL_PROCESS_FAILEDLOC, which builds the same message
	 * with txt instead of entxt, when sqlplus cannot be started.
	 */
	private static final String SQL_PROCESS_FAILEDEN = AppContext.lang
			.entxt("CREATE_PROCESS")
			+ SPACE
			+ AppContext.lang.entxt("SQL_COMMAND")
			+ SPACE
			+ AppContext.lang.entxt("FAILED");
	private static final String SQL_PROCESS_FAILEDLOC = AppContext.lang
			.txt("CREATE_PROCESS")
			+ SPACE
			+ AppContext.lang.txt("SQL_COMMAND")
			+ SPACE
			+ AppContext.lang.txt("FAILED");
	private static final String SQL_EXECUTE_MSG = AppContext.lang
			.entxt("EXECUTING_CMDS")
			+ SPACE + SQL_COMMANDS_MSG;
	private static final String CONTAINER_MSG = AppContext.lang
			.entxt("CONTAINER_NAME")
			+ SPACE
			+ EQUAL_MSG
			+ SPACE;
	private static final String PROCESS_MSG = AppContext.lang.entxt("PROCESS")
			+ SPACE + EQUAL_MSG + SPACE;

	private ExecuteSql(ExecutionEnv env, UpgLogger logger, UpgradeConfig upgCfg) {
		this.logger = logger;
		this.upgCfg = upgCfg;
		this.env = env;
		// Credentials are taken from the last line of the test file, if present
		List<String> testAry = null;
		// A missing file and an unreadable file end the same way: testAry stays null.
		if (AUTOUPGRADE_TEST_FILE.exists()) {
			try {
				testAry = Utilities.readFileToAry(AUTOUPGRADE_TEST_FILE
						.getName());
			} catch (UpgException e) {
				//NOP, equals to null
			}
		}

		// An empty file also falls back to "/", so userNamePwd is never null.
		if (testAry != null && testAry.size() > 0)
			userNamePwd = testAry.get(testAry.size() - 1);
		else
			userNamePwd = "/";
	}

	public static ExecuteSql execFromSource(UpgLogger logger,
			UpgradeConfig upgCfg) {
		return new ExecuteSql(ExecutionEnv.getSourceEnv(upgCfg), logger, upgCfg);
	}

	public static ExecuteSql execFromTarget(UpgLogger logger,
			UpgradeConfig upgCfg) {
		return new ExecuteSql(ExecutionEnv.getTargetEnv(upgCfg), logger, upgCfg);
	}

	public static ExecuteSql execFromWhich(UpgLogger logger,
			UpgradeConfig upgCfg, ExecutionEnv.SelectDB selectDB) {
		return new ExecuteSql(ExecutionEnv.getEnv(upgCfg, selectDB), logger,
				upgCfg);
	}

	public static ExecuteSql execNoConfig(String oracleHome,
			String oracleSid, UpgLogger logger) {
		
		// Builds a config from the SID alone: it passes the SID as both of the first two builder
		// arguments and "UNKNOWN" as the next two, in ANALYZE mode.
		final UpgradeConfig defaultCfg = 
				new UpgradeConfigBuilder(oracleSid,oracleSid,"UNKNOWN","UNKNOWN", DeployMode.ANALYZE)
				.build();
		return new ExecuteSql(ExecutionEnv.getBasicEnv(oracleHome,oracleSid), logger, defaultCfg);
	}

	/**
	 * Writes every command to the process's stdin and closes it, then reads stdout through
	 * ReadInputStream into a buffer, and also into fileName when given. It returns that text, the
	 * empty string if interrupted, or fileName unchanged when process is null.
	 */
	private String executeSql(String conName, Process process, List<String> sqlCommands, String fileName,
			Boolean isEchoOff, Boolean isFeedbackOff) {
		StringBuffer retResult = new StringBuffer();
		String containerName = conName != null ? conName : AppContext.lang
				.entxt("NONE");
		String processMsg = process != null ? process.toString() : "0";
		String startMsg = CONTAINER_MSG + containerName + SPACE + PROCESS_MSG
				+ processMsg;
		String msg = "";
		String msgeng = null;
		String msgloc = null;
		// Example: isEchoOff=true and isFeedbackOff=true give "set echo off heading off pagesize 0
		// linesize 5000 feedback off;" plus a newline.
		String settings = isEchoOff ? SQL_SETTINGS_ECHO_OFF
				: SQL_SETTINGS_ECHO_ON;
		settings += (isFeedbackOff ? SQL_SETTINGS_FEEDBACK_OFF
				: SQL_SETTINGS_FEEDBACK_ON) + ";" + NEW_LINE;
		String sqlStatement = "";
		logger.info(AppContext.lang.entxt("START"));
		logger.info(AppContext.lang.entxt("BEGIN") + startMsg);
		if (process == null) {
			msgeng = AppContext.lang.entxt("INVALID_PROCID");
			msgloc = AppContext.lang.txt("INVALID_PROCID");
			logger.info(msgeng, msgloc);
			logger.info(AppContext.lang.entxt("END") + startMsg);
			logger.info(AppContext.lang.entxt("STOP"));
			return fileName;
		}
		try {
			List<String> additionalSQL = new ArrayList<String>();

			additionalSQL.add(settings);
			// With a container name, the session switches container between two _oracle_script
			// settings, and the settings line is sent again after the switch.
			if (conName != null) {
				additionalSQL.add("alter session set \"_oracle_script\"=true;\n");
				additionalSQL.add("alter session set container=" + conName
						+ ";");
				additionalSQL.add("alter session set \"_oracle_script\"=false;\n");
				additionalSQL.add(settings);
			}
			// Inserts at index 0 of the caller's list, so that list is modified in place; passing
			// the same list again would prepend the settings a second time.
			sqlCommands.addAll(0, additionalSQL);

			logger.info(AppContext.lang.entxt("BEGIN") + SQL_SENDING_CMDS_MSG);
			StringBuffer stdout = new StringBuffer();
			Thread stdoutThread = ReadInputStream.asynchronousRead(
					process.getInputStream(), stdout, fileName, logger);
			OutputStream outputStream = process.getOutputStream();
			PrintWriter sqlplusPrintWriter = new PrintWriter(outputStream);
			for (String sql : sqlCommands) {
				msg = SQL_SENDING_CMD_MSG + sql;
				logger.info(AppContext.lang.entxt("BEGIN") + msg);

				sqlStatement = sql + NEW_LINE;
				// With echo on, each statement is first written as a PROMPT line, so its text
				// appears in the output ahead of its result.
				if (!isEchoOff) {
					sqlplusPrintWriter.println("PROMPT " + sqlStatement);
				}
				sqlplusPrintWriter.println(sqlStatement);
				logger.info(AppContext.lang.entxt("END") + msg);
			}
			// Closing the writer flushes the buffered commands and closes stdin, so sqlplus
			// reaches end of input and can finish.
			sqlplusPrintWriter.close();
			logger.info(AppContext.lang.entxt("END") + SQL_SENDING_CMDS_MSG);
			logger.info(AppContext.lang.entxt("BEGIN")
					+ AppContext.lang.entxt("RETRIEVING_RESULTS"));
			// The reader thread is joined before waitFor, so all stdout is in the buffer once the
			// process has exited.
			stdoutThread.join();
			// Wait for the process to complete
			process.waitFor();
			logger.info(AppContext.lang.entxt("END")
					+ AppContext.lang.entxt("RETRIEVING_RESULTS"));
			logger.info(AppContext.lang.entxt("END") + startMsg);
			retResult.append(stdout);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			msgeng = AppContext.lang.entxt("INTERRUPTED_ERROR")
					+ e.getMessage();
			msgloc = AppContext.lang.txt("INTERRUPTED_ERROR");
			logger.error(msgeng, e, msgloc);
		}
		logger.info(AppContext.lang.entxt("STOP"));
		return retResult.toString();
	}

	public void executeSqlScript(Process process, String conName,
			String sqlScript,
			UpgradeConfig uc, boolean forceReadWrite, boolean keepProcessOpen) throws IOException, InterruptedException {
		
		// Example: "x.sql" becomes "@x.sql\n". A script that already starts with "@" is sent as
		// is, so the caller must include its trailing newline.
		if (!sqlScript.startsWith("@")) {
			sqlScript = "@" + sqlScript +  "\n";
		}
		OutputStream stdin = process.getOutputStream();
		sendSqlCmdToSqlPlus(stdin, conName, sqlScript, uc, forceReadWrite);
		// With keepProcessOpen false, "exit" is sent and this call blocks until sqlplus ends;
		// otherwise the caller still owns the open process.
		if (!keepProcessOpen) {//Close process
			stdin.write((EXIT_SQLPLUS).getBytes());
			stdin.flush();
			process.waitFor();//wait
		}
	}
	
	/**
	 * Runs the query with serveroutput off and returns only the first non-blank output line, or
	 * null when the query produced no lines.
	 */
	public String simpleQuery(String conName, String query, boolean logError) throws SQLException {
		List <String>queryList = quickSQL(conName, query, DEFAULT_TIMEOUT, false, logError);
		return queryList != null && queryList.size() > 0 ? queryList.get(0) : null;
	}

	public String simpleQuery(String conName, String query) throws SQLException {
		return simpleQuery(conName, query, true);
	}


	public String simpleQuery(String query) throws SQLException {
		return simpleQuery(null, query);
	}

	/**
	 * Swallows SQLException and returns null, so a failed query and an empty result look the same
	 * to the caller.
	 */
	public String simpleQueryNoError(String conName, String query) {
		try {
			return simpleQuery(conName, query);
		} catch (SQLException e) {
			//NOP
		}
		return null;
	}

	public String simpleQueryNoError(String conName, String query, boolean logError) {
		try {
			return simpleQuery(conName, query, logError);
		} catch (SQLException e) {
			//NOP
		}
		return null;
	}

	public String simpleQueryNoError(String query) {
		return simpleQueryNoError(null, query);
	}

	public List <String> quickSQL(String conName, String query) throws SQLException{
		return quickSQL(conName, query, DEFAULT_TIMEOUT, true, true);
	}

	public List <String> quickSQL(String conName, String query, boolean serveroutput) throws SQLException{
		return quickSQL(conName, query, DEFAULT_TIMEOUT, serveroutput, true);
	}

	public List <String> quickSQL(String conName, String query, long TIMEOUT) throws SQLException{
		return quickSQL(conName, query, TIMEOUT, true, true);
	}

	/**
	 * A null query returns an empty list without starting sqlplus. The worker thread runs
	 * SQLClient. Example: with TIMEOUT 5000 the caller waits at most 5 seconds; with -1 it waits
	 * until the worker ends.
	 */
	public List <String> quickSQL(String conName, String query, long TIMEOUT, boolean serveroutput, boolean logError) throws SQLException{
		if (query == null) {
			return new ArrayList<String>();
		}

		SQLClient sqlClient = new SQLClient(env, conName, upgCfg, query, serveroutput, logError);
		final Thread qSQL = new Thread(sqlClient, "quickSQL");
		boolean finished = false;

		try {
			qSQL.start();

			if (TIMEOUT > 0) {
				qSQL.join(TIMEOUT);
			} else {
				qSQL.join();
			}
			finished = !qSQL.isAlive();
		} catch (InterruptedException e) {
			// The sqlplus process is destroyed before the interrupt flag is restored, so no child
			// is left running after an interrupted wait.
			sqlClient.stopProcess();
			if (logError) {
				logger.warn(AppContext.lang.entxt("SQLCLIENT.QUICKSQL.INTERRUPTED", TIMEOUT, query, conName));
			} else {
				logger.info(AppContext.lang.entxt("SQLCLIENT.QUICKSQL.INTERRUPTED_INFO", TIMEOUT, query, conName));
			}
			//Reset interrupt
			Thread.currentThread().interrupt();
		} finally {
			// Runs even after a normal join. After a timed-out join it kills sqlplus, which ends
			// the worker's blocking read, and the thread is interrupted if it is still alive.
			sqlClient.stopProcess();
			
			// If for some reason could not be interrupted.
			if (qSQL.isAlive()) {
				qSQL.interrupt();
			}
		}

		if (!finished) {
			throw new SQLException(AppContext.lang.entxt("SQLCLIENT.QUICKSQL.INTERRUPTED", TIMEOUT, query, conName));
		}

		// Only a line matching COMMON_ERRORS clears the success flag. An I/O failure or an
		// interrupt inside the worker is only logged, and the lines collected so far are returned.
		if (!sqlClient.wasExecutionFine()) {
			throw new SQLException(sqlClient.getError());
		}
		return sqlClient.getResult();
	}




	/**
	 * cmd is written raw, with no newline added. conName must be non-null when forceReadWrite is
	 * set on a CDB, because equals is called on it.
	 */
	private void sendSqlCmdToSqlPlus(OutputStream stdin, String conName,
			String cmd,
			UpgradeConfig uc, boolean forceReadWrite) throws IOException {

		if (forceReadWrite) {
			// For PDB$SEED the sequence is: close on all instances, open read write, run cmd,
			// close again, and reopen read only.
			if (uc.isCdb() && conName.equals("PDB$SEED")) {
				logger.info(AppContext.lang.entxt("ES_ORACLE_SCRIPT_ON"));
				stdin.write("alter session set \"_oracle_script\"=true;\n".getBytes());
				stdin.flush();
				
				//Open PDB in RW
				logger.info(AppContext.lang.entxt("ES_CLOSING", uc.getDbName(), conName));
				stdin.write("alter pluggable database close immediate force instances=all;\n".getBytes());
				stdin.flush();
				logger.info(AppContext.lang.entxt("ES_OPENING_RW", uc.getDbName(), conName));
				stdin.write("alter pluggable database open read write;\n".getBytes());
				stdin.flush();
				logger.info(AppContext.lang.entxt("ES_EXECUTING_SQL", cmd, uc.getDbName(), conName));
				stdin.write(cmd.getBytes());
				stdin.flush();
				logger.info(AppContext.lang.entxt("ES_CLOSING", uc.getDbName(), conName));
				stdin.write("alter pluggable database close immediate force instances=all;\n".getBytes());
				stdin.flush();
				logger.info(AppContext.lang.entxt("ES_OPENING_RO", uc.getDbName(), conName));
				stdin.write("alter pluggable database open read only;\n".getBytes());
				stdin.flush();

			} else if (uc.isCdb() && uc.getPdbNamesList().contains(conName)) {
				logger.info(AppContext.lang.entxt("ES_CLOSING", uc.getDbName(), conName));
				stdin.write("alter pluggable database close immediate force instances=all;\n".getBytes());
				stdin.flush();
				logger.info(AppContext.lang.entxt("ES_OPENING_RW", uc.getDbName(), conName));
				stdin.write("alter pluggable database open read write;\n".getBytes());
				stdin.flush();
				logger.info(AppContext.lang.entxt("ES_EXECUTING_SQL", cmd, uc.getDbName(), conName));
				stdin.write(cmd.getBytes());
				stdin.flush();
			} else {
				logger.info(AppContext.lang.entxt("ES_EXECUTING_SQL", cmd, uc.getDbName(), conName));
				stdin.write(cmd.getBytes());
				stdin.flush();
			}
		} else {
			logger.info(AppContext.lang.entxt("ES_EXECUTING_SQL", cmd, uc.getDbName(), conName));
			stdin.write(cmd.getBytes());
			stdin.flush();
		}
	}

	/**
	 * Feedback follows the echo setting: echo off also turns feedback off.
	 */
	public String doSqlCmds(List<String> sqlCommands, String conName, String fileName, Boolean isEchoOff) {
		return doSqlCmds(sqlCommands, conName, fileName, isEchoOff, isEchoOff);
	}
	
	/**
	 * sqlCommands must be non-empty, because its first entry goes into the start message, and
	 * executeSql prepends settings to it in place. Returns the sqlplus output, or null when the
	 * process could not be started.
	 */
	public String doSqlCmds(List<String> sqlCommands, String conName, String fileName, Boolean isEchoOff, Boolean isFeedbackOff) {
		String oracleHome = env.getOracleHome();
		String oracleSid = env.getOracleSid();
		ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
		Process process = null;
		String containerName = conName != null ? conName : AppContext.lang
				.entxt("NONE");
		String fileNam = fileName != null ? fileName : AppContext.lang
				.entxt("NONE");
		String processMsg = "0";
		String startMsg = AppContext.lang.entxt("ORACLE_HOME")
				+ EQUAL_MSG
				+ oracleHome
				+ SPACE
				+ AppContext.lang.entxt("ORACLE_SID")
				+ EQUAL_MSG
				+ oracleSid
				+ SPACE
				+ SQL_COMMAND_MSG
				+ EQUAL_MSG
				+ sqlCommands.get(0)
				+ SPACE
				+ CONTAINER_MSG
				+ containerName
				+ SPACE
				+ AppContext.lang.entxt("FILENAME")
				+ "="
				+ fileNam
				+ SPACE
				+ AppContext.lang.entxt("ECHO")
				+ EQUAL_MSG
				+ isEchoOff.toString();
		String sqlRetBuffer = null;
		List<String> runCommand = new ArrayList<String>();
		String oracleBin = oracleHome + File.separator + "bin";
		String sqlPlus = oracleBin + File.separator + "sqlplus";
		logger.info(AppContext.lang.entxt("START"));
		logger.info(AppContext.lang.entxt("BEGIN") + startMsg);
		// On Windows, sqlplus runs through the command interpreter with /C, so the shell runs it
		// and then ends.
		if (Constants.IS_WINDOWS) {
			// /C, carry out the command and terminate
			runCommand.add(Constants.WINDOWS_CMD_PTH);
			runCommand.add("/C");
		}
		runCommand.add(sqlPlus);
		runCommand.add("-l");
		// With echo off, "-s" is added so sqlplus runs silently.
		if (isEchoOff) {
			runCommand.add("-s");
		}
		// The connect string and " as sysdba" go in as one argument.
		runCommand.add(userNamePwd + " as sysdba");
		logger.info(AppContext.lang.entxt("BEGIN") + SQL_START_SQLPLUS_MSG);
		process = executeProcess.startProcess(runCommand);
		if (process != null) {
			processMsg = process.toString();
			logger.info(AppContext.lang.entxt("END") + SQL_START_SQLPLUS_MSG
					+ SPACE + processMsg);
			logger.info(AppContext.lang.entxt("BEGIN") + SQL_EXECUTE_MSG);
			sqlRetBuffer = executeSql(conName, process, sqlCommands, fileName, isEchoOff, isFeedbackOff);
			logger.info(AppContext.lang.entxt("END") + SQL_EXECUTE_MSG);
			if (process != null) {
				logger.info(AppContext.lang.entxt("BEGIN")
						+ AppContext.lang.entxt("EXIT_SQLPROC"));
				// By this point executeSql has closed stdin and waited for exit, so destroy only
				// makes sure the process is gone.
				process.destroy();
				logger.info(AppContext.lang.entxt("END")
						+ AppContext.lang.entxt("EXIT_SQLPROC"));
			}
			logger.info(AppContext.lang.entxt("END") + startMsg);
			logger.info(AppContext.lang.entxt("STOP"));
			return sqlRetBuffer;
		} else {
			logger.error(SQL_PROCESS_FAILEDEN, SQL_PROCESS_FAILEDLOC);
			return null;
		}

	}

	/**
	 * Runs on the quickSQL thread. process and stdoutThread are set here and read by stopProcess
	 * from the caller's thread, and result, error and cleanExecution are read by quickSQL after
	 * the join.
	 */
	private class SQLClient implements Runnable {
		private final String conName;
		private final UpgradeConfig uc;
		private final ExecutionEnv env;
		private final String query;
		private Process process = null;
		private Thread stdoutThread = null; 
		private boolean cleanExecution = true;
		private final List<String> result = new ArrayList<String>();
		private String error = null;
		private final String conNameLog;
		private final boolean serveroutput;
		private final boolean logError;
		
		SQLClient(ExecutionEnv env, String conName, UpgradeConfig uc, String query, boolean serveroutput, boolean logError) {
			this.env = env;
			this.uc = uc;
			this.query = query;
			this.conName = conName;
			this.serveroutput = serveroutput;
			this.logError = logError;
			// For a non-CDB root container, log messages show the database name instead of the
			// container name.
			if (!uc.isCdb() && uc.isContainerRoot(conName)) {
				conNameLog = uc.getDbName();
			} else {
				conNameLog = conName;
			} 
		}

		@Override
		public void run() {
			final ExecuteProcess sql = new ExecuteProcess(env, logger);
			final String oracleBin = env.getOracleHome() + File.separator + "bin";
			final String sqlPlus = oracleBin + File.separator + "sqlplus";
			// Each token is a separate argument, so userNamePwd reaches sqlplus as one argument.
			final List<String> sqlplusCmd = Arrays.asList(
					sqlPlus, 
					"-silent", 
					userNamePwd, 
					"as",
					"sysdba");
		
			// serveroutput adds " serveroutput on" before the ";", so DBMS_OUTPUT text from the
			// query appears in the result lines.
			final String style = "set echo off heading off pagesize 0 linesize 5000 feedback off verify off long 5000" 
					+ (serveroutput ? " serveroutput on" : "")+ ";";

			BufferedReader br = null;
			try {
				this.process = sql.startSqlPlusProcess(uc, conName, sqlplusCmd);
				PrintWriter pwStdin = new PrintWriter(process.getOutputStream());
				
				final InputStream stdout = process.getInputStream();
				pwStdin.println(style);
				final String msgSend = AppContext.lang.entxt("ES_EXECUTING_SQL", query, uc.getDbName(), conName); 
				logger.debug(msgSend);
				logger.info(msgSend);
				pwStdin.println(query);
				// Closing stdin after the style line and the query lets sqlplus run both and then
				// reach end of input.
				pwStdin.close();
				
				

				// On Windows, all stdout is first drained into a buffer by a ReadInputStream
				// thread and then parsed; elsewhere the stream is read line by line directly.
				if (Constants.IS_WINDOWS) {
					StringBuffer stdoutBuffer = new StringBuffer();
					this.stdoutThread =
					ReadInputStream.asynchronousRead(
							process.getInputStream(), stdoutBuffer, null,
							logger);
					stdoutThread.join();
					br = new BufferedReader(new StringReader(stdoutBuffer
							.toString()));
					
				} else {
					
					br = new BufferedReader(
							new InputStreamReader(stdout));
				}
				String line;
				logger.debug("ES_READING_STDOUT");
				// Lines are trimmed and blank ones dropped. Example: "  ORA-00001: x  " is stored
				// as "ORA-00001: x".
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (!line.equals("")) {
						result.add(line);
					}
				}
				logger.debug("ES_WAITING");

				
				process.waitFor(); // Wait for process to terminate
				
				br.close();
			} catch (final IOException e) {
				String msgeng;
				String msgloc;
				if (logError) {
					msgeng = AppContext.lang.entxt("SQLCLIENT.IOEXCEPTION", conNameLog, query);
					msgloc = AppContext.lang.txt("SQLCLIENT.IOEXCEPTION", conNameLog, query);
					logger.error(msgeng, e, msgloc);
				} else {
					logger.info(AppContext.lang.entxt("SQLCLIENT.IOEXCEPTION_INFO", conNameLog, query));
				}

			} catch (final InterruptedException e) {
				String msgeng;
				String msgloc;
				if (logError) {
					msgeng = AppContext.lang.entxt("SQLCLIENT.INTERRUPTEDEXCEPTION", conNameLog, query);
					msgloc = AppContext.lang.txt("SQLCLIENT.INTERRUPTEDEXCEPTION", conNameLog, query);
					logger.warn(msgeng, e, msgloc);
				} else { 
					logger.info(AppContext.lang.entxt("SQLCLIENT.INTERRUPTEDEXCEPTION_INFO", conNameLog, query));
				}

				//Reset interrupt
				Thread.currentThread().interrupt();
			} finally {
				// Always runs, so sqlplus and the reader thread are stopped even after an
				// exception.
				stopProcess();
			}
			
			// Every line is checked, and each match overwrites error, so without logError the
			// message reflects the last error line; with logError it embeds the whole output.
			for (final String l : result) {
				final Matcher matcher = COMMON_ERRORS.matcher(l);
				if (matcher.find()) {
					if (logError) {
						this.error = AppContext.lang.entxt("SQLCLIENT.SQLEXCEPTION", query, Utilities.list2text(result), conNameLog);
					} else {
						this.error = AppContext.lang.entxt("SQLCLIENT.SQLEXCEPTION_NO_ORA", query, conNameLog, sanitizeError(l));
					}
					
					logger.info(this.error);
					this.cleanExecution = false;
				}
			}
		}
		
		/**
		 * May be called from both threads; destroy ends sqlplus, and the interrupt stops a reader
		 * thread still waiting for output.
		 */
		void stopProcess() {
			if (process != null) {
				process.destroy();
			}
			if (stdoutThread != null && stdoutThread.isAlive()) {
				stdoutThread.interrupt();
			}
		}

		List<String> getResult() {
			return result;
		}

		boolean wasExecutionFine() {
			return cleanExecution;
		}
		
		public String getError() {
			return error;
		}
		
		/**
		 * The pattern requires an error prefix, an optional five-digit code and a colon. Example:
		 * "ORA-00942: no table" gives "[00942] no table". "SP2-0310: x" has a four-digit code, so
		 * it does not match and is returned unchanged.
		 */
		private String sanitizeError(String lineWithError) {
			final Pattern sanitizePattern = Pattern.compile(COMMON_ERRORS.toString() + "(\\d{5})?:(.*)$");
			Matcher m = sanitizePattern.matcher(lineWithError);
			
			if (m.matches()) {
				return (m.group(2) != null ? "[" + m.group(2) + "]" : "") + m.group(3);
			} else {
				return lineWithError;
			}
		}
		
	}
	
	public ExecutionEnv getEnv() {
		return env;
	}
}
