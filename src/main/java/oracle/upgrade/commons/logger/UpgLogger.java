/*
 * Logger of the program, on plain JDK files. A logger writes to its own appenders (the main log, in
 * English), to its local loggers (the user log, in the localized text) and to its incident loggers
 * (the error log, which gets every error). Calls with two texts pass the English text first and the
 * localized text second; a call with one text writes it to the main log only (and to the incident
 * loggers for an error). Debug lines are written only when debug is on. A stage logger shares the
 * local and incident loggers of the job logger it was built from; stopStageLogger closes only its own
 * appenders, stopLogger closes every file.
 */
package oracle.upgrade.commons.logger;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class UpgLogger {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final List<Sink> appenders;
    final List<Sink> localLoggers;
    final List<Sink> incidentLoggers;
    private final boolean debug;

    UpgLogger(List<Sink> appenders, List<Sink> localLoggers, List<Sink> incidentLoggers, boolean debug) {
        this.appenders = appenders;
        this.localLoggers = localLoggers;
        this.incidentLoggers = incidentLoggers;
        this.debug = debug;
    }

    public void info(String msg) {
        log("INFO", msg, null, null, false);
    }

    public void info(String msgEng, String msgLoc) {
        log("INFO", msgEng, null, msgLoc, false);
    }

    public void info(String msg, Throwable t) {
        log("INFO", msg, t, null, false);
    }

    public void info(String msgEng, Throwable t, String msgLoc) {
        log("INFO", msgEng, t, msgLoc, false);
    }

    public void warn(String msg) {
        log("WARNING", msg, null, null, false);
    }

    public void warn(String msgEng, String msgLoc) {
        log("WARNING", msgEng, null, msgLoc, false);
    }

    public void warn(String msg, Throwable t) {
        log("WARNING", msg, t, null, false);
    }

    public void warn(String msgEng, Throwable t, String msgLoc) {
        log("WARNING", msgEng, t, msgLoc, false);
    }

    public void error(String msg) {
        log("ERROR", msg, null, null, true);
    }

    public void error(String msgEng, String msgLoc) {
        log("ERROR", msgEng, null, msgLoc, true);
    }

    public void error(String msg, Throwable t) {
        log("ERROR", msg, t, null, true);
    }

    public void error(String msgEng, Throwable t, String msgLoc) {
        log("ERROR", msgEng, t, msgLoc, true);
    }

    /**
     * Writes to the main log only when debug is on.
     */
    public void debug(String msg) {
        if (debug) {
            log("DEBUG", msg, null, null, false);
        }
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Closes this logger's own appenders; the shared local and incident loggers stay open for the
     * logger they belong to.
     */
    public void stopStageLogger() {
        appenders.forEach(Sink::close);
    }

    /**
     * Closes every file of this logger, shared ones included.
     */
    public void stopLogger() {
        appenders.forEach(Sink::close);
        localLoggers.forEach(Sink::close);
        incidentLoggers.forEach(Sink::close);
    }

    private void log(String level, String msgEng, Throwable t, String msgLoc, boolean incident) {
        String head = LocalDateTime.now().format(TIME) + " " + level + " [" + Thread.currentThread().getName() + "] ";
        String trace = "";
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            trace = System.lineSeparator() + sw.toString().trim();
        }
        String eng = head + msgEng + trace;
        appenders.forEach(s -> s.write(eng));
        if (msgLoc != null) {
            String loc = head + msgLoc;
            localLoggers.forEach(s -> s.write(loc));
        }
        if (incident) {
            incidentLoggers.forEach(s -> s.write(eng));
        }
    }

    /**
     * One log file, opened in append mode on the first line (its directory is made then) and
     * flushed after every line. A closed file opens again on the next line.
     */
    static final class Sink {
        private final Path file;
        private BufferedWriter out;

        Sink(Path file) {
            this.file = file;
        }

        synchronized void write(String line) {
            try {
                if (out == null) {
                    if (file.getParent() != null) {
                        Files.createDirectories(file.getParent());
                    }
                    // A stream, not a channel: a thread with its interrupt flag set can still log.
                    out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file.toFile(), true),
                            StandardCharsets.UTF_8));
                }
                out.write(line + System.lineSeparator());
                out.flush();
            } catch (IOException e) {
                System.err.println(file + ": " + e.getMessage());
            }
        }

        synchronized void close() {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    System.err.println(file + ": " + e.getMessage());
                }
                out = null;
            }
        }
    }
}
