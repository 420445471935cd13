/*
 * Carries the network configuration files (sqlnet.ora, tnsnames.ora, listener.ora, ldap.ora) from
 * the source network directory to the target one. Each directory is the TNS_ADMIN of the config,
 * or <home>/network/admin when it is "N/A", as for the wallet copy. A file the target already has is
 * left unchanged, as the wallet copy does; a copied file has every mention of the source home
 * replaced by the target home (listener.ora names the home). A failed file does not stop the
 * others; the step fails at the end with every file that could not be copied.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Copies the network configuration files to the target home.
 */
public class NetworkFiles extends AbstractPostUpgradeStep {

    private static final List<String> NETWORK_FILES = Arrays.asList("sqlnet.ora", "tnsnames.ora", "listener.ora", "ldap.ora");

    public NetworkFiles(UpgradeConfig upgcfg, UpgLogger logger) {
        super(upgcfg, logger, "NETFILES_POSTUPGRADE_MSG", "NETFILES_POSTUPGRADE_DETAILS");
    }

    private static Path networkDir(String tnsAdmin, String home) {
        return "N/A".equals(tnsAdmin) ? Paths.get(home, "network", "admin") : Paths.get(tnsAdmin);
    }

    @Override
    void runStep() throws AutoUpgException {
        Path sourceDir = networkDir(upgcfg.getSourceTnsAdminDir(), upgcfg.getSourceHome());
        Path targetDir = networkDir(upgcfg.getTargetTnsAdminDir(), upgcfg.getTargetHome());
        // A TNS_ADMIN shared by both homes already holds the files.
        if (sourceDir.toAbsolutePath().normalize().equals(targetDir.toAbsolutePath().normalize())) {
            return;
        }
        List<String> failed = new ArrayList<>();
        for (String name : NETWORK_FILES) {
            Path source = sourceDir.resolve(name);
            Path target = targetDir.resolve(name);
            if (!Files.isRegularFile(source)) {
                continue;
            }
            if (Files.exists(target)) {
                logger.info(AppContext.lang.entxt("POSTUPG_FILE_KEPT", target), AppContext.lang.txt("POSTUPG_FILE_KEPT", target));
                continue;
            }
            try {
                logger.info(AppContext.lang.entxt("COPY_FILE", source, target), AppContext.lang.txt("COPY_FILE", source, target));
                String text = new String(Files.readAllBytes(source), UTF_8)
                        .replace(upgcfg.getSourceHome(), upgcfg.getTargetHome());
                Files.createDirectories(targetDir);
                Files.write(target, text.getBytes(UTF_8));
            } catch (IOException e) {
                logger.error(AppContext.lang.entxt("COPY_FILE_FAILED", source, target) + e.getMessage(), e,
                        AppContext.lang.txt("COPY_FILE_FAILED", source, target) + e.getMessage());
                failed.add(name);
            }
        }
        if (!failed.isEmpty()) {
            throw new AutoUpgException(Constants.ERROR1500 + "#" + failed);
        }
    }
}
