/*
 * Prints the localized help text with the configured exit command filled in, so the text names
 * whichever word ends the console.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.commons.context.AppContext;

public final class Help extends Cmd {
    private final String EXIT_COMMAND;

    public Help(String exit_command) {
        this.EXIT_COMMAND = exit_command;
    }

    @Override
    protected void execute() {
        System.out.println(AppContext.lang.txt("CONSOLE_HELP_TEXT", EXIT_COMMAND));
    }
}
