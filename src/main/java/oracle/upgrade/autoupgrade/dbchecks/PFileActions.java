/*
 * Manages three parameter files for the instance: one for before, one for during and one for after
 * the upgrade, all kept in the job's temporary directory. createPFiles builds the before file
 * through PFileReplicator and seeds the other two as copies of it. updatePFiles regenerates all
 * three when a set is incomplete or stale, and customPFiles applies the configured global and
 * local add and delete lists to the during and after files. removeHiddenParameters strips
 * underscore parameters from those two, and nothing here edits the before file after it is
 * created.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.io.PFileReplicator;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Has actions to deal with the pfiles.
 */
class PFileActions {

    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final String duringUpgPFile;
    private final String afterUpgPFile;
    private final String beforeUpgPFile;

    PFileActions(final UpgradeConfig uc,
                 final UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
        // Each path is the temp dir, a separator, the scope's file name prefix, the SID and .ora;
        // for SID orcl and prefix p the file name is porcl.ora.
        beforeUpgPFile = uc.path(Directories.TEMP_DIR.name()) +
                Constants.FILE_SEP +
                PFileScope.BEFORE_UPGRADE.getFileNamePrefix()+uc.getSID()+".ora";

        duringUpgPFile = uc.path(Directories.TEMP_DIR.name()) +
                Constants.FILE_SEP +
                PFileScope.DURING_UPGRADE.getFileNamePrefix()+uc.getSID()+".ora";

        afterUpgPFile = uc.path(Directories.TEMP_DIR.name()) +
                Constants.FILE_SEP +
                PFileScope.AFTER_UPGRADE.getFileNamePrefix()+uc.getSID()+".ora";
    }

    /**
     * Creates the pfiles for the before, during and after upgrade situations.
     *
     * @throws IOException If there is an error creating the file on disk.
     */
    void createPFiles() throws IOException {
        // No pfiles are made in UPGRADE deploy mode. Each file is created only when missing, so
        // existing files are kept as they are. The during and after files start as copies of the
        // before file.
        if (AutoUpgMain.settings.getDepMode() == DeployMode.UPGRADE) {
            return;
        }
        File before = new File(beforeUpgPFile);
        if (!before.exists()) {
            PFileReplicator pfrBeforeUpg = new PFileReplicator(
                    uc, logger, beforeUpgPFile);
            // The replicator returns the path it wrote, which replaces the planned before path as
            // the source for the two copies.
            before = new File(pfrBeforeUpg.createPFile());
        }
        File during = new File(duringUpgPFile);
        if (!during.exists()) {
            Files.copy(before.toPath(), during.toPath());
        }
        File after = new File(afterUpgPFile);
        if (!after.exists()) {
            Files.copy(before.toPath(), after.toPath());
        }
    }

    /**
     * Recreates the pfiles if any of them is missing or older than 3 days.
     *
     * @throws IOException If there is an error rewriting the file on disk.
     */
    void updatePFiles() throws IOException {
        logger.info(AppContext.lang.entxt("START"));
        File before = new File(beforeUpgPFile);
        File during = new File(duringUpgPFile);
        File after = new File(afterUpgPFile);

        // 3 * 24 * 3600 * 1000L is 259,200,000 ms, which is three days. The int part 259,200 is
        // widened to long before the last multiply, so the product cannot overflow. A file
        // modified 4 days ago is 345,600,000 ms old and triggers regeneration.
        if (before.exists() && during.exists() && after.exists()) {
            long lastModified = before.lastModified();
            long lastModified1 = during.lastModified();
            long lastModified2 = after.lastModified();
            long current = System.currentTimeMillis();
            if ((current - lastModified) > 3 * 24 * 3600 * 1000L ||
                    (current - lastModified1) > 3 * 24 * 3600 * 1000L ||
                    (current - lastModified2) > 3 * 24 * 3600 * 1000L) {
                // Files exist but the last modification date is older than
                // 3 days, and we need to update it.
                deletePFile(beforeUpgPFile);
                // The during and after files are deleted too, because createPFiles skips any file
                // that exists and would otherwise keep the old copies.
                deletePFile(duringUpgPFile);
                deletePFile(afterUpgPFile);
                createPFiles();
            }

        } else {
            // Make sure none of the files exist before we create a new one.
            deletePFile(beforeUpgPFile);
            deletePFile(duringUpgPFile);
            deletePFile(afterUpgPFile);
            createPFiles();
        }
        logger.info(AppContext.lang.entxt("STOP"));
    }

