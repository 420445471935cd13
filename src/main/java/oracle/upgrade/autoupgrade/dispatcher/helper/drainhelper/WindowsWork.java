/*
 * Base of the Windows service steps of the drain stage (create, delete, start, stop, comment and
 * change owner). The constructor names the services from the SID: the source database's
 * OracleService<SID> and the AutoUpgrade service OracleServiceAutoUpgrade<SID>, and the binary path
 * a service is created with: the source home's for a restore, the target home's otherwise.
 * process runs one command in the selected home's environment (through the command interpreter,
 * as ExecuteProcess does on Windows) and accepts it when the output holds the expected word or
 * matches the tolerated pattern; anything else raises the error code with the output.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

public abstract class WindowsWork {

    private final DispatcherHelper dispatcherHelper;
    private final ExecutionEnv.SelectDB selectDB;
    /** OracleServiceAutoUpgrade<SID>, the service the upgrade runs the database with. */
    protected final String oracleAutoUpgradeServiceName;
    /** OracleService<SID>, the source database's own service. */
    protected final String sourceSvcName;
    /** Binary path of the service in the source home, used when restoring. */
    protected final String pathRestore;
    /** Binary path of the service in the target home. */
    protected final String pathDefault;
    /** The service this step is about, for the logs. */
    protected final String oraSvc;

    protected WindowsWork(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        this.dispatcherHelper = dispatcherHelper;
        this.selectDB = selectDB;
        UpgradeConfig uc = dispatcherHelper.getUc();
        this.oracleAutoUpgradeServiceName = DispatcherHelperEngine.getOracleAutoUpgradeServiceName(dispatcherHelper);
        this.sourceSvcName = "OracleService" + uc.getSID();
        // Example: C:\app\db19\bin\ORACLE.EXE ORCL
        this.pathRestore = uc.getSourceHome() + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "ORACLE.EXE " + uc.getSID();
        this.pathDefault = uc.getTargetHome() + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "ORACLE.EXE " + uc.getSID();
        this.oraSvc = selectDB == ExecutionEnv.SelectDB.SOURCE ? sourceSvcName : oracleAutoUpgradeServiceName;
    }

    /**
     * Runs the step.
     *
     * @throws AutoUpgException if the step failed
     */
    public abstract void action() throws AutoUpgException;

    /**
     * Runs one command and checks its output.
     *
     * @param cmd          the command and its arguments
     * @param expectedWord a word (any case) the output holds on success
     * @param errorCode    the error code raised on failure, followed by the output
     * @param tolerated    output that is accepted as well (such as "already exists"), or null
     * @throws AutoUpgException if the output shows neither
     */
    void process(List<String> cmd, String expectedWord, String errorCode, Pattern tolerated) throws AutoUpgException {
        ExecuteProcess proc = new ExecuteProcess(ExecutionEnv.getEnv(dispatcherHelper.getUc(), selectDB), dispatcherHelper.getLogger());
        ExecuteProcess.ProcessResult result = proc.doCmds(cmd, null, null, true);
        String output = result.outputStr == null ? "" : result.outputStr;
        if (output.toLowerCase(Locale.ROOT).contains(expectedWord.toLowerCase(Locale.ROOT))) {
            return;
        }
        if (tolerated != null && tolerated.matcher(output).find()) {
            dispatcherHelper.getLogger().info(AppContext.lang.entxt("PROCESS_RESULT", result.errorCode, output));
            return;
        }
        throw new AutoUpgException(errorCode + (errorCode.endsWith("#") ? "" : "#") + output.trim());
    }
}
