/*
 * Creates the AutoUpgrade Windows service. Any existing service of that name is deleted first. The
 * service is then created with sc create and a binary path chosen by selectDB, and started as
 * TARGET. The method waits before it returns. Failures of the delete and start steps are
 * swallowed, so only the create step can throw.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class CreateService extends WindowsWork {

    private final ExecutionEnv.SelectDB selectDB;
    private final DispatcherHelper dispatcherHelper;

    public CreateService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper,selectDB);
        this.dispatcherHelper = dispatcherHelper;
        this.selectDB = selectDB;
    }

    @Override
    public void action() throws AutoUpgException {

        UpgLogger logger      = dispatcherHelper.getLogger();

        // SOURCE uses pathRestore and every other selection uses pathDefault. Quoting keeps a path
        // that contains spaces as one binPath value.
        String pth = selectDB == ExecutionEnv.SelectDB.SOURCE ? "\"" + pathRestore + "\"" : "\"" + pathDefault + "\"";
        Optional<String> oraSid = Optional.of(oracleAutoUpgradeServiceName);

        try {

            // Deleting first clears any service left under the same name. An AutoUpgException, for
            // example when no such service exists, is ignored.
            DeleteService deleteService = new DeleteService(dispatcherHelper , selectDB);
            deleteService.action();

        } catch (AutoUpgException e) {
            //Swallow the error in this case.
        }

        List<String> runCommand = new ArrayList<>( Arrays.asList("sc",
                "create", "\"" + oracleAutoUpgradeServiceName + "\"", "binPath=", pth));

        logger.info(AppContext.lang.entxt("RUNNING_CMD", runCommand.toString()));
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("CREATING_WINDOWS_SERVICE"));
        // The case-insensitive pattern matches any output containing "exist" and is passed to
        // process together with ERROR1707#.
        process(runCommand, "success", "ERROR1707#", Pattern.compile("(.*)exist(.*)",Pattern.CASE_INSENSITIVE));
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("NEW_SERVICE_HAS_BEEN_CREATED",oraSvc));
        try {

            // The new service is always started as TARGET, whatever selectDB was.
            StartService startService =  new StartService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET);
            startService.action();

        } catch (AutoUpgException e) {
            //Swallow the error in this case.
        }

        try {
            // 60 * 500 ms is 30000 ms, so the method pauses about 30 seconds. An interrupt ends
            // the wait early and is ignored.
            Thread.sleep(60 * 500);
        } catch (InterruptedException e) {
        }

    }
}
