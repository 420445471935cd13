/*
 * The console and main loop of a run. start() creates the pool that runs the jobs' dispatchers and
 * the pool that runs detached commands, and starts the jobs through JobsStarter. With the console
 * on, a reader thread prompts for the user's commands and passes each line read from standard
 * input to the loop. In both modes the loop also takes the commands the tool puts on
 * AutoUpgMain.cmdQueue itself: "exit" once all jobs are done, "restore -job N" and "abort -job N".
 * For each line it builds the command object, asks for confirmation when the command requires it
 * (only for commands typed at the console: the queued ones are automatic and must not wait for a
 * user), prints the immediate output, and runs the command, on the command pool when it is
 * detached. The loop ends once an exit command has run, or on TIME_TO_GO_AWAY.
 */
package oracle.upgrade.autoupgrade.console;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.cmds.Abort;
import oracle.upgrade.autoupgrade.console.cmds.Exit;
import oracle.upgrade.autoupgrade.console.cmds.Help;
import oracle.upgrade.autoupgrade.console.cmds.Hist;
import oracle.upgrade.autoupgrade.console.cmds.Logs;
import oracle.upgrade.autoupgrade.console.cmds.Lsa;
import oracle.upgrade.autoupgrade.console.cmds.Lsj;
import oracle.upgrade.autoupgrade.console.cmds.Lsr;
import oracle.upgrade.autoupgrade.console.cmds.Meta;
import oracle.upgrade.autoupgrade.console.cmds.Restore;
import oracle.upgrade.autoupgrade.console.cmds.Resume;
import oracle.upgrade.autoupgrade.console.cmds.Status;
import oracle.upgrade.autoupgrade.console.cmds.Tasks;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobsStarter;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Starts the jobs and serves the console until the session ends.
 */
public final class Core {
    private static final String PROMPT = "upg> ";
    private static final String EXIT_COMMAND = "exit";
    /** How long the loop waits on the command queue before it looks at the console input. */
    private static final long POLL_MILLIS = 100;
    /** How long an exit waits for the jobs monitor to end its own shutdown sequence. */
    private static final long MONITOR_WAIT_MILLIS = 10000;
    /** The job number a command is about. */
    private static final Pattern JOB_ARG = Pattern.compile("-job (\\S+)");

    private final Settings settings;
    private final UpgLogger logger;
    /** Runs the jobs' dispatchers. */
    private final ScheduledExecutorService jobsPool;
    /** Runs the detached commands and the restores. */
    private final ScheduledExecutorService commandPool;
    /** Pools and threads the exit command stops. */
    private final List<ScheduledExecutorService> pools = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    /** Lines typed at the console, handed over by the reader thread. */
    private final BlockingQueue<String> userInput = new LinkedBlockingQueue<>();
    /** Released once a typed line has been handled, so the reader prompts for the next one. */
    private final Semaphore handled = new Semaphore(0);
    /** Command syntax, in the order the help text lists the commands, and the object it makes. */
    private final Map<Pattern, Function<String, Cmd>> commands = new LinkedHashMap<>();
    /** Typed commands by their history index. */
    private final Map<Integer, String> history = new HashMap<>();
    private int gIdx = 0;
    /** Dispatchers by lower-cased database name, filled by JobsStarter. */
    private Map<String, AutoUpgDispatcher> dispatchersTable = new HashMap<>();

    public Core(final Settings settings, final UpgLogger logger) {
        this.settings = settings;
        this.logger = logger;
        final int size = Math.max(1, Math.max(settings.getDbs().size(), AutoUpgMain.jobsTable.size()));
        this.jobsPool = Executors.newScheduledThreadPool(size, Utilities.threadPoolFactory("jobs"));
        this.commandPool = Executors.newScheduledThreadPool(size, Utilities.threadPoolFactory("cmd"));
        pools.add(jobsPool);
        pools.add(commandPool);

        commands.put(Pattern.compile(EXIT_COMMAND), c -> new Exit(pools, threads, logger,
                AutoUpgMain.restoreQueue, AutoUpgMain.abortQueue, settings));
        commands.put(Pattern.compile("help"), c -> new Help(EXIT_COMMAND));
        commands.put(Pattern.compile("lsj( -[fr])?( -n \\d+)?"), Lsj::new);
        commands.put(Pattern.compile("lsr"), c -> new Lsr());
        commands.put(Pattern.compile("lsa"), c -> new Lsa());
        commands.put(Pattern.compile("tasks"), c -> new Tasks());
        commands.put(Pattern.compile("status( -job \\S+( -long)?)?"), c -> new Status(c, settings));
        commands.put(Pattern.compile("logs"), c -> new Logs());
        commands.put(Pattern.compile("abort -job \\S+"), c -> new Abort(c, logger, dispatchersTable));
        commands.put(Pattern.compile("restore( -job \\S+| all_failed)"),
                c -> new Restore(c, logger, commandPool, dispatchersTable));
        commands.put(Pattern.compile("resume -job \\S+"), c -> new Resume(c, logger, jobsPool, dispatchersTable));
        commands.put(Pattern.compile("h"), c -> new Hist(history, gIdx));
        commands.put(Pattern.compile("meta"), c -> new Meta(c, settings));
    }

