/*
 * Writes a command into a command file of the job's temp directory, so that the command
 * interpreter runs it as written (quotes included). It reuses the file writing of the non-CDB to
 * PDB helper, with the .cmd extension.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBOSHelper;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class CreateWindowsCommandFile {

    private final DispatcherHelper dispatcherHelper;

    /**
     * @param dispatcherHelper the job's config and logger
     * @param selectDB         the home the command is for; the file is the same for both
     */
    public CreateWindowsCommandFile(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        this.dispatcherHelper = dispatcherHelper;
    }

    /**
     * @param command the command line to write
     * @param action  the tag at the start of the file name
     * @return the file name, or null when no file could be written
     */
    public String createWindowsCmdFile(String command, String action) {
        return NonCDBToPDBOSHelper.createWindowsCmdFile(command, dispatcherHelper.getUc(),
                dispatcherHelper.getLogger(), action, ".cmd");
    }
}
