/*
 * Fluent builder of an UpgLogger. Every file name is taken under the logs directory given to the
 * constructor. newAppender adds a main log file, newLocalAppender a user log file and
 * newIncidentsAppender an error log file; shareLocalLoggers and shareIncidentLoggers reuse the user
 * and error log files of another logger, as a stage logger does with its job logger.
 */
package oracle.upgrade.commons.logger;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class UpgLoggerBuilder {

    private final String logsDir;
    private final List<UpgLogger.Sink> appenders = new ArrayList<>();
    private final List<UpgLogger.Sink> localLoggers = new ArrayList<>();
    private final List<UpgLogger.Sink> incidentLoggers = new ArrayList<>();
    private boolean debug = false;

    /**
     * @param logsDir directory of the log files
     */
    public UpgLoggerBuilder(String logsDir) {
        this.logsDir = logsDir;
    }

    public UpgLoggerBuilder newAppender(String fileName) {
        appenders.add(new UpgLogger.Sink(Paths.get(logsDir, fileName)));
        return this;
    }

    public UpgLoggerBuilder newLocalAppender(String fileName) {
        localLoggers.add(new UpgLogger.Sink(Paths.get(logsDir, fileName)));
        return this;
    }

    public UpgLoggerBuilder newIncidentsAppender(String fileName) {
        incidentLoggers.add(new UpgLogger.Sink(Paths.get(logsDir, fileName)));
        return this;
    }

    public UpgLoggerBuilder shareLocalLoggers(UpgLogger logger) {
        localLoggers.addAll(logger.localLoggers);
        return this;
    }

    public UpgLoggerBuilder shareIncidentLoggers(UpgLogger logger) {
        incidentLoggers.addAll(logger.incidentLoggers);
        return this;
    }

    public UpgLoggerBuilder debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public UpgLogger create() {
        return new UpgLogger(new ArrayList<>(appenders), new ArrayList<>(localLoggers),
                new ArrayList<>(incidentLoggers), debug);
    }
}
