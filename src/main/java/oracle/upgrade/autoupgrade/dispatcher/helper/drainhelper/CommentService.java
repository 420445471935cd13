/*
 * Sets the description of the AutoUpgrade Windows service with sc description; the text names the
 * service and the target version from the upgrade config.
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

public class CommentService extends WindowsWork {

    private final DispatcherHelper dispatcherHelper;

    public CommentService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
    }

    @Override
    public void action() throws AutoUpgException {
        // The whole description is a single list element, so its spaces stay inside one argument
        // instead of splitting into several.
        List<String> runCommand = new ArrayList<>( Arrays.asList("sc",
                "description", oracleAutoUpgradeServiceName,
                "Creating Oracle Service " + oracleAutoUpgradeServiceName + " in " + dispatcherHelper.getUc().getTargetVersion() + " from AUTOUPGRADE"));

        dispatcherHelper.getLogger().info(AppContext.lang.entxt("RUNNING_CMD", runCommand.toString()));
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("COMMENT_SERVICE", oracleAutoUpgradeServiceName));
        // ERROR1704 is passed with no tolerated pattern. The OK message is logged only if process
        // returns normally.
        process(runCommand, "success", Constants.ERROR1704, null);
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("COMMENT_SERVICE_OK", oracleAutoUpgradeServiceName));

    }
}
