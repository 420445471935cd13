/*
 * Handles the first step of start-up: checking the arguments and acting on them. Arguments are
 * checked through CLIParamsVerifier. On failure it prints the error and the help text and stops
 * with an error. Help, version and create-sample are handled at once and stop the run normally.
 * Otherwise each recognized flag is turned into a value, copied into the SettingsGear, and the
 * gear is passed to the next link. Build info is loaded once in the constructor, and the version
 * output reuses it.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.CLIParamsVerifier;
import oracle.upgrade.autoupgrade.config.CliOption;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.pojos.DeployMode;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

/*
 * CLIOptionsParser checks what we receive as command line parameters
 * If it receives --help it terminates execution
 * If it needs more parameters (e.g. -config xyz) it will let the user know
 */
public final class CLIOptionsParser extends CLILink {
    private final String[] args;
    private final Map<String, String> buildInfo;

    /**
     * Each option only moves its field away from this default, so an absent option leaves the
     * default in place.
     */
    private boolean debug = false;
    private DeployMode deployMode = null;
    private boolean console = true;
    private boolean restoreOnFail = false;
    private boolean disableRecovery = false;

    public CLIOptionsParser(String[] args) {
        // Loads the bundle while the object is built, so a missing bundle fails here through
        // ResourceBundle.getBundle's MissingResourceException.
        this.buildInfo = populateBuildInfo();
        this.args = args;
    }

    @Override
    public void process(SettingsGear gear) {
        CLIParamsVerifier parser = new CLIParamsVerifier(args);
        // Validate if command line params you entered are fully correct
        if (!parser.isValid()) {
            System.err.println(parser.getParseExceptionError());
            showHelp(parser.getOptions());
            // Returns without calling nextLink, which ends the chain.
            gear.stopExecutionWithError();
            return;
        }
        // Whatever we receive as command line parameters we know is valid
        CommandLine cli = parser.getParsedCommandLineArgs();
        // If the command line param is --help, stop immediately
        if (cli.hasOption(CliOption.HELP.val())) {
            showHelp(parser.getOptions());
            gear.stopExecutionInNormalMode();
            return;
        }
        // If the command line param is --version, stop immediately
        if (cli.hasOption(CliOption.VERSION.val())) {
            showVersion();
            gear.stopExecutionInNormalMode();
            return;
        }
        // If the command line param is --create-sample, stop immediately
        if (cli.hasOption(CliOption.CREATE_SAMPLE.val())) {
            // This results in either "config" or "settings", in any letter case
            createSampleConfigFile(cli.getOptionValue(CliOption.CREATE_SAMPLE.val()));
            gear.stopExecutionInNormalMode();
            return;
        }

        // At this point we know that the command line is valid and e.g. contains the settings file

        // Check if user wants debug, settings file, and so on
        if (cli.hasOption(CliOption.DEBUG.val())) {
            debug = true;
        }
        // Have a variable to capture how to run
        if (cli.hasOption(CliOption.MODE.val())) {
            // Uppercases the value before valueOf. An unknown value would throw here, so this
            // relies on the verifier having rejected it earlier.
            deployMode = DeployMode.valueOf(cli.getOptionValue(CliOption.MODE.val()).toUpperCase());
        }
        // Check if running in console mode
        if (cli.hasOption(CliOption.NO_CONSOLE.val())) {
            // no_console is provided, do not talk in the console
            console = false;
        }
        // Check if the user wants to let the tool restore the database
        if (cli.hasOption(CliOption.RESTORE_ON_FAIL.val())) {
            restoreOnFail = true;
        }
        // Check if user wants to clear recovery data
        if (cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val())) {
            disableRecovery = true;
        }
        // Everything here is fine so that we can transfer it to the preferences gear
        gear.setDebug(debug);
        gear.setDeployMode(deployMode);
        gear.setConsole(console);
        gear.setRestoreOnFail(restoreOnFail);
        gear.setOptionsList(cli);
        gear.setBuildInfo(buildInfo);
        gear.setDisableRecovery(disableRecovery);

