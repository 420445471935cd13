/*
 * Converts a non-CDB database into a pluggable database by running an ordered list of tasks, each
 * handed by exec to an action object from a freshly built NonCDBToPDBBuilder. The constructor
 * picks the list. Same-version conversions whose source home does not start with "11" run only
 * describe, plug-in check, PDB creation and the conversion script. All other jobs first drop the
 * GRP and change compatible. executeNonCDBToPDB runs the list in order and, whether it finishes or
 * throws, removes the tasks that completed, so a later call on the same object starts again at the
 * failed task. Status and progress come from the shared ManageStatus singleton.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class NonCDBToPDB extends BackBone {

    private NonCDBToPDBBuilder nonCDBToPDBBuilder;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final ManageStatus manageStatus;
    /**
     * Pending tasks in run order. The list is passed whole to each builder and only shrinks in the
     * finally block of executeNonCDBToPDB, so during a run it still holds the current task.
     */
    private List<NonCDBEnum> nonCDBEnumList;
    private final AutoJobProgress progress;

    public NonCDBToPDB(final UpgradeConfig uc, final UpgLogger logger, final int jobId) {

        //initialize converttopdb job
        setJobId(jobId);

        this.logger = logger;
        this.uc = uc;
        this.manageStatus = ManageStatus.getInstance();
        // Example: a same-version job whose source home string starts with "12" gets four tasks. A
        // source home starting with "11", or any job that is not same-version, gets all six tasks,
        // with DROPGRP first.
        if (getJob().isSameVerCnvCDB() && !uc.getSourceHome().startsWith("11")) {
            nonCDBEnumList = new ArrayList<>(
                    Arrays.asList(
                            NonCDBEnum.DESCRIBE,
                            NonCDBEnum.CHECKPLUGIN,
                            NonCDBEnum.CREATEPDB,
                            NonCDBEnum.NONCDBTOPDB
                    )
            );
        } else {
            nonCDBEnumList = new ArrayList<>(
                    Arrays.asList(
                            NonCDBEnum.DROPGRP,
                            NonCDBEnum.CHANGECOMPATIBLE,
                            NonCDBEnum.DESCRIBE,
                            NonCDBEnum.CHECKPLUGIN,
                            NonCDBEnum.CREATEPDB,
                            NonCDBEnum.NONCDBTOPDB
                    )
            );
        }
        // Looks up this database's progress entry by database name and marks its current stage as
        // NONCDBTOPDB.
        this.progress = manageStatus.getManageProgress()
                .getProgress().getJob(uc.getDbName());
        this.progress.setCurrentStage(Stage.NONCDBTOPDB.name());
    }

    public void executeNonCDBToPDB() throws AutoUpgException {
        // Completed tasks are only collected here. Removing them from nonCDBEnumList inside the
        // for-each loop would throw ConcurrentModificationException.
        List<NonCDBEnum> removeList = new ArrayList<>();
        try {
            for (NonCDBEnum nonCDBEnum : nonCDBEnumList) {
                exec(nonCDBEnum);
                removeList.add(nonCDBEnum);
            }
        } catch (AutoUpgException aex) {
            throw aex;
        } finally {
            // Example: with six tasks and a failure in DESCRIBE, DROPGRP and CHANGECOMPATIBLE are
            // removed and the exception still propagates. The list left behind is DESCRIBE,
            // CHECKPLUGIN, CREATEPDB, NONCDBTOPDB.
            nonCDBEnumList.removeAll(removeList);
        }
    }

    private void exec(final NonCDBEnum task) throws AutoUpgException {
        // Every task writes to the same noncdb_to_pdb_<dbName>.log in lower case under the
        // NONCDB_TO_PDB_DIR directory. A new logger is built per task, sharing the main logger's
        // local and incident loggers and its debug setting.
        String lName = "noncdb_to_pdb_" + uc.getDbName() + ".log";
        UpgLogger nonCDBToPDBLogger = new UpgLoggerBuilder(uc.path(Directories.NONCDB_TO_PDB_DIR.name()))
                .newAppender(lName.toLowerCase())
                .shareLocalLoggers(logger)
                .shareIncidentLoggers(logger)
                .debug(logger.isDebug())
                .create();
        // The builder is rebuilt for each task from the current list, so its action objects see
        // the latest task list and this task's logger.
        nonCDBToPDBBuilder = new NonCDBToPDBBuilder.NonCDBBuilder()
                .nonCdbEnum(nonCDBEnumList)
                .job(getJob().getJobId())
                .logger(nonCDBToPDBLogger)
                .manageStatus(manageStatus)
                .uc(uc)
                .stage(Stage.NONCDBTOPDB)
                .build();

        logger.info(AppContext.lang.entxt("STARTING_TASK", task.name()), AppContext.lang.txt("STARTING_TASK", task.name()));
        // Each branch sets the status message and logs before and after its action. If the action
        // throws, the end message is never written. A task that matches no branch does nothing but
        // is still counted as completed by the caller.
        if (NonCDBEnum.DROPGRP == task) {
            updateMessage(AppContext.lang.txt("STARTING_DROP_OF_GRP"));
            logger.info(AppContext.lang.txt("STARTING_DROP_OF_GRP"));
            nonCDBToPDBBuilder.getDropGRP().action();
            updateMessage(AppContext.lang.txt("END_DROP_OF_GRP"));
            logger.info(AppContext.lang.txt("END_DROP_OF_GRP"));
        } else if (NonCDBEnum.CHANGECOMPATIBLE == task) {
            updateMessage(AppContext.lang.txt("CHANGING_COMPATIBLE"));
            logger.info(AppContext.lang.txt("CHANGING_COMPATIBLE"));
            nonCDBToPDBBuilder.getChangeCompatible().action();
            updateMessage(AppContext.lang.txt("END_COMPATIBLE"));
            logger.info(AppContext.lang.txt("END_COMPATIBLE"));
        } else if (NonCDBEnum.DESCRIBE == task) {
            updateMessage(AppContext.lang.txt("EXECUTING_DESCRIBE"));
            logger.info(AppContext.lang.txt("EXECUTING_DESCRIBE"));
            nonCDBToPDBBuilder.getPerformDescribe().action();
            updateMessage(AppContext.lang.txt("END_DESCRIBE"));
            logger.info(AppContext.lang.txt("END_DESCRIBE"));
        } else if (NonCDBEnum.CHECKPLUGIN == task) {
            updateMessage(AppContext.lang.txt("CHECK_PLUG_IN_MSG"));
            logger.info(AppContext.lang.txt("CHECK_PLUG_IN_MSG"));
            nonCDBToPDBBuilder.getCheckPluginCompatibilyty().action();
            updateMessage(AppContext.lang.txt("END_PLUG_IN_MSG"));
            logger.info(AppContext.lang.txt("END_PLUG_IN_MSG"));
        } else if (NonCDBEnum.CREATEPDB == task) {
            updateMessage(AppContext.lang.txt("CREATE_PDB"));
            logger.info(AppContext.lang.txt("CREATE_PDB"));
            nonCDBToPDBBuilder.getCreatePluggableDatabase().action();
            updateMessage(AppContext.lang.txt("END_CREATE_PDB"));
            logger.info(AppContext.lang.txt("END_CREATE_PDB"));
        } else if (NonCDBEnum.NONCDBTOPDB == task) {
            updateMessage(AppContext.lang.txt("EXECUTING_NCDB"));
            logger.info(AppContext.lang.txt("EXECUTING_NCDB"));
            nonCDBToPDBBuilder.getNonCDBToPDBSQL().action();
            updateMessage(AppContext.lang.txt("END_NCDB"));
            logger.info(AppContext.lang.txt("END_NCDB"));
        }
    }
}
