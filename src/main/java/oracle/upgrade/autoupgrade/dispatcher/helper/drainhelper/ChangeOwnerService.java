/*
 * Switches the source database's Windows service to run under the LocalSystem account with sc
 * config, as one WindowsWork step.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class ChangeOwnerService extends WindowsWork {

    private final DispatcherHelper dispatcherHelper;
    private final ExecutionEnv.SelectDB selectDB;

    public ChangeOwnerService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper,selectDB);
        this.selectDB = selectDB;
        this.dispatcherHelper = dispatcherHelper;
    }

    @Override
    public void action() throws AutoUpgException {
        List<String> runCommand = new ArrayList<>();
        // The sc command is first written to a command file tagged changeownerservice. If a file
        // name comes back, only that file is run. Otherwise the same sc arguments are run
        // directly, with the quoted service name kept as a single argument.
        String cmdFileName = new CreateWindowsCommandFile(dispatcherHelper, selectDB).createWindowsCmdFile(
                "sc config \"" + sourceSvcName + "\" obj= \"LocalSystem\"","changeownerservice");
        if (cmdFileName != null) {
            runCommand.addAll(Arrays.asList(cmdFileName));
        }else {
            runCommand.addAll(Arrays.asList("sc", "config", "\"" + sourceSvcName + "\"", "obj= \"LocalSystem\""));
        }
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("RUNNING_CMD", runCommand.toString()));
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("CHANGE_SERVICE_OWNER", sourceSvcName));
        // ERROR1705 is passed with no tolerated-output pattern. The OK message below is logged
        // only if process returns without throwing.
        process(runCommand, "success", Constants.ERROR1705, null);
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("CHANGE_SERVICE_OWNER_OK", sourceSvcName));

    }
}
