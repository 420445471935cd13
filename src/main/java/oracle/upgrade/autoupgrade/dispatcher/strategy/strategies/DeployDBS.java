/*
 * Builds the ordered list of upgrade stage names for one database job and hands it to a helper
 * that runs the stages through an execution wrapper. Which stages are queued depends on whether
 * the job is a same-version non-CDB to PDB conversion, whether restoration is configured, and
 * whether a target CDB is named. The queue is filled once, in the constructor, before the helper
 * is created, and the helper and this class share that same queue. exec and killJob only forward
 * to the helper, so the constructor must finish before either is called.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DeployExecuteHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.JobState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DeployDBS extends BackBone implements IExecuteTask {
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * Ordered stage names, filled only in the constructor and then shared with the
     * DeployExecuteHelper.
     */
    private final Queue<String> queue = new LinkedList<>();
    private final List<String> listOfDbs = new ArrayList<>();
    private final AutoUpgChecks auto;
    private int jobId;
    private final ExecutionWrapper wrapper;
    private final DeployExecuteHelper dpe;
    private final Map<String, JobState> jobState;

    public DeployDBS(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgChecks auto, AutoUpgrade autoUpgrade) {
        // The job id is set before the first getJob() call, which reads the job state and the
        // same-version flag.
        this.setJobId(jobId);
        this.jobState = getJob().getJobState();
        this.uc = uc;
        this.jobId = jobId;
        this.logger = logger;
        this.auto = auto;

        // Any target CDB value other than the literal "N/A" counts as a CDB target and adds the
        // NONCDBTOPDB stage at the end.
        boolean isTargetCDB = !"N/A".equals(uc.getTargetCdb());
        // A same-version conversion queues NONCDBTOPDB alone and skips every upgrade stage.
        if (this.getJob().isSameVerCnvCDB()) {
            queue.add(Stage.NONCDBTOPDB.toString());
        } else {
            List<String> backupFlow = new ArrayList<>(Arrays.asList(Stage.PREUPGRADE.toString(), Stage.PRECHECKS.toString(), Stage.GRP.toString(), Stage.PREFIXUPS.toString(), Stage.DRAIN.toString(), Stage.DBUPGRADE.toString(), Stage.POSTCHECKS.toString(), Stage.POSTFIXUPS.toString(), Stage.POSTUPGRADE.toString()));
            // Same order as the backup flow but without GRP, which the backup flow places between
            // PRECHECKS and PREFIXUPS.
            List<String> noBackupFlow = new ArrayList<>(Arrays.asList(Stage.PREUPGRADE.toString(), Stage.PRECHECKS.toString(), Stage.PREFIXUPS.toString(), Stage.DRAIN.toString(), Stage.DBUPGRADE.toString(), Stage.POSTCHECKS.toString(), Stage.POSTFIXUPS.toString(), Stage.POSTUPGRADE.toString()));

            if (uc.isRestoration()) {
                queue.addAll(backupFlow);
            } else {
                // Standard Edition and other editions differ only in the message logged, and both
                // fall through to the flow without GRP.
                if (uc.getDbEdition() == DbEdition.SE_EDITION) {
                    logger.info(AppContext.lang.entxt("RJ_JOB_DB_IS_SE", uc.getDbName()), AppContext.lang.txt("RJ_JOB_DB_IS_SE", uc.getDbName()));
                } else {
                    logger.info(AppContext.lang.entxt("RJ_JOB_DB_NO_BACKUP", uc.getDbName()), AppContext.lang.txt("RJ_JOB_DB_NO_BACKUP", uc.getDbName()));
                }
                queue.addAll(noBackupFlow);
            }

            if (isTargetCDB) {
                queue.add(Stage.NONCDBTOPDB.toString());
            }

        }
        this.wrapper = new ExecutionWrapper(uc,logger,jobId,auto,autoUpgrade);
        // Built last because it needs the completed queue and the wrapper created just above.
        this.dpe = new DeployExecuteHelper(uc,jobId, logger, queue, wrapper);


    }

    @Override
    public void exec() throws AutoUpgException {
        dpe.executeStages();
    }

    public void killJob() throws AutoUpgException {
        dpe.killStage();
    }

}
