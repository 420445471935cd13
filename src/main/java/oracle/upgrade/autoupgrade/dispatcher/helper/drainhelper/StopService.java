/*
 * Stops two Windows services with net stop. First it stops the VSS writer service named after the
 * database. Then it stops the database service, which is sourceSvcName, or the AutoUpgrade service
 * when selectDB is TARGET. Both stops go through the private process overload, which logs the
 * command and delegates to the inherited four-argument process.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class StopService extends WindowsWork {

    private final DispatcherHelper dispatcherHelper;
    private final ExecutionEnv.SelectDB selectDB;

    public StopService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
        this.selectDB = selectDB;
    }

    @Override
    public void action() throws AutoUpgException {

        String dbName = dispatcherHelper.getUc().getDbName();
        String svc = sourceSvcName;
        // For a database named ORCL this gives OracleVssWriterORCL.
        String writerSvc = "OracleVssWriter" + dbName;

        if ( selectDB == ExecutionEnv.SelectDB.TARGET) {
            svc = oracleAutoUpgradeServiceName;
        }

        // The writer is stopped first. If that call throws, the database service stop below is
        // never attempted.
        process(Arrays.asList("net",
                "stop", writerSvc));

        process(Arrays.asList("net",
                "stop", svc));
    }

    private void process(List<String> runCommand) throws AutoUpgException {
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("RUNNING_CMD", runCommand.toString()));
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("STOPPING_WINDOWS_SERVICE", sourceSvcName));
        // Both stops share ERROR1707# and one case-insensitive pattern that matches
        // OracleVssWriter or names of the form Oracle...VSS Writer Service.
        process(runCommand, "success", "ERROR1707#",
                Pattern.compile("OracleVssWriter|Oracle.*VSS\\sWriter\\sService", Pattern.CASE_INSENSITIVE));
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("WINDOWS_SERVICE_STOPPED", sourceSvcName));
    }


}