    private void deletePFile(final String pFile) {
        File file = new File(pFile);
        // A file that cannot be deleted only raises a warning. createPFiles will then leave it in
        // place because it still exists.
        if (file.exists() && !file.delete()) {
            logger.warn(AppContext.lang.entxt(
                    "ERROR_DELETING_FILE", file.getAbsoluteFile()),
                    AppContext.lang.txt("ERROR_DELETING_FILE", file.getAbsoluteFile()));
        }
    }

    /**
     * Applies the during-upgrade change lists, then the after-upgrade ones. A failure on the first
     * is logged at info level and does not stop the second, and no result reaches the caller.
     */
    void customPFiles() {
        boolean isSuccess = true;
        logger.info(AppContext.lang.entxt("START"));
        isSuccess = customPFileChanges(
                                            false,
                                            uc.getGlobalDelDuringUpgradePFile() ,
                                            uc.getGlobalAddDuringUpgradePFile(),
                                            uc.getLocalDelDuringUpgradePFile(),
                                            uc.getLocalAddDuringUpgradePFile() );
        if (!isSuccess) {
            logger.info(AppContext.lang.entxt(
                    "CUSTOM_PFILE_CHANGES_ERROR", duringUpgPFile),
                    AppContext.lang.txt("CUSTOM_PFILE_CHANGES_ERROR", duringUpgPFile));
        }
        isSuccess = customPFileChanges(
                                            true,
                                            uc.getGlobalDelAfterUpgradePFile(),
                                            uc.getGlobalAddAfterUpgradePFile(),
                                            uc.getLocalDelAfterUpgradePFile(),
                                            uc.getLocalAddAfterUpgradePFile() );
        if (!isSuccess) {
            logger.info(AppContext.lang.entxt(
                    "CUSTOM_PFILE_CHANGES_ERROR", afterUpgPFile),
                    AppContext.lang.txt("CUSTOM_PFILE_CHANGES_ERROR", afterUpgPFile));
        }
        logger.info(AppContext.lang.entxt("STOP"));
    }

    private boolean customPFileChanges(boolean isAfterUpgradePFile,
                                  String globalDelPFile,
                                  String globalAddPFile,
                                  String localDelPFile,
                                  String localAddPFile) {
        logger.info(AppContext.lang.entxt("START"));
        // With no change lists configured, the file is left untouched and success is returned. A
        // missing target file also counts as success. An exception from PFileManager is logged and
        // returns false.
        if (globalDelPFile==null && globalAddPFile==null && localDelPFile==null && localAddPFile==null)
            return true;
        File upgPFile;
        if (isAfterUpgradePFile) {
            upgPFile = new File(afterUpgPFile);
        } else {
            upgPFile = new File(duringUpgPFile);
        }

        if (upgPFile.exists()) {
            PFileManager pfUpgPFile = PFileManager.newInstance(upgPFile, logger, uc.getInstanceName());
            try {
                return pfUpgPFile.addCustomPFileChanges(
                        globalDelPFile,
                        globalAddPFile,
                        localDelPFile,
                        localAddPFile);
            } catch (Exception e) {
                logger.error(AppContext.lang.entxt("EXCEPTION_ERROR"), e,
                        AppContext.lang.txt("EXCEPTION_ERROR"));
                return false;
            }
        }
        logger.info(AppContext.lang.entxt("STOP"));
        return true;
    }

    void removeHiddenParameters() {
        if (!uc.isRemoveUnderscoreParameters())
            return;

        // Only the during and after files are stripped, so the before file keeps its underscore
        // parameters.
        List<String> pfiles = Arrays.asList(
                duringUpgPFile,
                afterUpgPFile
        );

        for (String pfile : pfiles) {
            PFileManager manager =PFileManager.newInstanceWithoutInstanceName(new File(pfile), logger);
            manager.removeHiddenParameters();
        }
    }

    String getDuringUpgPFile() {
        return duringUpgPFile;
    }

    String getAfterUpgPFile() {
        return afterUpgPFile;
    }

    String getBeforeUpgPFile() {
        return beforeUpgPFile;
    }
}
