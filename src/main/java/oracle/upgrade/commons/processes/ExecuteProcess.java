/*
 * Runs programs from an Oracle home as child processes and collects what they print. doCmds is the
 * main path: it wraps the command for the Windows interpreter if needed, starts it through
 * startProcess, pipes the given lines to its standard input in executeCmds, waits for the merged
 * output and exit code, and returns both as a ProcessResult. Both start methods apply the
 * ExecutionEnv variables, prepend the home's bin directory to PATH and set the library path
 * through setLibsForSqlplus. The running child is held in doCmdsprocess so that
 * destroyDoCmdsProcess can end it.
 */
package oracle.upgrade.commons.processes;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Execute Processes by taking list of command from user till called process is
 * stopped.
 */
public class ExecuteProcess
{
    /**
     * Output and exit code of one doCmds run, created only by an ExecuteProcess because the
     * constructor is package-private; a run whose process never started holds outputStr null and
     * errorCode -1.
     */
    public class ProcessResult
    {
        public String outputStr;
        public int errorCode;

        ProcessResult(String outputStr, int errorCode)
        {
            this.outputStr = outputStr;
            this.errorCode = errorCode;
        }
    }

    /**
     * Lower-cased so that setLibsForSqlplus can match by substring, e.g. "SunOS" becomes "sunos".
     */
    private final String OS_NAME = System.getProperty("os.name").toLowerCase();

    private final String NEW_LINE = System.getProperty("line.separator");

    private final ExecutionEnv env;
    private final UpgLogger logger;

    /**
     * Set by doCmds before commands are sent and reset to null by destroyDoCmdsProcess, which lets
     * a call from another thread find the running child.
     */
    private Process doCmdsprocess = null;

    /**
     * These texts are built when the class loads, so AppContext.lang must already be set by then
     * or class initialization fails.
     */
    private static final String EXECUTING_CMDS_MSG = AppContext.lang.entxt("EXECUTING_CMDS") + " " + AppContext.lang.entxt("COMMANDS");
    private static final String SQL_COMMAND_MSG = AppContext.lang.entxt("SQL_COMMAND") + " " + AppContext.lang.entxt("COMMAND");
    private static final String VALIDATE_CMD_MSG = AppContext.lang.entxt("VALIDATING") + " " + AppContext.lang.entxt("COMMAND");
    private static final String CALLING_REDIRECT_MSG = AppContext.lang.entxt("PROCESSBUILDER") + AppContext.lang.entxt("REDIRECTERRSTREAM");
    private static final String SETTING_ENVIRONMENT_MSG = AppContext.lang.entxt("SETTING") + " " + AppContext.lang.entxt("ORACLE_ENV");
    private static final String SQL_SENDING_MSG = AppContext.lang.entxt("SENDING") + " " + SQL_COMMAND_MSG + ":" + " ";
    private static final String SENDING_COMMAND_MSG = AppContext.lang.entxt("SENDING") + " " + AppContext.lang.entxt("COMMANDS");

    public ExecuteProcess(ExecutionEnv env, UpgLogger logger)
    {
        this.logger = logger;
        this.env = env;
    }

