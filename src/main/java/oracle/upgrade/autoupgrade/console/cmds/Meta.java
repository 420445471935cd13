/*
 * Prints diagnostic output: for every entry in the shared jobs table, the final stage JobsReporter
 * calculates from that job's database name, then the current count of AutoUpgMain.jobsDone.
 * execute reads only those shared objects, not the fields the constructor sets.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class Meta extends Cmd {
    private final Settings settings;
    private final boolean isMeta;

    private final Map<Integer, Job> job;
    private final List<UpgradeConfig> uc;
    private final UpgLogger logger;

    public Meta(String cmd, Settings settings) {
        this.settings = settings;
        this.logger = settings.getLogger();
        // isMeta is true only when the command is exactly "meta", with no arguments or surrounding
        // spaces.
        this.isMeta = cmd.equals("meta") ? true : false;
        this.job = AutoUpgMain.jobsTable;
        this.uc = settings.getDbs();
    }

    @Override
    public void execute() {
        job.forEach((jobId, currentJob) -> {
            System.out.println("calculated final stage for each job " + jobId + " "
                    + JobsReporter.calculateFinalStage(currentJob.getDbname()).name());
        });

        System.out.println("count down latches: " + AutoUpgMain.jobsDone.getCount());
    }
}
