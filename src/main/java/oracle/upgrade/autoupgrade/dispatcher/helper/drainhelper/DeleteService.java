/*
 * Removes the AutoUpgrade Windows service with sc delete, after first trying to stop it.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class DeleteService extends WindowsWork {

    private final ExecutionEnv.SelectDB selectDB;
    private final DispatcherHelper dispatcherHelper;

    public DeleteService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
        this.selectDB = selectDB;

    }

    @Override
    public void action() throws AutoUpgException {

        List<String> runCommand = Arrays.asList("sc",
                "delete", oracleAutoUpgradeServiceName);

        dispatcherHelper.getLogger().info(AppContext.lang.entxt("RUNNING_CMD", runCommand.toString()));

        try {
            // Using TARGET makes StopService act on the AutoUpgrade service, the same one deleted
            // below; it stops the VSS writer service first. A failed stop is ignored, so the
            // delete is still attempted.
            StopService stopService = new StopService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET);
            stopService.action();
        } catch (AutoUpgException e) {
            //Swallow the error in this case.
        }
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("DELETE_SERVICE"));
        // Unlike the other steps, the expected word is "delete". The case-insensitive "exist"
        // pattern is paired with ERROR1702#.
        process(runCommand, "delete", "ERROR1702#", Pattern.compile("(.*)exist(.*)",Pattern.CASE_INSENSITIVE));
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("WINDOWS_SERVICE_DELETED", oraSvc));

    }
}
