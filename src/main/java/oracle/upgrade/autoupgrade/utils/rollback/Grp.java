/*
 * Manages one guaranteed restore point per database job: it creates it, flashes the database back
 * to it, and drops it. Every operation uses the same name, built from a fixed prefix and the
 * source database name, so separate instances for the same database address the same restore
 * point. createGRP first checks archive log mode and a recovery file destination, then drops any
 * existing point before creating a new one. Progress for the GRP stage is pushed into the job's
 * shared progress object and into a JSON status via ManageStatus. The container's point name is
 * registered or removed through the inherited addGrpName and rmGrpName.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.StageGRPProgress;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The Grp class provides functionalities to create, restore, and delete a Guaranteed Restore Point (GRP)
 *
 */
public class Grp extends BackBone {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final ExecuteSql sql;
    private final ManageStatus manageStatus;
    /**
     * Fixed for the life of the instance; create, drop and restore all target this one name.
     */
    private final String grpName;
    private final AutoJobProgress progress;
    private final StageGRPProgress grpProgress;


    /**
     * Constructor for the Grp class which implements the {@link #createGRP(String)}, {@link #restoreGRP(String)},
     * and {@link #dropGRP(String, Optional)} methods of the AutoUpgrade Guaranteed Restore Point (GRP) utility.
     *
     * @param uc      The {@link UpgradeConfig} instance.
     * @param logger  The {@link UpgLogger} instance.
     * @param jobId   The current job identifier.
     */
    public Grp(UpgradeConfig uc, UpgLogger logger, int jobId) {

        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.manageStatus = ManageStatus.getInstance();
        // Bound to the source database; dropGRP may run against the target instead.
        this.sql = ExecuteSql.execFromSource(logger, uc);
        this.grpName = "AUTOUPGRADE_221145114461854_" + uc.getDbName();
        // Looked up by database name and may be null when no job progress exists; updateProgress
        // then does nothing.
        this.progress = manageStatus.getManageProgress().getProgress().getJob(uc.getDbName());
        if (progress != null)
            this.grpProgress = (StageGRPProgress) progress.getStageProgress(Stage.GRP.name());
        else
            this.grpProgress = null;
    }


    /**
     * Creates a Guaranteed Restore Point.
     *
     * @param conName the target container.
     * @throws AutoUpgException If an error occur while updating the status or while creating the GRP.
     */
    public void createGRP(String conName) throws AutoUpgException {

        logger.info(AppContext.lang.entxt("START"));
        // Marks the GRP stage as not yet successful before any check runs, so an early exception
        // leaves it at 0.
        updateProgress(0, "");

        // dropGRP applies the same upper-casing, so the key passed to addGrpName and later to
        // rmGrpName is the same whether the caller wrote cdb$root or CDB$ROOT.
        conName = conName.toUpperCase();

//      Check that the database is in archive log mode and has a recovery file destination.
        if (!isDbReadyToCreateGrp(conName))
            throw new AutoUpgException(Constants.ERROR1402);


//        Delete the GRP point if already exist  and get ready to create the GRP.
        if (!dropGRP(conName, Optional.empty()))
            throw new AutoUpgException(Constants.ERROR1403);

        // Runs only after the drop above, which ignores a missing point, so on a first run the
        // drop succeeds and creation proceeds without colliding with a leftover point of the same
        // name.
        String sqlCode = "CREATE RESTORE POINT " + this.grpName + " GUARANTEE FLASHBACK DATABASE;";
        try {
            sql.quickSQL(conName, sqlCode);
        } catch (SQLException e) {
            // On failure the error is logged, the progress is set to 0 with the database message,
            // and a JSON status with code 1 and the error flag set is written before ERROR2000 is
            // raised.
            logger.error(AppContext.lang.entxt("GRP_CREATION_FAILED", conName), e,
                    AppContext.lang.txt("GRP_CREATION_FAILED", conName));
            logger.debug(AppContext.lang.entxt("SQLEXCEPTION") + e.getMessage());
            updateDetails(AppContext.lang.txt("GRP_CREATION_FAILED", conName));
            updateProgress(0, e.getMessage());
            manageStatus.writeJsonStatus(logger, uc.getDbName().toUpperCase(), Stage.GRP.name(), 1, null,
                    AppContext.lang.entxt("GRP_CREATION_FAILED", conName), AppContext.lang.txt("NONE"),
                    AppContext.lang.txt("NONE"), true, e.getMessage());
            throw new AutoUpgException(Constants.ERROR2000);
        }
        logger.info(AppContext.lang.entxt("GRP_ADD", this.grpName, this.getJob().getJobId()));
        // The name is registered only after the create statement succeeded, so a failed create
        // registers nothing.
        this.addGrpName(conName, this.grpName);
        updateProgress(1, "");
        // A successful create writes a JSON status with code 0 and the error flag false, mirroring
        // the failure call above.
        manageStatus.writeJsonStatus(logger, uc.getDbName().toUpperCase(), Stage.GRP.name(), 0, null,
                AppContext.lang.txt("NONE"), AppContext.lang.txt("NONE"),
                AppContext.lang.txt("RETURN_SUCCESS"), false, AppContext.lang.txt("NONE"));
        logger.info(AppContext.lang.entxt("GRP_CREATION_SUCCESSFUL", conName, this.grpName),
                AppContext.lang.txt("GRP_CREATION_SUCCESSFUL", conName, this.grpName));
        updateDetails(AppContext.lang.txt("GRP_CREATION_SUCCESSFUL"));
        logger.info(AppContext.lang.entxt("STOP"));
    }


