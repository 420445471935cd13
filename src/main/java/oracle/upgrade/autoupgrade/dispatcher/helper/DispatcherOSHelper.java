/*
 * Manages the parameter file init<SID>.ora in a directory: copying one in from a source directory
 * when it is absent, and deleting it once the upgrade is done. Both static methods build the path
 * with getPfileName from the same UpgradeConfig, so the file copied by copyPfile is the one
 * removePfileAfterDbUpgrade later deletes when given the same directory. The class holds no state.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DispatcherOSHelper {

    // Copy the pfile if not exists
    public static boolean copyPfile(String sourcePath, String targetPath, String duringUpgradePfile,
                                    UpgradeConfig uc,
                                    UpgLogger logger) throws AutoUpgException {
        // For targetPath /u01/dbs and SID ORCL this is /u01/dbs/initORCL.ora; the source file is
        // duringUpgradePfile under sourcePath, so its name can differ.
        String pFileName = targetPath + Constants.FILE_SEP + getPfileName(uc);
        File fileTarget = new File(pFileName);
        boolean pfileExists = false;

        logger.info(AppContext.lang.entxt("START"));

        logger.info(AppContext.lang.entxt("DISPATCHER_OS_NAME_PFILE", pFileName));

        // An existing target is left untouched and gives false, so the caller does not delete it
        // later; only a copy gives true, and a failed copy throws.
        if (!fileTarget.exists()) {
            logger.info(AppContext.lang.entxt("DISPATCHER_OS_NOT_FOUND_PFILE"));
            Path source = Paths.get(sourcePath + Constants.FILE_SEP + duringUpgradePfile);
            Path target = Paths.get(fileTarget.toURI());

            try {
                logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("DISPATCHER_OS_COPY_PFILE", source.toString(), target.toString()));
                // Files.copy without options throws if the target exists by now, and that
                // IOException is wrapped below.
                Files.copy(source, target);
                logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("DISPATCHER_OS_COPY_PFILE", source.toString(), target.toString()));
                pfileExists = true;
            } catch (IOException e) {
                logger.info(AppContext.lang.entxt("DISPATCHER_OS_PFILE_ERROR", e.getMessage()));
                // The failure is logged at info level and rethrown as ERROR1600, a '#', then the
                // I/O message.
                throw new AutoUpgException(Constants.ERROR1600 + "#" + e.getMessage());
            }
        } else {
            logger.info(AppContext.lang.entxt("DISPATCHER_OS_FOUND_PFILE"));
        }
        logger.info(AppContext.lang.entxt("STOP"));
        return pfileExists;
    }


    private static String getPfileName(UpgradeConfig uc) {
        return "init" + uc.getSID() + ".ora";
    }


    // Remove the pfile
    public static void removePfileAfterDbUpgrade(String path, UpgradeConfig uc, UpgLogger logger) {
        // Missing files are skipped silently. A false result from delete raises nothing, so END is
        // logged either way; thrown exceptions are logged at info level and the method returns
        // normally.
        String fileName = path + Constants.FILE_SEP + getPfileName(uc);
        File file = new File(fileName);

        logger.info(AppContext.lang.entxt("START"));

        logger.info(AppContext.lang.entxt("DISPATCHER_OS_NAME_PFILE", fileName));
        try {
            if (file.exists()) {
                logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("DISPATCHER_OS_DELETED_PFILE", fileName));
                file.delete();
                logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("DISPATCHER_OS_DELETED_PFILE", fileName));
            }
        } catch (Exception e) {
            logger.info(AppContext.lang.entxt("DISPATCHER_OS_DELETE_PFILE", fileName), e);
        }

        logger.info(AppContext.lang.entxt("END"));
    }
}
