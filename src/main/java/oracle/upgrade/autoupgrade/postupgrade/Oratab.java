/*
 * Points the database's line of the oratab file (SID:home:flag) to the target home. Only the home
 * field of the line whose SID matches is rewritten; comments, other databases and the flag are kept
 * as they are. A SID with no line gets one, with the flag N. The file is written only if it changed,
 * so a resumed job leaves an updated file alone. Windows keeps no oratab, so there the step does
 * nothing. The file is /etc/oratab (/var/opt/oracle/oratab on Solaris) unless the system property
 * upgrade.oratab names another one.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Updates the oratab entry of the database.
 */
public class Oratab extends AbstractPostUpgradeStep {

    /**
     * System property that names the oratab file.
     */
    static final String ORATAB_PROPERTY = "upgrade.oratab";

    public Oratab(UpgradeConfig upgcfg, UpgLogger logger) {
        super(upgcfg, logger, "ORATAB_POSTUPGRADE_MSG", "ORATAB_POSTUPGRADE_DETAILS");
    }

    /**
     * @return the oratab file of this platform, or the one the system property names
     */
    static Path oratabPath() {
        String dflt = System.getProperty("os.name", "").toLowerCase().startsWith("sunos")
                ? "/var/opt/oracle/oratab" : "/etc/oratab";
        return Paths.get(System.getProperty(ORATAB_PROPERTY, dflt));
    }

    @Override
    void runStep() throws AutoUpgException {
        if (Constants.IS_WINDOWS) {
            return;
        }
        Path oratab = oratabPath();
        String sid = upgcfg.getSID();
        String target = upgcfg.getTargetHome();
        List<String> lines;
        try {
            lines = Files.readAllLines(oratab, UTF_8);
        } catch (IOException e) {
            logger.error(AppContext.lang.entxt("ERROR_READING_FILE", oratab, e.getMessage()), e,
                    AppContext.lang.txt("ERROR_READING_FILE", oratab, e.getMessage()));
            throw new AutoUpgException(Constants.ERROR1500 + "#" + e);
        }

        List<String> updated = new ArrayList<>();
        boolean found = false;
        for (String line : lines) {
            String entry = line.trim();
            int homeStart = entry.indexOf(':');
            if (entry.startsWith("#") || homeStart < 0 || !entry.substring(0, homeStart).equals(sid)) {
                updated.add(line);
                continue;
            }
            // Example: "ORCL:/u01/db12:N" becomes "ORCL:/u01/db19:N".
            found = true;
            int homeEnd = entry.indexOf(':', homeStart + 1);
            updated.add(entry.substring(0, homeStart + 1) + target + (homeEnd < 0 ? "" : entry.substring(homeEnd)));
        }
        if (!found) {
            updated.add(sid + ":" + target + ":N");
        }
        if (updated.equals(lines)) {
            return;
        }
        try {
            Files.write(oratab, updated, UTF_8);
        } catch (IOException e) {
            logger.error(AppContext.lang.entxt("ERROR_WRITING_FILE", oratab, e.getMessage()), e,
                    AppContext.lang.txt("ERROR_WRITING_FILE", oratab, e.getMessage()));
            throw new AutoUpgException(Constants.ERROR1500 + "#" + e);
        }
        logger.info(AppContext.lang.entxt("ORATAB_UPDATED", oratab, sid, target),
                AppContext.lang.txt("ORATAB_UPDATED", oratab, sid, target));
    }
}