    /**
     * @return A list of the restore points in the source database.
     */
    private List<String> getGrps() {
        // Oldest first; the query runs with a null container argument, and the result is used only
        // for the log line in restoreGRP.
        String query = "select name from v$restore_point order by time asc;";
        List<String> result = new ArrayList<>();
        try {
            // On an SQLException the empty list from the initialisation is returned, so the log
            // shows [] rather than failing the restore.
            result = sql.quickSQL(null, query);
        } catch (SQLException e) {
            logger.error(AppContext.lang.entxt("SQLEXCEPTION"));
            logger.debug(e.getMessage());
        }
        return result;
    }


    /**
     * Restores the Guaranteed Restore Point for the given container.
     *
     * @param conName the container to restore the GRP.
     * @throws AutoUpgException If the database is not ready or the recovery fails.
     */
    void restoreGRP(String conName) throws AutoUpgException {
        logger.info(AppContext.lang.entxt("START"));
        logger.info(AppContext.lang.entxt("REST_GRPS_FOUND", this.getGrps().toString(),
                this.getJob().getJobId(), this.uc.getDbName()));
        String recoverSql = "flashback database to restore point " + this.grpName + ";";
        try {
            // The readiness check throws AutoUpgException itself; that exception is not caught by
            // the SQLException handler below and propagates unchanged.
            if (!this.isDbReadyToRestoreGrp(uc, conName)) {
                throw new AutoUpgException(Constants.ERROR2002);
            }
            sql.quickSQL(conName, recoverSql, 3600000L);
        } catch (SQLException e) {
            logger.error(AppContext.lang.entxt("GRP_RECOVER_FAILED"), e,
                    AppContext.lang.txt("GRP_RECOVER_FAILED"));
            logger.debug(AppContext.lang.entxt("GRP_RECOVER_FAILED"));
            // SQL errors from the flashback are converted to ERROR2002, while readiness failures
            // arrive as ERROR2003 from the check.
            throw new AutoUpgException(Constants.ERROR2002);
        }
        logger.info(AppContext.lang.entxt("GRP_RECOVER_SUCCESSFUL", conName, this.grpName),
                AppContext.lang.txt("GRP_RECOVER_SUCCESSFUL", conName, this.grpName));
        logger.info(AppContext.lang.entxt("STOP"));
    }


