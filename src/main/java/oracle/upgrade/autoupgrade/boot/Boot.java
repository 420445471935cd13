/*
 * Runs the whole tool through AutoUpgMain, turns the exceptions it throws into exit codes, and
 * always ends the JVM with System.exit.
 */
package oracle.upgrade.autoupgrade.boot;

import java.util.IllegalFormatFlagsException;

import oracle.upgrade.autoupgrade.utils.pojos.ExitCode;

/**
 * Single entry point to start the AUTOUPGRADE tool.
 * 
 * Instantiates main application class by running: AutoUpgMain.newInstance() 
 * and calls its start() method.
 * 
 * The exit code of the application is returned to the environment.
 */
public class Boot {

	public static void main(final String[] args) {
		int exitCode = ExitCode.ALL_IS_FINE.getVal();
		try {
			AutoUpgMain autoupgrade = AutoUpgMain.newInstance(args);
			exitCode = autoupgrade.start();
		} catch (final IllegalFormatFlagsException e) { /* Do not print exception */
		} catch (IllegalArgumentException | IllegalStateException e) {
			// Initialization failures and IllegalArgumentException or IllegalStateException
			// escaping start() both map to INITIALIZATION_ERR.
			exitCode = ExitCode.INITIALIZATION_ERR.getVal();
		} catch (Exception e) {
			System.err.println("Internal Error has occurred, please contact Oracle support.");
			e.printStackTrace();
			exitCode = ExitCode.INITIALIZATION_ERR.getVal();
		}
		System.exit(exitCode); // Now to OS
	}
}
