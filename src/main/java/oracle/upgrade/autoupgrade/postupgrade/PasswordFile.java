/*
 * Carries the password file of the database, <home>/dbs/orapw<SID> (<home>\database\PWD<SID>.ora
 * on Windows), from the source home to the target home. A database without a password file in the
 * source home has nothing to carry; a file the target home already has is left unchanged, as the
 * wallet copy does. The copy keeps the file's attributes, so its restricted permissions too.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Copies the password file to the target home.
 */
public class PasswordFile extends AbstractPostUpgradeStep {

    public PasswordFile(UpgradeConfig upgcfg, UpgLogger logger) {
        super(upgcfg, logger, "PWFILE_POSTUPGRADE_MSG", "PWFILE_POSTUPGRADE_DETAILS");
    }

    private Path passwordFile(String home) {
        String name = Constants.IS_WINDOWS ? "PWD" + upgcfg.getSID() + ".ora" : "orapw" + upgcfg.getSID();
        return Paths.get(home + Constants.pfileForTZUpgPath, name);
    }

    @Override
    void runStep() throws AutoUpgException {
        Path source = passwordFile(upgcfg.getSourceHome());
        Path target = passwordFile(upgcfg.getTargetHome());
        if (!Files.isRegularFile(source)) {
            logger.info(AppContext.lang.entxt("POSTUPG_FILE_ABSENT", source), AppContext.lang.txt("POSTUPG_FILE_ABSENT", source));
            return;
        }
        if (Files.exists(target)) {
            logger.info(AppContext.lang.entxt("POSTUPG_FILE_KEPT", target), AppContext.lang.txt("POSTUPG_FILE_KEPT", target));
            return;
        }
        try {
            logger.info(AppContext.lang.entxt("COPY_FILE", source, target), AppContext.lang.txt("COPY_FILE", source, target));
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException e) {
            logger.error(AppContext.lang.entxt("COPY_FILE_FAILED", source, target) + e.getMessage(), e,
                    AppContext.lang.txt("COPY_FILE_FAILED", source, target) + e.getMessage());
            throw new AutoUpgException(Constants.ERROR1500 + "#" + e);
        }
    }
}