    /**
     * Checks if the target database is ready to restore the Guaranteed Restore Point.
     *
     * @param uc       The {@link UpgradeConfig} instance.
     * @param conName  The name of the container.
     * @return         true if the database is ready.
     * @throws AutoUpgException If the database status or open mode is not valid for restoration.
     */
    private boolean isDbReadyToRestoreGrp(UpgradeConfig uc, String conName) throws AutoUpgException {
        logger.info(AppContext.lang.entxt("START"));
        // In a CDB only CDB$ROOT passes this check; for example conName "PDB1" in a CDB throws
        // ERROR2003 before any database query.
        if (uc.isCdb() && !conName.equals("CDB$ROOT")) {
            throw new AutoUpgException(Constants.ERROR2003);
        }

        Database database = Database.useSource(logger, uc, this.getJob().getStageName());
        DBStatus dbStatus = database.getDbStatus();

        // The database must be MOUNTED; any other status, such as open read write, ends in
        // ERROR2003.
        if (dbStatus != DBStatus.MOUNTED) {
            logger.warn(AppContext.lang.entxt("GRP_RECOVER_INV_DB_SATE", conName),
                    AppContext.lang.txt("GRP_RECOVER_INV_DB_SATE", conName));
            logger.debug(conName + " is not ready to recover");
            logger.info(AppContext.lang.entxt("STOP"));
            throw new AutoUpgException(Constants.ERROR2003);
        }

        if (uc.isCdb() && (uc.isContainerPDB(conName) || conName.equals("PDB$SEED"))) {
            DBOpenMode rootStatus;
            DBStatus conStatus;
            try {
                rootStatus = database.getDbOpenMode();
                conStatus = database.getDbStatus(conName);
            } catch (AutoUpgException e) {
                logger.error(AppContext.lang.entxt("INVALID_CONTAINER", conName),
                        AppContext.lang.txt("INVALID_CONTAINER", conName));
                throw new AutoUpgException(Constants.ERROR2003);
            }
            logger.debug("CDB$ROOT [" + rootStatus + "] " + conName + "[" + conStatus + "]");
            // Both conditions must hold: root open READ_WRITE and the container only MOUNTED; any
            // other pair throws ERROR2003.
            if (! (rootStatus == DBOpenMode.READ_WRITE &&
                    conStatus == DBStatus.MOUNTED)) {
                logger.warn(AppContext.lang.entxt("GRP_RECOVER_INV_SATE", rootStatus, conName, conStatus));
                logger.info(AppContext.lang.entxt("STOP"));
                throw new AutoUpgException(Constants.ERROR2003);
            }
        }
        logger.info(AppContext.lang.entxt("STOP"));
        // Only true is returned; every failing check throws instead, so callers learn the reason
        // from the error code.
        return true;
    }


    /**
     * Drops the Guaranteed Restore Point for the given container.
     *
     * @param conName    The name of the container.
     * @param targetOpt  An optional flag indicating whether the drop operation is on the target database.
     * @return           true if the Guaranteed Restore Point is successfully dropped.
     * @throws AutoUpgException If there is a problem dropping the GRP.
     */
    public boolean dropGRP(String conName, Optional<String> targetOpt) throws AutoUpgException {
        logger.info(AppContext.lang.entxt("START"));
            conName = conName.toUpperCase();
        // The anonymous block makes the drop idempotent: error -38780 is swallowed as the inline
        // comment notes, so dropping a point that is not there succeeds, while any other error is
        // re-raised. The trailing slash line ends the PL/SQL block.
        String sqlCode = String.join("\n",
                "BEGIN",
                "   EXECUTE IMMEDIATE 'DROP RESTORE POINT " + this.grpName + "';",
                "EXCEPTION WHEN OTHERS THEN",
                "   IF SQLCODE = -38780 THEN",
                "     NULL;-- RESTORE POINT DOES NOT EXIST.",
                "   ELSE",
                "     RAISE;",
                "   END IF;",
                "END;",
                "/");

        try {
            // Only whether targetOpt is present matters; its value is not read. When it is
            // present, a new executor for the target database is created for this one statement.
            if (!targetOpt.isPresent())
                sql.quickSQL(conName, sqlCode);
            else
                ExecuteSql.execFromTarget(logger, uc).quickSQL(conName, sqlCode);
        } catch (SQLException e) {
            logger.error(AppContext.lang.entxt("GRP_REMOVAL_FAILED", conName, grpName), e,
                    AppContext.lang.txt("GRP_REMOVAL_FAILED", conName, grpName));
            // Failures are recorded through updateMessage, while success below uses updateDetails.
            updateMessage(AppContext.lang.txt("GRP_REMOVAL_FAILED", conName, grpName));
            throw new AutoUpgException(Constants.ERROR2001);
        }
        // The registered name is removed only after the drop statement completed.
        this.rmGrpName(conName);
        logger.info(AppContext.lang.entxt("GRP_REMOVAL_SUCCESSFUL", conName, grpName),
                AppContext.lang.txt("GRP_REMOVAL_SUCCESSFUL", conName, grpName));
        updateDetails(AppContext.lang.txt("GRP_REMOVAL_SUCCESSFUL", conName, grpName));
        logger.info(AppContext.lang.entxt("STOP"));
        // Returns true on every normal exit; failures are reported by throwing ERROR2001.
        return true;
    }