        if (debug) {
            // In debug mode, prints this class's name to standard error as a trace.
            System.err.println(this.getClass().getName());
        }
        // Time to delegate the execution
        nextLink(gear);
    }

    /**
     * A target of "config" in any letter case writes sample_config.cfg in the working directory.
     * Any other value writes sample_autoupg.cfg, so "SETTINGS" gives sample_autoupg.cfg.
     */
    private void createSampleConfigFile(String target) {
        if (target.equalsIgnoreCase("config")) {
            String destPath = System.getProperty("user.dir") +
                    File.separator + "sample_config.cfg";
            String srcPath;
            // Chooses the Windows or Unix template for the sample config.
            if (Constants.IS_WINDOWS) {
                srcPath = "autoupgrade/templates/sample_config_windows.properties";
            } else {
                srcPath = "autoupgrade/templates/sample_config_unix.properties";
            }
            copyResourceFile(srcPath, destPath);
        } else {
            String destPath = System.getProperty("user.dir") +
                    File.separator + "sample_autoupg.cfg";
            String srcPath =
                    "autoupgrade/templates/autoupg.properties";
            copyResourceFile("autoupgrade/templates/autoupg.properties", destPath);
        }
    }

    private void copyResourceFile(String sourcePath, String destPath) {
        ResourceFinder resourceFinder = new ResourceFinder(sourcePath);
        File configFile = new File(destPath);
        try {
            // Files.write with no options creates the file or overwrites an existing one. getBytes
            // uses the platform default charset.
            Files.write(configFile.toPath(), resourceFinder.getResourceAsText().getBytes());
            System.out.println(AppContext.lang.txt("OP_FILE_CREATED", destPath));
        } catch (IOException e) {
            // The failure is only printed and not rethrown, so the caller goes on as normal.
            System.err.println(AppContext.lang.txt("OP_RESOURCE_FAILED"));
        }
    }

    // Show the help (when you type --help)
    private void showHelp(Options options) {
        // Help goes to standard error. The true argument turns on auto-flush so the output appears
        // at once.
        PrintWriter pw = new PrintWriter(System.err, true);
        HelpFormatter formatter = new HelpFormatter();
        // Keep the options in the order they were declared
        formatter.setOptionComparator(null);

        // Prints with a width of 160, left padding of 5 and description padding of 5. The final
        // true asks the formatter to build the usage line itself.
        formatter.printHelp(
                pw,
                160,
                "java -jar autoupgrade.jar",
                System.lineSeparator(),
                options,
                5,
                5,
            System.lineSeparator() + AppContext.lang.txt("OP_PARAMS_HELP") + System.lineSeparator(),
                true);
    }

    /**
     * Copies every key of the build_info bundle into a new HashMap, paired with its string value.
     */
    private Map<String, String> populateBuildInfo() {
        ResourceBundle buildInfo = ResourceBundle.getBundle("resources.common.build_info");
        Map<String, String> map = new HashMap<>();
        Enumeration<String> enumeration = buildInfo.getKeys();
        String key;
        while (enumeration.hasMoreElements()) {
            key = enumeration.nextElement();
            String value;
            if (buildInfo.containsKey(key)) {
                value = buildInfo.getString(key);
            } else {
                value = "N/A";
            }
            map.put(key, value);
        }
        return map;
    }

    private void showVersion() {
        StringBuilder sb = new StringBuilder();
        // Prints "key value" lines for every entry except build.label. The order follows the
        // HashMap, so it is not fixed.
        for (Map.Entry<String, String> entry: buildInfo.entrySet()) {
            if (entry.getKey().equalsIgnoreCase("build.label"))
                continue;
            sb.append(entry.getKey()).append(" ").append(entry.getValue()).append(System.lineSeparator());
        }
        System.out.println(sb.toString());
    }
}
