/*
 * Lists jobs from the shared AutoUpgMain.jobsTable as a table of id, database, stage, operation,
 * status, times and message, followed by a count. execute reads flags from the raw command text:
 * -f selects finished jobs, -r running jobs, and -n takes the last space-separated token as a
 * limit. Exactly one collector method then fills the jobs list and jobCounter, and the table is
 * printed from that list. Each instance holds its own list and table builder, so it serves one
 * execution.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Status;

public final class Lsj extends Cmd {
    private int n;
    private int jobCounter = 0;
    private String jobStatus;
    private String cmd;
    private boolean truncateJobs;
    private List<Job> jobs = new ArrayList<Job>();
    private TableBuilder<Job> tableBuilder = new TableBuilder<Job>();

    public Lsj(String cmd) {
        this.n = 0;
        this.jobCounter = 0;
        this.jobStatus = "";
        this.truncateJobs = false;
        this.cmd = cmd;
    }

    private void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    private String getJobStatus() {
        return this.jobStatus;
    }

    /**
     * Setting a limit also turns on truncation, which only the running and finished collectors
     * check.
     */
    private void setN(int n) {
        this.truncateJobs = true;
        this.n = n;
    }

    private int getN() {
        return this.n;
    }

    private int getJobCounter() {
        return this.jobCounter;
    }

    private void getAllJobs() {
        for (Map.Entry<Integer, Job> entry : AutoUpgMain.jobsTable.entrySet()) {
            jobs.add(entry.getValue());
            this.jobCounter++;
        }
    }

    private void getNJobs() {
        for (Map.Entry<Integer, Job> entry : AutoUpgMain.jobsTable.entrySet()) {
            // The limit is checked before adding, so with a limit of 3 the loop stops once three
            // jobs are taken and the counter never passes n.
            if (this.jobCounter == this.n)
                break;
            jobs.add(entry.getValue());
            this.jobCounter++;
        }
    }

    private void getRunningJobs() {
        for (Map.Entry<Integer, Job> entry : AutoUpgMain.jobsTable.entrySet()) {
            if (entry.getValue().getStatus() != Status.RUNNING) {
                continue;
            }
            jobs.add(entry.getValue());
            this.jobCounter++;
            // The check follows the add, so with n = 2 the second matching job ends the loop, and
            // jobCounter is then set to n.
            if (truncateJobs && jobCounter > n - 1) {
                jobCounter = n;
                break;
            }
        }
    }

    private void getFinishedJobs() {
        for (Map.Entry<Integer, Job> entry : AutoUpgMain.jobsTable.entrySet()) {
            if (entry.getValue().getStatus() != Status.FINISHED) {
                continue;
            }
            jobs.add(entry.getValue());
            this.jobCounter++;
            if (truncateJobs && jobCounter > n - 1) {
                jobCounter = n;
                break;
            }
        }
    }

    private void buildJobsTable() {
        tableBuilder.addColumn(AppContext.lang.txt("TB_JOBID"), Job::getJobId);
        tableBuilder.addColumn(AppContext.lang.txt("TB_DBNAME"), Job::getDbname);
        tableBuilder.addColumn(AppContext.lang.txt("TB_STAGE"), Job::getStageName);
        tableBuilder.addColumn(AppContext.lang.txt("TB_OPERATION"), Job::getOperationName);
        tableBuilder.addColumn(AppContext.lang.txt("TB_STATUS"), Job::getStatusName);
        tableBuilder.addColumn(AppContext.lang.txt("TB_START_TIME"), Job::getFormattedStartTime);
        tableBuilder.addColumn(AppContext.lang.txt("TB_END_TIME"), Job::getFormattedEndTime);
        tableBuilder.addColumn(AppContext.lang.txt("TB_UPDATED"), Job::getFormattedLastUpdateTime);
        tableBuilder.addColumn(AppContext.lang.txt("TB_MESSAGE"), Job::getMessage);
    }

    @Override
    public void execute() {
        if (AutoUpgMain.jobsTable.size() == 0) {
            System.out.println(AppContext.lang.txt("LSJ_1"));
            return;
        }
        buildJobsTable();

        // Flags are matched as substrings anywhere in the command, and -f is checked first, so
        // "lsj -f -r" lists finished jobs.
        if (this.cmd.contains("-f")) {
            setJobStatus(Status.FINISHED.toString());
        } else if (this.cmd.contains("-r")) {
            setJobStatus(Status.RUNNING.toString());
        }

        if (this.cmd.contains("-n")) {
            // The limit is the last space-separated token, so "lsj -n 5" gives 5; a non-numeric
            // last token makes Integer.valueOf throw NumberFormatException.
            setN(Integer.valueOf(this.cmd.split(" ")[this.cmd.split(" ").length - 1]));
        }

        if (AutoUpgMain.jobsTable.size() == 0) {
            System.out.println(AppContext.lang.txt("LSJ_2"));
            return;
        }

        // A status filter takes precedence over a plain limit: with -r -n 5 at most five running
        // jobs are listed, while -n alone goes to getNJobs.
        if (getJobStatus().equals(Status.FINISHED.toString())) {
            getFinishedJobs();
        } else if (getJobStatus().equals(Status.RUNNING.toString())) {
            getRunningJobs();
        } else if (getN() != 0) {
            getNJobs();
        } else {
            getAllJobs();
        }

        System.out.println(tableBuilder.createString(jobs));
        // The printed count is jobCounter as the chosen collector left it.
        System.out.println(AppContext.lang.txt("LSJ_3", getJobCounter()));
    }
}