    /**
     * @param conName the container to run the check.
     * @return true of the database is ready to create the GRP
     */
    private boolean isDbReadyToCreateGrp(String conName) {
        boolean isRetStat = false;
//      To create GUARANTEE restore point we need :
//      1- To be in archive log
//      2- Have a recovery file_dest
        if (!isDbInArchiveMode(conName)) {
            return false;
        }
        isRetStat = isRecoveryFileDest(conName);
        return isRetStat;
    }

    /**
     * Checks if a given database is in archive mode
     * @param conName the container to check.
     * @return true if the DB is in archive mode
     */
    private boolean isDbInArchiveMode(String conName) {
        boolean isRetStat;
        String sqlCode="select log_mode from v$database;";
        String log_mode = sql.simpleQueryNoError(conName,sqlCode);
        // Only the exact value ARCHIVELOG counts; NOARCHIVELOG or a null result from a failed
        // query both give false.
        if (log_mode != null && log_mode.equals("ARCHIVELOG")) {
            isRetStat = true;
        } else {
            isRetStat = false;
            logger.error(AppContext.lang.entxt("GRP_IS_NOT_READY_TO_BE_CREATED"),
                    AppContext.lang.txt("GRP_IS_NOT_READY_TO_BE_CREATED"));

        }
        return isRetStat;
    }

    /**
     * @param conName the container to check.
     * @return true if the container have a recovery file dest defined.
     */
    private boolean isRecoveryFileDest(String conName) {
        boolean isRetStat;
        String recoveryFileDest = sql.simpleQueryNoError(conName,
                "select count(*) FROM V$RECOVERY_FILE_DEST WHERE NAME IS NOT NULL;");
        // The count arrives as text: null or "0" means no destination and gives false, while "1"
        // or more gives true.
        if (recoveryFileDest!=null && !recoveryFileDest.equals("0")) {
            isRetStat = true;
        } else {
            logger.error(AppContext.lang.entxt("GRP_NO_RECOVERY_FILE_DEST"),
                    AppContext.lang.txt("GRP_NO_RECOVERY_FILE_DEST"));
            isRetStat = false;
        }
        return isRetStat;
    }


    /**
     * Updates the GRP stage progress of the job. The job progress may not exist, in which
     * case the update is skipped.
     *
     * @param status Status. 1-OK. 0- NOK
     * @param additionalInfo Detailed information
     */
    private void updateProgress(int status, String additionalInfo) {
        // The current stage is set to GRP whenever job progress exists, even if the GRP stage
        // progress is missing.
        if (progress != null) {
            progress.setCurrentStage(Stage.GRP.toString());
            if (grpProgress != null)
                grpProgress.update(status, additionalInfo);
        }
    }

}
