/*
 * Timer event that reapplies file protections for each running job every 30 seconds, first due 45
 * seconds after being added to the loop. Jobs whose monitored flag was cleared, as JobsMonitor
 * does for a job that stopped with an error, are skipped. The SetProtection instance is shared
 * with JobsMonitor.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.util.List;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.security.SetProtection;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

public class FilesProtector extends TimerEvent {

    private final UpgLogger logger;
    private final Settings settings;
    private final SetProtection setProtection;

    public FilesProtector(Settings settings, SetProtection setProtection) {
        logger = settings.getLogger();
        this.settings = settings;
        this.setProtection = setProtection;
    }

    @Override
    int timer() {
        return 30;
    }

    @Override
    public int initialDelay() {
        return 15;
    }

    @Override
    public void run() {

        List<Job> runningJobs = JobsReporter.getRunningJobs();

        for (Job job : runningJobs) {
            logger.debug(AppContext.lang.entxt("JM_SETPROT", job.getJobId(), job.getDbname()));
            // Unmonitored jobs are logged at debug level and left untouched.
            if (!job.isMonitored()) {
                logger.debug(AppContext.lang.entxt("JM_SETPROT_SKIP", job.getJobId(), job.getDbname()));
                continue;
            }
            setProtection.setProtections(job, settings, logger);
        }

    }
}
