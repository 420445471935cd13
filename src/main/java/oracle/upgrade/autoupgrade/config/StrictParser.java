/*
 * Extends the Commons CLI DefaultParser with rules about which options may appear together. It
 * first parses normally and then checks the result against each rule in turn. The first rule that
 * fails throws a ParseException with a localized message, so the order of the checks decides which
 * error a user sees.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.HashSet;
import java.util.Set;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.pojos.DeployMode;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

class StrictParser extends DefaultParser {

        @Override
        public CommandLine parse(Options options, String[] arguments, boolean stopAtNonOption) throws ParseException {
            // Check if there are command line options at all
            if (arguments.length == 0) {
                // Rejects an empty argument array before parsing, so running with no arguments is
                // an error instead of an empty CommandLine.
                throw new ParseException(AppContext.lang.txt("SP_MSG_7"));
            }
            CommandLine cli = super.parse(options, arguments, stopAtNonOption);
            // Joins the argument names of the parsed options with single spaces for use in the
            // error texts. Two options with argument names a and b give "a b" once the trailing
            // space is removed.
            StringBuilder sb = new StringBuilder();
            for (Option option : cli.getOptions()) {
                sb.append(option.getArgName()).append(" ");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            // When stopAtNonOption is true, leftover non-option tokens land in the argument list
            // instead of failing. Any leftover token is turned into an UnrecognizedOptionException
            // here.
            if (stopAtNonOption && (cli.getArgList().size() > 0)) {
                throw new UnrecognizedOptionException(
                        AppContext.lang.txt("SP_ERR_1", cli.getArgList().toString())
                );
            }
            // Verify if there are duplicates
            Set<Option> uniques = new HashSet<>();
            // Commons CLI Option equality compares the short and long names. An option given twice
            // therefore appears twice in getOptions, and the second add fails.
            for (Option option : cli.getOptions()) {
                if (!uniques.add(option)) {
                    throw new ParseException(
                            AppContext.lang.txt("SP_ERR_2", option.getArgName())
                    );
                }
            }
            // A single option is only allowed for help, version or create-sample
            if ((cli.getOptions().length == 1) &&
                    (!cli.hasOption(CliOption.HELP.val()) &&
                            (!cli.hasOption(CliOption.VERSION.val()) &&
                                    (!cli.hasOption(CliOption.CREATE_SAMPLE.val())
                                    )
                            )
                    )
            ) {
                // A lone option other than help, version or create-sample fails here. For example,
                // giving only the mode option is reported with this message rather than the later
                // mode-needs-config error.
                throw new ParseException(
                        AppContext.lang.txt("SP_MSG_9", CliOption.CONFIG.val())
                );
            }

            // If mode present then we have to have config present
            if (cli.hasOption(CliOption.MODE.val())
                    && !cli.hasOption(CliOption.CONFIG.val())) {
                // The mode option needs the config option.
                throw new ParseException(
                        AppContext.lang.txt("SP_ERR_3", sb.toString(), CliOption.CONFIG.val())
                );
            }
            if (cli.hasOption(CliOption.CONFIG.val())
                    && (!cli.hasOption(CliOption.MODE.val())
                            && !cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val()))
            ) {
                // The config option needs either the mode option or the clear-recovery-data
                // option.
                throw new ParseException(
                        AppContext.lang.txt("SP_ERR_7", sb.toString(), CliOption.MODE.val(),
                                CliOption.CLEAR_RECOVERY_DATA.val(), CliOption.CONFIG.val())
                );
            }
            if (cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val())
                    && (!cli.hasOption(CliOption.CONFIG.val()))
            ) {
                // Together with the previous check, clear-recovery-data and config must be given
                // together.
                throw new ParseException(
                        AppContext.lang.txt("SP_ERR_8", sb.toString(),
                                CliOption.CLEAR_RECOVERY_DATA.val(), CliOption.CONFIG.val())
                );
            }
            // If settings present then we have to have config present
            if (cli.hasOption(CliOption.SETTINGS.val())
                    && !cli.hasOption(CliOption.CONFIG.val())) {
                throw new ParseException(
                        AppContext.lang.txt("SP_ERR_4", sb.toString(), CliOption.SETTINGS.val(),
                                CliOption.CONFIG.val())
                );
            }
            // If create-sample then it can be only "settings" or "config"
            if (cli.hasOption(CliOption.CREATE_SAMPLE.val())) {
                // Lowercases the value before comparing, so "Config" or "SETTINGS" are accepted.
                String subParam = cli.getOptionValue(CliOption.CREATE_SAMPLE.val()).toLowerCase();
                if (!subParam.equals("settings") && !subParam.equals("config")) {
                    throw new ParseException(
                            AppContext.lang.txt("SP_ERR_5", CliOption.CREATE_SAMPLE.val(), subParam)
                    );
                }
            }
            // Mode has to be one of the DeployMode values
            if (cli.hasOption(CliOption.MODE.val())) {
                // Uppercases the value and uses DeployMode.valueOf as the check. An unknown name
                // throws IllegalArgumentException, which is rethrown as a ParseException.
                String subParam = cli.getOptionValue(CliOption.MODE.val()).toUpperCase();
                try {
                    DeployMode.valueOf(subParam);
                } catch (IllegalArgumentException iax) {
                    throw new ParseException(
                            AppContext.lang.txt("SP_ERR_5", CliOption.MODE.val(), subParam)
                    );
                }
            }
            // Help, version and create-sample have to be the only option
            if ((cli.hasOption(CliOption.CREATE_SAMPLE.val()) || cli.hasOption(CliOption.HELP.val())
                    || cli.hasOption(CliOption.VERSION.val()))
                    && cli.getOptions().length > 1) {
                // Help, version and create-sample may not be combined with any other option. The
                // case where one of them is given alone passed the earlier single-option check.
                throw new ParseException(
                        AppContext.lang.txt("SP_ERR_6", sb.toString())
                );
            }

            return cli;
        }
    }