    /**
     * Returns the started child, or null when the first element is not an existing file or the
     * start throws IOException, so callers must check for null.
     */
    public Process startProcess(final List<String> runCommand)
    {
        final String oracleHome = env.getOracleHome();
        final String oracleBin = oracleHome + File.separator + "bin";
        final String currPath = System.getenv("PATH");
        // The bin directory goes first so its programs win over same-named ones on the JVM's PATH,
        // e.g. home /opt/db and PATH /usr/bin give /opt/db/bin:/usr/bin on Unix.
        final String newPath = oracleBin + File.pathSeparator + currPath;
        final String command = runCommand.get(0);

        String msgeng = null;
        String msgloc = null;

        logger.info(AppContext.lang.entxt("START"));

        logger.info(AppContext.lang.entxt("BEGIN") + command);
        logger.info(AppContext.lang.entxt("BEGIN") + VALIDATE_CMD_MSG);

        // Check for the command existence
        File file = new File(command);
        // The path is resolved against the JVM's current directory, not workDir, and PATH is not
        // searched. On Windows the name is retried with .exe, then .cmd, then .bat, but the found
        // name is used only for this check; the command list is started unchanged.
        if (!file.exists() && Constants.IS_WINDOWS) {
            file = new File(command + ".exe");
            if (!file.exists()) {
                file = new File(command + ".cmd");
            }
            if (!file.exists()) {
                file = new File(command + ".bat");
            }
        }
        if (!file.exists()) {
            msgeng = AppContext.lang.entxt("INVALID_COMMAND", command);
            msgloc = AppContext.lang.txt("INVALID_COMMAND", command);
            logger.info(msgeng, msgloc);
            return null; // Process Object is null;
        }
        logger.info(AppContext.lang.entxt("END") + VALIDATE_CMD_MSG);

        final File workDir = new File(env.getWorkDir());

        logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("PROCESSBUILDER"));

        final ProcessBuilder processBuilder = new ProcessBuilder(runCommand).directory(workDir);

        logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("PROCESSBUILDER"));

        logger.info(AppContext.lang.entxt("BEGIN") + CALLING_REDIRECT_MSG);

        // One reader then drains both streams, so the child cannot stall on a full error pipe and
        // its messages stay in order with its output.
        processBuilder.redirectErrorStream(true);

        logger.info(AppContext.lang.entxt("END") + CALLING_REDIRECT_MSG);

        logger.info(AppContext.lang.entxt("BEGIN") + SETTING_ENVIRONMENT_MSG);

        final Map<String, String> processEnv = processBuilder.environment();

        env.addEnvToProcess(processEnv, logger);
        // PATH is put after addEnvToProcess, so it replaces any PATH from the custom environment;
        // setLibsForSqlplus likewise overrides the library variables afterwards.
        processEnv.put("PATH", newPath);

        // Setting LIBRARY and ENVIRONMENT variables
        setLibsForSqlplus(processEnv, oracleHome);

        logger.info(AppContext.lang.entxt("END") + SETTING_ENVIRONMENT_MSG);

        logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("CREATE_PROCESS"));

        Process process;
        try {
            process = processBuilder.start();
        } catch (IOException e) {
            process = null;
            msgeng = AppContext.lang.entxt("IOEXCEPTION_ERROR") + AppContext.lang.entxt("PROCESS_CREATION_FAILED_MSG") + e.getMessage();
            msgloc = AppContext.lang.txt("IOEXCEPTION_ERROR") + AppContext.lang.txt("PROCESS_CREATION_FAILED_MSG");
            logger.error(msgeng, e, msgloc);
        } finally {
            logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("CREATE_PROCESS"));

            logger.info(AppContext.lang.entxt("END") + command);

            logger.info(AppContext.lang.entxt("STOP"));
        }

        return process;
    }

    /**
     * Unlike startProcess, this skips the existence check and lets an IOException reach the caller
     * instead of returning null. For a container database with a non-empty conName it first writes
     * statements that move the session into that container.
     */
    public Process startSqlPlusProcess(final UpgradeConfig uc, final String conName, final List<String> runCommand) throws IOException
    {
        final String oracleBin = env.getOracleHome() + File.separator + "bin";
        final String currPath = System.getenv("PATH");
        final String newPath = oracleBin + File.pathSeparator + currPath;

        logger.info(AppContext.lang.entxt("BEGIN") + runCommand);

        final File workDir = new File(env.getWorkDir());
        final ProcessBuilder processBuilder = new ProcessBuilder(runCommand).directory(workDir);
        processBuilder.redirectErrorStream(true);

        logger.info(AppContext.lang.entxt("BEGIN") + SETTING_ENVIRONMENT_MSG);

        final Map<String, String> processEnv = processBuilder.environment();

        env.addEnvToProcess(processEnv, logger);
        processEnv.put("PATH", newPath);

        logger.debug("PATH=" + newPath);

        // Setting LIBRARY and ENVIRONMENT variables
        setLibsForSqlplus(processEnv, env.getOracleHome());

        logger.info(AppContext.lang.entxt("END") + SETTING_ENVIRONMENT_MSG);

        logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("CREATE_PROCESS"));

        final Process process = processBuilder.start();

        logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("CREATE_PROCESS"));

        if (uc.isCdb() && (conName != null) && !conName.equals("")) {
            final OutputStream stdin = process.getOutputStream();
            String cmd = "set feedback off;\n";
            stdin.write(cmd.getBytes());
            cmd = "alter session set \"_oracle_script\"=true;\n";
            stdin.write(cmd.getBytes());
            cmd = "alter session set container=" + conName + ";\n";
            stdin.write(cmd.getBytes());
            cmd = "alter session set \"_oracle_script\"=false;\n";
            stdin.write(cmd.getBytes());
            cmd = "set feedback on;\n";
            stdin.write(cmd.getBytes());
            // Standard input is flushed but left open, so the caller can keep writing to the same
            // session after the container switch.
            stdin.flush();
        }

        return process;
    }

    /**
     * Prepends the home's lib directory to the host OS's library search variable. Existing values
     * are read from the JVM's environment, not from the map being filled, so a custom value for
     * these variables is replaced. Example on Linux: home /opt/db with LD_LIBRARY_PATH /usr/lib
     * gives /opt/db/lib:/usr/lib; if that variable is unset it gives /opt/db/lib.
     */
    private void setLibsForSqlplus(final Map<String,String> env, final String oracleHome)
    {
        String libpath = "Not Set";

        logger.info(AppContext.lang.entxt("START"));

        if (OS_NAME.contains("linux")) {
            if (System.getenv("LD_LIBRARY_PATH") != null) {
                libpath = oracleHome + File.separator + "lib" + File.pathSeparator + System.getenv("LD_LIBRARY_PATH");
                env.put("LD_LIBRARY_PATH", libpath);
            } else {
                libpath = oracleHome + File.separator + "lib";
                env.put("LD_LIBRARY_PATH", libpath);
            }
        } else if (OS_NAME.contains("sunos")) {
            // Prepend to LD_LIBRARY_PATH_64 only if it is set at OS level
            if (System.getenv("LD_LIBRARY_PATH_64") != null) {
                libpath = oracleHome + File.separator + "lib" + File.pathSeparator + System.getenv("LD_LIBRARY_PATH_64");
                env.put("LD_LIBRARY_PATH_64", libpath);
            }
            // LD_LIBRARY_PATH is set whether or not it existed, and its value is the one later
            // logged.
            if (System.getenv("LD_LIBRARY_PATH") != null) {
                libpath = oracleHome + File.separator + "lib" + File.pathSeparator + System.getenv("LD_LIBRARY_PATH");
                env.put("LD_LIBRARY_PATH", libpath);
            } else {
                libpath = oracleHome + File.separator + "lib";
                env.put("LD_LIBRARY_PATH", libpath);
            }
        } else if (OS_NAME.contains("aix")) {
            if (System.getenv("LIBPATH") != null) {
                libpath = oracleHome + File.separator + "lib" + File.pathSeparator + System.getenv("LIBPATH");
                env.put("LIBPATH", libpath);
            } else {
                libpath = oracleHome + File.separator + "lib";
                env.put("LIBPATH", libpath);
            }
        } else {
            // Every other OS, Windows included, uses lib32 when that directory exists and keeps an
            // existing LD_LIBRARY_PATH after it; otherwise the variable becomes lib alone and any
            // existing value is dropped.
            String libPth32 = oracleHome + File.separator + "lib32";
            final File file = new File(libPth32);
            if (file.exists()) {
                if (System.getenv("LD_LIBRARY_PATH") != null) {
                    libpath = libPth32 + File.pathSeparator + System.getenv("LD_LIBRARY_PATH");
                } else {
                    libpath = libPth32;
                }
                env.put("LD_LIBRARY_PATH", libpath);
            } else {
                libpath = oracleHome + File.separator + "lib";
                env.put("LD_LIBRARY_PATH", libpath);
            }
        }

        // Every branch assigns libpath, so "Not Set" is never logged.
        logger.debug("LIBRARY_PATH=" + libpath);

        logger.info(AppContext.lang.entxt("STOP"));
    }

    /**
     * Returns the child's output text. With a null process it returns fileName unchanged and sends
     * nothing. After an interrupt it returns an empty string, because output is appended only when
     * the waits complete.
     */
    private String executeCmds(final Process process, final List<String> commands, final String fileName)
    {
        final StringBuffer retResult = new StringBuffer();
        // A non-null commands list must hold at least one entry, since its first element is read
        // for the log text.
        String cmd = (commands != null) ? commands.get(0) : "None";

        final String processMsg = (process != null) ? process.toString() : "0";
        final String startMsg = AppContext.lang.entxt("PROCESS_EQ") + processMsg + " " + AppContext.lang.entxt("COMMAND") + " " + cmd;

        String msgeng = null;
        String msgloc = null;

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
            final StringBuffer stdout = new StringBuffer();
            final Thread stdoutThread = ReadInputStream.asynchronousRead(process.getInputStream(), stdout, fileName, logger);

            logger.info(AppContext.lang.entxt("BEGIN") + SENDING_COMMAND_MSG);

            // PrintWriter for send commands
            final OutputStream outputStream = process.getOutputStream();
            final PrintWriter sqlplusPrintWriter = new PrintWriter(outputStream);

            if (commands != null) {
                for (int i = 0; i < commands.size(); i++) {
                    logger.info(AppContext.lang.entxt("BEGIN") + SQL_SENDING_MSG + commands.get(i));
                    cmd = commands.get(i) + NEW_LINE;
                    // cmd already ends with NEW_LINE and println adds another, so each command is
                    // followed by an empty line, e.g. "exit" goes out as "exit\n\n" on Unix.
                    sqlplusPrintWriter.println(cmd);
                    logger.info(AppContext.lang.entxt("END") + SQL_SENDING_MSG + commands.get(i));
                }
            }

            // Close the PrintWriter
            sqlplusPrintWriter.close();

            logger.info(AppContext.lang.entxt("END") + SENDING_COMMAND_MSG);

            // Read Process INPUT Stream for retrieving results.
            logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("RETRIEVING_RESULTS"));

            // The writer was closed first to end the child's input; a program that reads until end
            // of input exits only then, and these waits would otherwise block. The reader thread
            // is joined before waitFor so stdout is complete.
            stdoutThread.join(); // Wait Input Stream object to complete output.
            process.waitFor();

            logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("RETRIEVING_RESULTS"));

            logger.info(AppContext.lang.entxt("END") + startMsg);

            retResult.append(stdout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            msgeng = AppContext.lang.entxt("IOEXCEPTION_ERROR") + e.getMessage();
            msgloc = AppContext.lang.txt("IOEXCEPTION_ERROR");
            logger.error(msgeng, e, msgloc);
        } finally {
            logger.info(AppContext.lang.entxt("STOP"));
        }

        return retResult.toString();
    }

    public ProcessResult doCmds(final List<String> runCommand, final List<String> commands, final String fileName)
    {
        return doCmds(runCommand, commands, fileName, false);
    }

    /**
     * runCommand must be non-empty. Blocks until the child exits, then destroys it and returns its
     * output and exit code; suppressWarningOnError only lowers a non-zero result's log level from
     * warn to info.
     */
    public ProcessResult doCmds(final List<String> runCommand, final List<String> commands, final String fileName, final boolean suppressWarningOnError)
    {
        final String fileNam = (fileName != null) ? fileName : "None";
        final String cmd = (commands != null) ? commands.get(0) : "None";
        final String runCmd = runCommand.toString();
        ProcessResult pResult;
        List<String> runOsCommand = runCommand;

        String retBuffer = null;
        String processMsg = "0";

        String msgeng = null;
        String msgloc = null;

        final String EQUAL_MSG = "=";

        final String startMsg = AppContext.lang.entxt("ORACLE_HOME") + EQUAL_MSG + env.getOracleHome() + " "
                                + AppContext.lang.entxt("ORACLE_SID") + EQUAL_MSG + env.getOracleSid() + " "
                                + AppContext.lang.entxt("RUN_COMMAND") + " " + EQUAL_MSG + runCmd + " "
                                + AppContext.lang.entxt("COMMAND") + EQUAL_MSG + cmd + " "
                                + AppContext.lang.entxt("FILENAME") + EQUAL_MSG + fileNam;

        logger.info(AppContext.lang.entxt("START"));
        logger.info(AppContext.lang.entxt("BEGIN") + startMsg);

        // On Windows run the command through the command interpreter
        if (Constants.IS_WINDOWS) {
            // [sqlplus, /nolog] becomes [WINDOWS_CMD_PTH, /C, sqlplus, /nolog], so the existence
            // check in startProcess then tests the interpreter, not the program.
            runOsCommand = new ArrayList<>();
            runOsCommand.add(Constants.WINDOWS_CMD_PTH);
            runOsCommand.add("/C");
            for (final String temp : runCommand) {
                runOsCommand.add(temp);
            }
        }

        // Step-1: Start Process
        logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("START_PROCESS"));

        final Process process = startProcess(runOsCommand);
        doCmdsprocess = process;
        if (process != null) {
            processMsg = process.toString();
            logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("START_PROCESS") + " " + processMsg);

            // Step-2: Execute Command
            logger.info(AppContext.lang.entxt("BEGIN") + EXECUTING_CMDS_MSG);

            retBuffer = executeCmds(process, commands, fileName);

            logger.info(AppContext.lang.entxt("END") + EXECUTING_CMDS_MSG);

            logger.info(AppContext.lang.entxt("END") + startMsg);

            // exitValue is read after executeCmds has waited for the child, so it holds the real
            // exit code; if the wait was interrupted and the child still runs, -1 is used.
            pResult = new ProcessResult(retBuffer, process.isAlive() ? -1 : process.exitValue());

            if ((pResult.errorCode != 0) && !suppressWarningOnError) {
                logger.warn(AppContext.lang.entxt("PROCESS_RESULT", pResult.errorCode, pResult.outputStr));
            } else {
                logger.info(AppContext.lang.entxt("PROCESS_RESULT", pResult.errorCode, pResult.outputStr));
            }

            destroyDoCmdsProcess();
            logger.info(AppContext.lang.entxt("STOP"));
            return pResult;
        }

        // Create Process Failed
        msgeng = AppContext.lang.entxt("INVALID_PROCID");
        msgloc = AppContext.lang.txt("INVALID_PROCID");
        logger.info(msgeng, msgloc);

        pResult = new ProcessResult(null, -1);

        logger.warn(AppContext.lang.entxt("PROCESS_RESULT", pResult.errorCode, pResult.outputStr));

        return pResult;
    }

    /**
     * Public and synchronized, so it can run while doCmds waits; destroying the child ends its
     * output, which lets the join and waitFor in executeCmds return. With no child it only logs.
     */
    public synchronized void destroyDoCmdsProcess()
    {
        logger.info(AppContext.lang.entxt("START"));
        if (doCmdsprocess != null) {
            logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("EXIT_PROC"));

            doCmdsprocess.destroy();

            logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("EXIT_PROC"));

            doCmdsprocess = null;
        }
        logger.info(AppContext.lang.entxt("STOP"));
    }
}
