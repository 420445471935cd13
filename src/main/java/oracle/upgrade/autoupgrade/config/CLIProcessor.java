/*
 * Builds the start-up chain of links and runs it over a new SettingsGear. The order follows what
 * each link needs from the ones before it: the options first, then the paths, the lock, the
 * logger, the state of an earlier run, the internal settings, the user config file, the
 * per-database configs and, last, the Settings object.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.Map;

import oracle.upgrade.autoupgrade.config.links.AutoUpgradeLocker;
import oracle.upgrade.autoupgrade.config.links.CLIOptionsParser;
import oracle.upgrade.autoupgrade.config.links.ContextFinder;
import oracle.upgrade.autoupgrade.config.links.GlobalConstants;
import oracle.upgrade.autoupgrade.config.links.InternalSettingsParser;
import oracle.upgrade.autoupgrade.config.links.LoggerMaker;
import oracle.upgrade.autoupgrade.config.links.SettingsMaker;
import oracle.upgrade.autoupgrade.config.links.UpgradeConfigMaker;
import oracle.upgrade.autoupgrade.config.links.UserConfigParser;
import oracle.upgrade.commons.pojos.Job;

public final class CLIProcessor {
    private final String[] args;
    /** Filled by ContextFinder with the jobs of an earlier run. */
    private final Map<Integer, Job> jobsTable;

    public CLIProcessor(final String[] args, final Map<Integer, Job> jobsTable) {
        this.args = args;
        this.jobsTable = jobsTable;
    }

    /**
     * Runs the chain and returns the gear; the caller reads its stop flags and its Settings.
     * IllegalStateException thrown by a link goes to the caller.
     */
    public SettingsGear processCLIParams() {
        final SettingsGear gear = new SettingsGear();
        final CLILink chain = new CLIOptionsParser(args);
        chain.linkWith(new GlobalConstants())
                .linkWith(new AutoUpgradeLocker())
                .linkWith(new LoggerMaker())
                .linkWith(new ContextFinder(jobsTable))
                .linkWith(new InternalSettingsParser())
                .linkWith(new UserConfigParser())
                .linkWith(new UpgradeConfigMaker())
                .linkWith(new SettingsMaker());
        chain.process(gear);
        return gear;
    }
}
