/*
 * Prints the main log folder from the shared settings' config files base, followed by one line per
 * configured database with its SID and log directory, all through localized templates.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;

public final class Logs extends Cmd {
    @Override
    protected void execute() {
        var sb = new StringBuilder(
                AppContext.lang.txt("JOBMANAGER_MAIN_LOGS_FOLDERS", AutoUpgMain.settings.getConfigFilesBase()) +
                        Constants.NEW_LINE);
        for (var uc : AutoUpgMain.settings.getDbs()) {
            sb.append(AppContext.lang.txt("JOBMANAGER_DB_ENTRY_LOGS_FOLDERS", uc.getSID(), uc.getLogDir()))
                    .append(Constants.NEW_LINE);
        }
        System.out.println(sb.toString());
    }
}
