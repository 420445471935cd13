/*
 * The facts of a database read once before a run of checks or fixups: the database version, the
 * target release constants and the init parameters of each container. The checks read the
 * constants through ChecksEngine.val, and the PL/SQL of the checks names them as tokens that the
 * engine replaces. Queries run through the source home for the pre-upgrade stages and through the
 * target home for the post-upgrade ones. The parameters of the containers are read in parallel on
 * an executor kept per database, so a stopped job can shut it down.
 */
package oracle.upgrade.commons.dbinspector;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

public final class SteadyData {

    /**
     * Database name to the executor of its latest snapshot.
     */
    private static final Map<String, ExecutorService> EXECUTORS = new ConcurrentHashMap<>();
    private static final String DELIMITER = ":_:";

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final ExecuteSql sql;
    private final Map<String, Object> constants = new HashMap<>();
    /**
     * Container name (the database name for a non-CDB) to its parameters by lower-case name.
     */
    private final Map<String, Map<String, Parameter>> parameters = new HashMap<>();

    private SteadyData(UpgradeConfig uc, UpgLogger logger, Stage stage) {
        this.uc = uc;
        this.logger = logger;
        this.sql = ChecksEngine.isTargetStage(stage) ? ExecuteSql.execFromTarget(logger, uc) : ExecuteSql.execFromSource(logger, uc);
    }

    /**
     * Reads the snapshot from the database.
     *
     * @throws Exception when the version or the parameters cannot be read
     */
    public static SteadyData newInstance(UpgradeConfig uc, UpgLogger logger, Stage stage) throws Exception {
        SteadyData data = new SteadyData(uc, logger, stage);
        data.readConstants();
        data.readParameters();
        return data;
    }

    private void readConstants() throws SQLException {
        String version = sql.quickSQL("CDB$ROOT", "SELECT version FROM v$instance;").get(0);
        constants.put("DB_VERSION_4_DOTS", Utilities.convert_version_to_n_dots(version, 4));
        constants.put("DB_VERSION_3_DOTS", Utilities.convert_version_to_n_dots(version, 3));
        constants.put("DB_VERSION_1_DOT", Utilities.convert_version_to_n_dots(version, 1));
        // As the upgrade runs them: half the cores, at least two, and one for a non-CDB.
        constants.put("NUM_PDBS_UPG_IN_PARALLEL", String.valueOf(uc.isCdb() ? Math.max(Constants.CPU_CORES, 4) / 2 : 1));
        constants.putAll(new ReleaseConstants(uc.getTargetVersion()).getReleaseConstants());
    }

    private void readParameters() throws Exception {
        List<String> containers = new ArrayList<>();
        if (uc.isCdb()) {
            containers.add("CDB$ROOT");
            containers.addAll(uc.getPdbNamesList());
        } else {
            containers.add(uc.getDbName());
        }
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(Constants.CPU_CORES, containers.size()),
                Utilities.threadPoolFactory(uc.getDbName().toLowerCase() + "-sd"));
        EXECUTORS.put(uc.getDbName(), executor);
        try {
            Map<String, Future<Map<String, Parameter>>> loads = new HashMap<>();
            for (String conName : containers) {
                loads.put(conName, executor.submit(new Callable<Map<String, Parameter>>() {
                    @Override
                    public Map<String, Parameter> call() throws SQLException {
                        return queryParameters(conName);
                    }
                }));
            }
            for (String conName : containers) {
                parameters.put(conName, loads.get(conName).get());
            }
        } finally {
            executor.shutdown();
        }
    }

    private Map<String, Parameter> queryParameters(String conName) throws SQLException {
        Map<String, Parameter> params = new HashMap<>();
        for (String row : sql.quickSQL(conName, "SELECT name||'" + DELIMITER + "'||value FROM v$parameter;")) {
            String[] pair = row.split(DELIMITER, 2);
            if (pair.length == 2) {
                params.put(pair[0].toLowerCase(), new Parameter(pair[1]));
            }
        }
        return params;
    }

    /**
     * Constant name to its value (all values are Strings).
     */
    public Map<String, Object> getConstants() {
        return constants;
    }

    /**
     * @param conName a container, or the database name for a non-CDB
     * @return its parameters by lower-case name; empty for a container not in the snapshot
     */
    public Map<String, Parameter> getMyParameters(String conName) {
        Map<String, Parameter> params = parameters.get(conName);
        return params != null ? params : new HashMap<>();
    }

    /**
     * @return the number of processes of the instance now (not from the snapshot)
     */
    public int getProcessNumber() throws Exception {
        return Integer.parseInt(sql.quickSQL("CDB$ROOT", "SELECT COUNT(*) FROM v$process;").get(0));
    }

    /**
     * @return the executor of the database's latest snapshot, or null when none was taken
     */
    public static ExecutorService getExecutor(String dbName) {
        return EXECUTORS.get(dbName);
    }

    public UpgradeConfig getUpgradeConfig() {
        return uc;
    }

    /**
     * The logger of the run that took the snapshot.
     */
    public UpgLogger getLogger() {
        return logger;
    }
}
