/*
 * Builds the commons-cli Options for the tool and checks an argument array against them. The
 * constructor defines each option with a localized description and puts mutually exclusive options
 * into groups. isValid() parses the arguments and records either the parsed CommandLine or the
 * parse error message. Callers must call isValid() before reading getParsedCommandLineArgs() or
 * getParseExceptionError().
 */
package oracle.upgrade.autoupgrade.config;

import java.util.Objects;

import oracle.upgrade.commons.context.AppContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Defines the command line options of the tool and validates the 
 * given arguments against them, using apache commons CLI.
 */
public final class CLIParamsVerifier {

	private final String[] args;
	
	/**
	 * Stays null until isValid() succeeds; a later failed call leaves the previous value in place.
	 */
	private CommandLine commandLine = null;
	
	/**
	 * Placeholder returned when no parse has failed yet.
	 */
	private String parseExceptionError = "N/A";

	private final Options options = new Options();
	
	/**
	 * @param args Command line arguments to verify
	 */
	public CLIParamsVerifier(final String[] args) {
		// A null array fails here with NullPointerException rather than later during parsing.
		this.args = Objects.requireNonNull(args);
		// Takes exactly one value; config, mode and create_sample are built the same way, while
		// the other options are flags with no value.
		final Option settings = Option.builder(CliOption.SETTINGS.val())
				.argName(CliOption.SETTINGS.val())
				.desc(AppContext.lang.txt("OP_SETTINGS"))
				.hasArg(true)
				.required(false)
				.numberOfArgs(1)
				.build();
		final Option config = Option.builder(CliOption.CONFIG.val())
				.argName(CliOption.CONFIG.val())
				.desc(AppContext.lang.txt("OP_CONFIG"))
				.hasArg(true)
				.numberOfArgs(1)
				.build();
		final Option help = Option.builder(CliOption.HELP.val())
				.argName(CliOption.HELP.val())
				.required(false)
				.hasArg(false)
				.desc(AppContext.lang.txt("OP_HELP"))
				.build();
		final Option mode = Option.builder(CliOption.MODE.val())
				.argName(CliOption.MODE.val())
				.desc(AppContext.lang.txt("OP_MODE"))
				.hasArg(true)
				.numberOfArgs(1)
				.build();
		final Option version = Option.builder(CliOption.VERSION.val())
				.argName(CliOption.VERSION.val())
				.required(false)
				.hasArg(false)
				.desc(AppContext.lang.txt("OP_VERSION"))
				.build();
		final Option debug = Option.builder(CliOption.DEBUG.val())
				.argName(CliOption.DEBUG.val())
				.required(false)
				.hasArg(false)
				.desc(AppContext.lang.txt("OP_DEBUG"))
				.build();
		final Option restoreOnFail = Option.builder(CliOption.RESTORE_ON_FAIL.val())
				.argName(CliOption.RESTORE_ON_FAIL.val())
				.required(false)
				.hasArg(false)
				.desc(AppContext.lang.txt("OP_RESTORE"))
				.build();
		final Option noconsole = Option.builder(CliOption.NO_CONSOLE.val())
				.argName(CliOption.NO_CONSOLE.val())
				.required(false)
				.hasArg(false)
				.desc(AppContext.lang.txt("OP_NOCONSOLE"))
				.build();
		final Option console = Option.builder(CliOption.CONSOLE.val())
				.argName(CliOption.CONSOLE.val())
				.required(false)
				.hasArg(false)
				.desc(AppContext.lang.txt("OP_CONSOLE"))
				.build();
		final Option createSample = Option.builder(CliOption.CREATE_SAMPLE.val())
				.argName(CliOption.CREATE_SAMPLE.val())
				.required(false)
				.hasArg(true)
				.numberOfArgs(1)
				.desc(AppContext.lang.txt("OP_CREATE_SAMPLE"))
				.build();
		final Option clearRecoveryData = Option.builder(CliOption.CLEAR_RECOVERY_DATA.val())
				.argName(CliOption.CLEAR_RECOVERY_DATA.val())
				.required(false)
				.hasArg(false)
				.desc(AppContext.lang.txt("OP_CLEAR_REC_DATA"))
				.build();
		// commons-cli allows at most one option from a group per command line, so giving both
		// version and help makes the parse fail and isValid() return false.
		final OptionGroup singleOptions = new OptionGroup()
				.addOption(version)
				.addOption(help)
				.addOption(createSample);
		// console and noconsole exclude each other in the same way.
		final OptionGroup consoleGrp = new OptionGroup()
				.addOption(console)
				.addOption(noconsole);
		options.addOptionGroup(singleOptions);
		options.addOption(settings);
		options.addOption(config);
		options.addOption(clearRecoveryData);
		options.addOption(mode);
		options.addOptionGroup(consoleGrp);
		options.addOption(restoreOnFail);
		options.addOption(debug);
	}

	/**
	 * @return Application specific command line options
	 */
	public Options getOptions() {
		return options;
	}

	/**
	 * @return True if current configuration of command line parameters is valid
	 */
	public boolean isValid() {
		// A new parser is created on every call, so calling again re-parses args and overwrites
		// the stored result.
		final CommandLineParser cmdLineParser = new StrictParser();	
		try {
			commandLine = cmdLineParser.parse(getOptions(), args, true);
		} catch (final ParseException parseException) {
			// The message is kept so the caller can show why the arguments were rejected.
			parseExceptionError = parseException.getMessage();
			return false;
		}
		return true;
	}
	
	/**
	 * @return Arguments parsed from command line when isValid() returned true
	 */
	public CommandLine getParsedCommandLineArgs() {
		// Returns null if isValid() has never returned true.
		return commandLine;
	}
	
	/**
	 * @return String with parse exception reason in case isValid() returned false
	 */
	public String getParseExceptionError() {
		return parseExceptionError;
	}
}