    /**
     * Starts the jobs and handles commands until the session ends.
     */
    public void start() {
        final JobsStarter starter = new JobsStarter(jobsPool, logger);
        starter.startMainFlow();
        dispatchersTable = starter.getJobs();

        if (AutoUpgMain.jobsMonitor != null) {
            threads.add(AutoUpgMain.jobsMonitor);
        }
        if (settings.isConsole()) {
            final Thread reader = consoleReader();
            threads.add(reader);
            reader.start();
        }

        boolean leave = false;
        try {
            while (!leave) {
                final String queued = AutoUpgMain.cmdQueue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (queued != null) {
                    if (queued.equals(Constants.TIME_TO_GO_AWAY)) {
                        break;
                    }
                    leave = handle(queued, false);
                    continue;
                }
                final String typed = userInput.poll();
                if (typed != null) {
                    leave = handle(typed, true);
                    handled.release();
                }
            }
        } catch (final InterruptedException e) {
            logger.info(AppContext.lang.entxt("CONSOLE_IGNORABLE_ERR"), e);
        }
    }

    /**
     * Builds and runs one command.
     *
     * @param line  the command line
     * @param typed true when the user typed it at the console
     * @return true when the session must end
     */
    private boolean handle(final String line, final boolean typed) {
        final String cmdLine = line.trim().replaceAll("\\s+", " ");
        Function<String, Cmd> factory = null;
        for (final Map.Entry<Pattern, Function<String, Cmd>> e : commands.entrySet()) {
            if (e.getKey().matcher(cmdLine).matches()) {
                factory = e.getValue();
                break;
            }
        }
        if (factory == null) {
            System.out.println(AppContext.lang.txt("INVALID_COMMAND", cmdLine));
            return false;
        }
        final Matcher jobArg = JOB_ARG.matcher(cmdLine);
        if (jobArg.find() && !isJob(jobArg.group(1))) {
            System.out.println(AppContext.lang.txt("INVALID_JOB_ID", jobArg.group(1)));
            return false;
        }
        if (typed) {
            history.put(++gIdx, cmdLine);
        }
        logger.info(AppContext.lang.entxt("RUNNING_CMD", cmdLine));

        final Cmd cmd;
        try {
            cmd = factory.apply(cmdLine);
            cmd.synchronous();
        } catch (final RuntimeException e) {
            reportFailure(e);
            return false;
        }
        if (typed && settings.isConsole() && cmd.requireConfirmation() && !confirmed(cmd.question())) {
            return false;
        }
        if (cmd instanceof Exit) {
            waitForMonitor();
        }
        if (cmd.detach()) {
            commandPool.submit(() -> run(cmd));
        } else {
            run(cmd);
        }
        return cmd instanceof Exit;
    }

    private boolean isJob(final String jobNo) {
        return jobNo.matches("\\d{1,9}") && AutoUpgMain.jobsTable.containsKey(Integer.parseInt(jobNo));
    }

    private void run(final Cmd cmd) {
        try {
            cmd.execute();
        } catch (final RuntimeException e) {
            reportFailure(e);
        }
    }

    private void reportFailure(final RuntimeException e) {
        System.err.println(AppContext.lang.txt("UNEXPECTED_ERR") + " " + e.getMessage());
        logger.error(AppContext.lang.entxt("UNEXPECTED_ERR"), e, AppContext.lang.txt("UNEXPECTED_ERR"));
    }

    /**
     * Asks the question on the console; a closed standard input counts as no.
     */
    private boolean confirmed(final String question) {
        try {
            return Utilities.usrConfirmation(question + " (y/n)", "n", "y", "n").equalsIgnoreCase("y");
        } catch (final NoSuchElementException | IllegalStateException e) {
            return false;
        }
    }

    /**
     * Once all jobs are done the monitor is running its shutdown sequence (checkpoint, clean-up);
     * the exit lets it end before it interrupts the monitor.
     */
    private void waitForMonitor() {
        if (AutoUpgMain.jobsMonitor == null || AutoUpgMain.jobsDone == null || AutoUpgMain.jobsDone.getCount() != 0) {
            return;
        }
        try {
            AutoUpgMain.jobsMonitor.join(MONITOR_WAIT_MILLIS);
        } catch (final InterruptedException e) {
            logger.info(AppContext.lang.entxt("CONSOLE_IGNORABLE_ERR"), e);
        }
    }

    /**
     * Prompts and reads the user's commands, one at a time: it waits until a line has been handled
     * before it reads on, so a confirmation reads its answer from standard input itself.
     */
    private Thread consoleReader() {
        final Thread reader = new Thread(() -> {
            try {
                while (true) {
                    System.out.print(PROMPT);
                    final String line = readLine();
                    if (line == null) {
                        return; // standard input closed
                    }
                    if (line.isEmpty()) {
                        continue;
                    }
                    userInput.put(line);
                    handled.acquire();
                }
            } catch (final InterruptedException | IOException e) {
                // the session is ending
            }
        }, "console");
        reader.setDaemon(true);
        return reader;
    }

    /**
     * Reads one line byte by byte, so nothing past it is taken from standard input.
     *
     * @return the trimmed line, or null at the end of the input
     */
    private static String readLine() throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = System.in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString().trim();
    }
}
