/*
 * Starts a Windows service with net start: the source database's service for SOURCE, and the
 * AutoUpgrade service for any other selection.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class StartService extends WindowsWork {

    private final DispatcherHelper dispatcherHelper;
    /**
     * Chosen once in the constructor from selectDB; action never looks at the selection again.
     */
    private final String serviceName;


    public StartService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
        if(selectDB == ExecutionEnv.SelectDB.SOURCE){
            serviceName = sourceSvcName;
        }else{
            serviceName = oracleAutoUpgradeServiceName;
        }
    }

    @Override
    public void action() throws AutoUpgException {

        List<String> runCommand = Arrays.asList("net",
                "start", serviceName);


        dispatcherHelper.getLogger().info(AppContext.lang.entxt("RUNNING_CMD", runCommand.toString()));
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("STARTING_NEW_SERVICE", sourceSvcName));
        // The case-insensitive pattern matches output containing "already" followed later by
        // "started", and is passed to process with ERROR1706#.
        process(runCommand,"success", "ERROR1706#", Pattern.compile("(.*)already(.*)started",Pattern.CASE_INSENSITIVE));
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("NEW_SERVICE_STARTED", sourceSvcName));

    }
}
