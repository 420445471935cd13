/*
 * Resumes a previous run by walking AutoUpgMain.jobsTable and re-queuing, on the shared scheduler,
 * a fresh dispatcher for each job that did not finish successfully. A job is skipped if its
 * database has no settings entry or if it is in the GRPRESTORE stage. The shared jobsDone latch is
 * rebuilt before the loop. Each re-queued dispatcher is also recorded in the caller's jobs map.
 * Jobs that already succeeded, and skipped jobs, only count the latch down.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The resuming process, where jobs will be re-queued
 * on the scheduler.
 */
class ReExecutionFlow extends AbstractFlow {
	
	private final Map<String, AutoUpgDispatcher> jobs;
	private final ScheduledExecutorService scheduler;
	private final UpgLogger logger;
	
	ReExecutionFlow(UpgLogger logger, ScheduledExecutorService scheduler, Map<String, AutoUpgDispatcher> jobs) {
		super(logger);
		this.logger = logger;
		this.scheduler = scheduler;
		this.jobs = jobs;
	}

	/**
	 * We look for jobs that did not finish successfully and schedule them again.
	 */
	@Override
	void executeWorkFlow() {
		
		// The latch is replaced, not reused, and is sized to every table entry, including jobs
		// skipped or rescheduled below. Here already-successful and skipped jobs count it down, as no
		// dispatcher will: with 3 entries, 1 success and 1 skipped, it is left at 1.
		AutoUpgMain.jobsDone = new CountDownLatch(AutoUpgMain.jobsTable.entrySet().size());
		for (Map.Entry<Integer, Job> e : AutoUpgMain.jobsTable.entrySet()) {

			Job pJob = e.getValue();

			int nid = e.getKey();  // corresponding value for jobId in jobsTable
			UpgradeConfig ucx = AutoUpgMain.settings.getDbSettings(pJob.getDbname());
			// No settings exist for the job's database, so the problem is reported on the console
			// and in the log and the job is left unscheduled.
			if (ucx == null) {
				System.out.println(AppContext.lang.txt("JM_ERR_RESUMING",
						pJob.getJobId(), pJob.getDbname(), pJob.getJobId()));
				logger.warn(AppContext.lang.entxt("JM_ERR_RESUMING", pJob.getJobId(), pJob.getDbname(), pJob.getJobId()),
						AppContext.lang.txt("JM_ERR_RESUMING", pJob.getJobId(), pJob.getDbname(), pJob.getJobId()));
				AutoUpgMain.jobsDone.countDown();
				continue;
			}
			if (pJob.getStage() == Stage.GRPRESTORE) {
				//Skipping jobs for grp restore
				AutoUpgMain.jobsDone.countDown();
				continue;
			}
			if (!JobsMonitor.checkForSuccessfulJob(pJob)) {
				// Delay in seconds before the dispatcher runs, as computed by
				// calculateJobStartTime for this job.
				long seconds=calculateJobStartTime(pJob);
				// The status files of a resumed job go where the first run put them.
				ManageStatus.getInstance().setJobNo(ucx.getDbName(), pJob.getJobId());
				ManageStatus.getInstance().getStatus().setLogDirectory(ucx.getDbName(), ucx.path(Directories.JOB_DIRECTORY.name()));
				UpgLogger xlogger = Utilities.createLogger(pJob, ucx);
				AutoUpgDispatcher dispatcher = new AutoUpgDispatcher(ucx,
						pJob.getJobId(), xlogger, AutoUpgMain.settings);
				scheduler.schedule(dispatcher, seconds, TimeUnit.SECONDS);
				// The key is the lower-cased database name, so a second job for the same database
				// replaces the earlier map entry, although both remain scheduled.
				jobs.put(ucx.getDbName().toLowerCase(), dispatcher);
				logger.info(AppContext.lang.entxt("JM_JOB_RESUMED", ucx.getSID(), pJob.getJobId()));
			} else {
				logger.info(AppContext.lang.entxt("JM_COUNTDOWN", pJob.getJobId()));
				AutoUpgMain.jobsDone.countDown();
			}
		}
	}	
	
}
