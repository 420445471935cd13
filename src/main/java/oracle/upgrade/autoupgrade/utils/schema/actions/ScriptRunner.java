/*
 * Starts an external command for a user action, copies its merged output to a log file through a
 * reader thread, and waits for the command to end. The two runScript overloads differ only in
 * where the action and log path come from. The job version logs to action_stdout.log in the
 * preupgrade or postupgrade directory. The Settings version logs to before_action_stdout.log or
 * after_action_stdout.log in the AutoUpgrade log directory. Both hand off to execute, which holds
 * the shared error policy, and SQLAction reuses stdoutReader for its SQL*Plus process.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

class ScriptRunner {

    private ScriptRunner() {

    }

    /**
     * cmd goes unchanged to ProcessBuilder, so its first element is the program and the rest are
     * separate arguments. The label "before" or "after" fills the log messages and the critical
     * error text.
     */
    static void runScript(UpgLogger logger, boolean before, UpgradeConfig uc, List<String> cmd) {

        String time;
        String actionLog;
        UserAction action;
        if (before) {
            time = "before";
            actionLog = uc.path(Directories.PREUPGRADE_DIR.name()) + File.separator + "action_stdout.log";
            action = uc.getBeforeAction();
        } else {
            time = "after";
            actionLog = uc.path(Directories.POSTUPGRADE_DIR.name()) + File.separator + "action_stdout.log";
            action = uc.getAfterAction();
        }
        logger.info(AppContext.lang.entxt("SR_EXECUTING", time), AppContext.lang.txt("SR_EXECUTING", time));
        logger.info(AppContext.lang.entxt("SR_EXEC_TRACES", actionLog),
                AppContext.lang.txt("SR_EXEC_TRACES", actionLog));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Merging stderr into stdout lets the single reader thread capture both streams in one
        // log.
        pb.redirectErrorStream(true);
        execute(pb, actionLog, logger, action, time);
    }

    static void runScript(UpgLogger logger, boolean before, Settings settings, List<String> cmd) {
        String time;
        String actionLog;
        UserAction action;
        if (before) {
            time = "before";
            actionLog = settings.getAutoUpgLogs() + File.separator + "before_action_stdout.log";
            action = settings.getBeforeAction();
        } else {
            time = "after";
            actionLog = settings.getAutoUpgLogs() + File.separator + "after_action_stdout.log";
            action = settings.getAfterAction();
        }
        logger.info(AppContext.lang.entxt("SR_EXECUTING", time), AppContext.lang.txt("SR_EXECUTING", time));
        logger.info(AppContext.lang.entxt("SR_EXEC_TRACES", actionLog),
                AppContext.lang.txt("SR_EXEC_TRACES", actionLog));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);
        execute(pb, actionLog, logger, action, time);
    }

    private static void execute(ProcessBuilder pb, String actionLog, UpgLogger logger, UserAction action, final String time)
    {
        try {
            // Every action runs with the JVM temporary directory as its working directory, so
            // relative paths in the command resolve there.
            pb.directory(new File(System.getProperty("java.io.tmpdir")));
            Process process = pb.start();
            stdoutReader(process, actionLog, logger);
            // A non-zero exit code fails the action as an IOException does, for example when
            // pb.start cannot launch the program: both get the critical-action handling.
            int exit = process.waitFor();
            logger.info(AppContext.lang.entxt("SR_ACTION_END", exit));
            if (exit != 0) {
                throw new IOException(AppContext.lang.entxt("SR_ACTION_END", exit));
            }
        } catch (IOException e) {
            logger.warn(AppContext.lang.entxt("SR_ACTION_EXCEPTION", Utilities.formatTrace(e)));
            if (action.isCritical()) {
                logger.error(AppContext.lang.entxt("SR_CRITICAL_ERR", time, action.getScript()),
                        AppContext.lang.txt("SR_CRITICAL_ERR", time, action.getScript()));
                throw new IllegalStateException("Execution error on critical user action");
            } else {
                logger.warn(AppContext.lang.entxt("SR_ERR_CONTINUE"));
            }
        } catch (InterruptedException ie) {
            // An interruption restores the interrupt flag and logs an error; the method then
            // returns normally, whatever the action's criticality.
            Thread.currentThread().interrupt();
            logger.error(AppContext.lang.entxt("SR_INTERRUPTION"));
        }
    }

    static void stdoutReader(Process process, String actionLog, UpgLogger logger) {
        // The copy runs on a separate thread named usr-action-rdr, and stdoutReader returns as
        // soon as that thread is started.
        new Thread(() -> {
            Path path = Paths.get(actionLog);
            // CREATE with APPEND keeps output from earlier runs in the same file, and each run
            // first writes a "stdout starts" line to mark where it begins.
            StandardOpenOption[] options = new StandardOpenOption[]{StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND};
            try (InputStream stdout = process.getInputStream();
                 BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
                 BufferedWriter bw = Files.newBufferedWriter(path, StandardCharsets.UTF_8, options)) {
                String line;
                bw.append("stdout starts").append(System.lineSeparator());
                while ((line = br.readLine()) != null) {
                    bw.append(line).append(System.lineSeparator());
                }
            } catch (IOException e) {
                logger.warn(AppContext.lang.entxt("SR_READ_IO_ERR", Utilities.formatTrace(e)));
            }
        }, "usr-action-rdr").start();
    }
}
