/*
 * Check made before any job is launched: the database a job will work on must answer a query and
 * report its instance OPEN. It asks the source home, or the target home in UPGRADE mode, where the
 * database runs from the target. Each database that fails is named in getInvDatabases.
 */
package oracle.upgrade.commons.helpers;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

public final class PreBootDBHealth {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final DeployMode mode;
    private final List<String> invDatabases = new ArrayList<>();

    public PreBootDBHealth(UpgradeConfig uc, UpgLogger logger, DeployMode mode) {
        this.uc = uc;
        this.logger = logger;
        this.mode = mode;
    }

    /**
     * @return true when the database is up and open
     */
    public boolean verifyDatabases() {
        final ExecuteSql sql = mode == DeployMode.UPGRADE ? ExecuteSql.execFromTarget(logger, uc)
                : ExecuteSql.execFromSource(logger, uc);
        // A failed query and an empty answer both come back as null.
        final String status = sql.simpleQueryNoError("select status from v$instance;");
        if (status == null || !status.trim().toUpperCase().startsWith("OPEN")) {
            invDatabases.add(uc.getDbName());
        }
        return invDatabases.isEmpty();
    }

    public List<String> getInvDatabases() {
        return invDatabases;
    }
}
