/*
 * Builds the run's logger with three log files under the logs base set by GlobalConstants. It logs
 * the deploy mode and build info and stores the logger on the gear, where later links fetch it
 * with gear.getLogger.
 */
package oracle.upgrade.autoupgrade.config.links;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;

public final class LoggerMaker extends CLILink {


    @Override
    public void process(final SettingsGear gear) {
        if (gear.isDebug()) {
            System.err.println(this.getClass().getName());
        }
        final String logName = "autoupgrade.log";
        final String userName = "autoupgrade_user.log";
        final String incidentsName = "autoupgrade_err.log";
        final UpgLogger logger = new UpgLoggerBuilder(gear.getLogsBase())
                .newAppender(logName)
                .newLocalAppender(userName)
                .newIncidentsAppender(incidentsName)
                .debug(gear.isDebug())
                .create();
        logger.info(AppContext.lang.entxt("LM_1", String.valueOf(gear.getDeployMode())));
        // Set before nextLink so the following link already finds the logger on the gear.
        gear.setLogger(logger);
        Utilities.printBuildInfo(logger, gear.getBuildInfo());
        nextLink(gear);
    }
}
