/*
 * Console status command that prints either a global summary or a report on one job, chosen by
 * parsing the command text in the constructor. Plain "status" prints configuration, counts of
 * databases and jobs, and JVM resource figures. "status -job N" prints progress, log locations and
 * extra details, and adding -long puts database info first and adds pfile and action sections. The
 * constructor resolves the job and its UpgradeConfig once, from AutoUpgMain.jobsTable and the
 * settings, and every section method reads those fields. Sections are localized through
 * AppContext.lang and joined by blank lines.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.autoupgrade.utils.profiler.JvmMemoryProfiler;
import oracle.upgrade.autoupgrade.utils.profiler.ThreadsProfiler;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public final class Status extends Cmd {

    private final Settings settings;
    /**
     * True when an id was given but is not a key of jobsTable; execute then prints INVALID_JOB_ID
     * instead of any section.
     */
    private final boolean fakeJobId;
    private final boolean generalStatus;
    private final int jobId;
    private final Job job;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final boolean longOutput;
    /**
     * Two line separators give the blank line between report sections.
     */
    private final String NL2 = System.lineSeparator()+System.lineSeparator();
    private final String NL1 = System.lineSeparator();

    /**
     * find is used rather than matches, so any text after the recognized parts is ignored; group 2
     * holds the id with its leading space and group 3 the -long flag.
     */
    private static final Pattern pattern = Pattern.compile("status( -job( \\d+)( -long)?)?");

    public Status(final String cmd, final Settings settings) {
        this.settings = settings;
        logger = settings.getLogger();
        // Only the exact text "status" gives the summary; any other text goes through the pattern.
        generalStatus = cmd.equals("status");
        if (generalStatus) {
            jobId = -1;
            longOutput = false;
            job = null;
            fakeJobId = false;
            uc = null;
        } else {
            Matcher matcher = pattern.matcher(cmd);
            if (matcher.find()) {
                // For example, "status -job 101 -long" gives group 2 " 101", trimmed to 101, and a
                // non-null group 3, so longOutput is true.
                jobId = matcher.group(2) != null ?
                        Integer.parseInt(matcher.group(2).trim()) : -1;
                longOutput = matcher.group(3) != null;
            } else {
                jobId = -1;
                longOutput = false;
            }
            if (jobId != -1) {
                // For an unknown id, get returns null, so job and uc stay null and execute stops
                // before any section method reads them.
                fakeJobId = !AutoUpgMain.jobsTable.containsKey(jobId);
                job = AutoUpgMain.jobsTable.get(jobId);
                if (fakeJobId)
                    uc = null;
                else
                    uc = settings.getDbSettings(job.getDbname());
            } else {
                fakeJobId = false;
                job = null;
                uc = null;
            }
        }
    }

    private void generalStatus() {
        final StringBuilder result = new StringBuilder();

        result.append(AppContext.lang.txt("JOBMANAGER_STATUS_CONFIG",
                settings.getConfigFilePath(),
                settings.getAutoUpgLogs(),
                settings.getDepMode().name(),
                settings.sysParam(SysParameter.DB_UPGRADE_FATAL_ERRORS),
                settings.sysParam(SysParameter.DB_POST_UPGRADE_ABORT_TIMER),
                settings.sysParam(SysParameter.DB_UPGRADE_ABORT_TIMER),
                settings.sysParam(SysParameter.DB_RESTORE_ABORT_TIMER),
                settings.sysParam(SysParameter.DB_DROP_GRP_ABORT_TIMER))
        ).append(Constants.NEW_LINE);

        int nonCDB = 0;
        int CDB = 0;
        // Counts every configured database, whether or not a job exists for it.
        for (final UpgradeConfig uc : settings.getDbs()) {
            if (uc.isCdb())
                CDB++;
            else
                nonCDB++;
        }

        int jobsFinishesSuccessfully = 0;
        int jobsFinishesErrors = 0;
        int jobsRunning = 0;
        int processes = 0;
        // Each job lands in exactly one bucket, and the buckets are checked in order.
        for (int jobId : AutoUpgMain.jobsTable.keySet()) {
            final Job j = AutoUpgMain.jobsTable.get(jobId);
            // FINISHED counts as success only at the stage that ends the mode: POSTUPGRADE when
            // deploying, PRECHECKS in ANALYZE mode. A job FINISHED at any other stage falls
            // through to the running bucket.
            if (j.getStage() == Stage.POSTUPGRADE
                    && j.getStatus() == oracle.upgrade.commons.pojos.tracing.Status.FINISHED && settings.isDeploy())
                jobsFinishesSuccessfully++;
            else if (j.getStage() == Stage.PRECHECKS
                    && j.getStatus() == oracle.upgrade.commons.pojos.tracing.Status.FINISHED && settings.getDepMode()
                    .equals(DeployMode.ANALYZE)) {
                jobsFinishesSuccessfully++;
            }
            else if (j.getStatus() == oracle.upgrade.commons.pojos.tracing.Status.ERROR
                    || j.getStatus() == oracle.upgrade.commons.pojos.tracing.Status.ABORTED)
                jobsFinishesErrors++;
            else
                jobsRunning++;
        }

        result.append(AppContext.lang.txt("JOBMANAGER_STATUS_JOBS",
                settings.getDbs().size(),
                nonCDB,
                CDB,
                jobsFinishesSuccessfully,
                jobsFinishesErrors,
                jobsRunning)
        ).append(Constants.NEW_LINE);

        final String cpuUsage = "13%";
        result.append(AppContext.lang.txt("JOBMANAGER_STATUS_RESOURCES",
                ThreadsProfiler.getMaxThread(),
                JvmMemoryProfiler.getMemoryUsage(),
                cpuUsage,
                ThreadsProfiler.getCurrentThreadCount())
        ).append(Constants.NEW_LINE);

        System.out.println(result);
    }

    /**
     * Short report: progress, log locations and extra details, separated by blank lines.
     */
    private void jobStatusShort() { System.out.println(progressSection()+NL2+logsSection()+NL2+extraInfoSection()+NL1);}

    /**
     * The long report adds database info at the start, and pfile and action sections before the
     * extra details.
     */
    private void jobStatusLong() { System.out.println(dbInfoSection()+NL2+progressSection()+NL2+logsSection()+NL2+pfilesSection()+NL2
                                    +actionsSection()+NL2+extraInfoSection()+NL1); }

    @Override
    protected void execute() {
        // The invalid-id check comes first so no section method reads a null job or config.
        if (fakeJobId && !generalStatus) {
            System.out.println(AppContext.lang.txt("INVALID_JOB_ID", String.valueOf(jobId)));
            return;
        }
        if (generalStatus)
            generalStatus();
        else if (longOutput)
            jobStatusLong();
        else
            jobStatusShort();
    }

    private String extraInfoSection() {
        // Null or empty details and error details are shown as the localized NONE text.
        return AppContext.lang.txt("JOB_STATUS_EXTRA_INFO",
                (job.getDetails() == null || job.getDetails().equals("") ? AppContext.lang.txt("NONE") : job.getDetails()),
                (job.getErrorDetails() == null || job.getErrorDetails().equals("") ? AppContext.lang.txt("NONE") : job.getErrorDetails()));
    }

    private String actionsSection() {
        return AppContext.lang.txt("JOB_STATUS_ACTIONS", uc.getBeforeAction(), uc.getAfterAction());
    }

    private String pfilesSection() {
        return AppContext.lang.txt("JOB_STATUS_PFILES", uc.getGlobalDelDuringUpgradePFile(), uc.getGlobalAddDuringUpgradePFile(),
                uc.getGlobalDelAfterUpgradePFile(), uc.getGlobalAddAfterUpgradePFile(), uc.getLocalDelDuringUpgradePFile(),
                uc.getLocalAddDuringUpgradePFile(), uc.getLocalDelAfterUpgradePFile(), uc.getLocalAddAfterUpgradePFile());
    }

    private String dbInfoSection() {
            // The restore flag is YES whenever the job id is a key of restoreQueue, whatever state
            // is stored there.
            return AppContext.lang.txt("JOB_STATUS_DB_INFO", jobId, uc.getDbName(), uc.getSID(), uc.getSourceHome(), uc.getSourceVersion(),
                    uc.getTargetHome(), uc.getTargetVersion(), uc.isRunTimeZoneUpg() ? "YES" : "NO",
                    uc.isRunUtlrp() ? "YES" : "NO", AutoUpgMain.restoreQueue.containsKey(jobId) ? "YES" : "NO", uc.isCdb() ? "YES" : "NO",
                    uc.getPdbNamesList().toString());
    }

    private String progressSection() {
        // The start and end times must follow this pattern for parsing to succeed.
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yy/MM/dd HH:mm");
        final List<Job> finishedJobs = JobsReporter.getFinishedJobs();
        long difference;
        try {
            LocalDateTime startTime = LocalDateTime.parse(job.getFormattedStartTime(), formatter);
            // An unfinished job is measured up to now and a finished one up to its recorded end; a
            // start of 10:00 and an end of 10:45 on the same day give 45 minutes.
            LocalDateTime endTime = !finishedJobs.contains(job) ? LocalDateTime.now() :
                    LocalDateTime.parse(job.getFormattedEndTime(), formatter);
            difference = ChronoUnit.MINUTES.between(startTime, endTime);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            difference = -1;
        }

        final int pendingStages = calculatePendingStages(finishedJobs);

        return AppContext.lang.txt("JOB_STATUS_PROGRESS", job.getFormattedStartTime(), difference, job.getFormattedEndTime(), String.valueOf(job.getLastUpdate())
                , job.getStageName(), job.getOperationName(), job.getStatusName(), pendingStages);
    }

    private int calculatePendingStages(List<Job> finishedJobs) {
        // A finished job has no pending stages.
        if (finishedJobs.contains(job))
            return 0;
        // The current stage counts as pending: a final stage value of 9 and a current value of 6
        // give 9 - 6 + 1 = 4.
        return JobsReporter.calculateFinalStage(job.getDbname()).getVal() - job.getStage().getVal() + 1;
    }

    private String logsSection() {
        // The parent of the job directory is printed as the root log location, so the job
        // directory path must not be null.
        File file = new File(Objects.requireNonNull(uc.path(Directories.JOB_DIRECTORY.name())));
        String stageLogs;
        // Each stage maps to its own log directory; stages not listed fall back to the job
        // directory.
        switch (job.getStage()){
            case SETUP:
                stageLogs = uc.path(Directories.JOB_DIRECTORY.name());
                break;
            case GRP:
                stageLogs = uc.path(Directories.GRP_DIR.name());
                break;
            case DRAIN:
                stageLogs = uc.path(Directories.DRAIN_DIR.name());
                break;
            case PREUPGRADE:
                stageLogs = uc.path(Directories.PREUPGRADE_DIR.name());
                break;
            case PRECHECKS:
                stageLogs = uc.path(Directories.PRECHECKS_DIR.name());
                break;
            case PREFIXUPS:
                stageLogs = uc.path(Directories.PREFIXUPS_DIR.name());
                break;
            case POSTCHECKS:
                stageLogs = uc.path(Directories.POSTCHECKS_DIR.name());
                break;
            case POSTFIXUPS:
                stageLogs = uc.path(Directories.POSTFIXUPS_DIR.name());
                break;
            case POSTUPGRADE:
                stageLogs = uc.path(Directories.POSTUPGRADE_DIR.name());
                break;
            case DBUPGRADE:
                stageLogs = uc.path(Directories.DBUPGRADE_DIR.name());
                break;
            case NONCDBTOPDB:
                stageLogs = uc.path(Directories.NONCDB_TO_PDB_DIR.name());
                break;
            default:
                stageLogs = uc.path(Directories.JOB_DIRECTORY.name());
        }
        return AppContext.lang.txt("JOB_STATUS_LOGS_LOC",file.getParentFile().getAbsolutePath(),
                uc.path(Directories.JOB_DIRECTORY.name()),
                stageLogs,
                uc.path(Directories.TEMP_DIR.name()));
    }
}
