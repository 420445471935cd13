/*
 * On a first execution, loads the internal settings and hands them to the gear. On a resume it
 * only logs a skip, because ContextFinder already restored saved settings. The file is either the
 * packaged template, copied fresh into the config files folder, or the custom file named on the
 * command line. Its checksum is kept so a later resume can detect edits. Every SysParameter key
 * must be present and the fatal errors value must pass the csv check before anything reaches the
 * gear.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.logger.UpgLogger;

public final class InternalSettingsParser extends CLILink {

    /**
     * Matches one or more comma-separated items made of word characters, hyphens and whitespace,
     * such as ORA-00600, ORA-07445. Because of both anchors the whole value must fit, so any other
     * character fails the check.
     */
    private final static Pattern csv = Pattern.compile("^[\\w_\\-\\s]+(,[\\w_\\-\\s]+)*$");
    /**
     * Gets exactly one value per SysParameter from loadSettingsFileIntoMemory and is handed to the
     * gear as this same map.
     */
    private final Map<SysParameter, String> rawSettings = new HashMap<>();
    private FileParser parser;


    @Override
    public void process(final SettingsGear gear) {
        final UpgLogger logger = gear.getLogger();
        if (gear.isFirstExecution()) {
            logger.debug(this.getClass().getName());
            final String settingsFile;
            // The default template is written again on every first execution, so edits to the
            // earlier copy in the config files folder do not carry over.
            if (gear.getInternalConfigFile().equals("default")) {
                System.out.println(AppContext.lang.txt("OP_LAUNCH_OPTIONS", "default"));
                final String targetDestination = gear.getConfigFilesBase() + File.separator + Parameters.DEFAULT_INTERNAL_CONFIG.val();
                try {
                    copyTemplateOfSettingsFile(targetDestination, logger);
                } catch (final IOException e) {
                    System.err.println(AppContext.lang.txt("OP_RESOURCE_FAILED"));
                    logger.error(AppContext.lang.entxt("OP_RESOURCE_FAILED"), e);
                    gear.stopExecutionWithError();
                    return;
                }
                settingsFile = targetDestination;
            } else  {
                System.out.println(AppContext.lang.txt("OP_LAUNCH_OPTIONS", "custom"));
                settingsFile = gear.getInternalConfigFile();
            }
            // Computed on the exact file that is parsed, which in default mode is the freshly
            // copied template.
            final String currentInternalConfigFileChecksum = Utilities.fileCheckSum(settingsFile, logger);
            gear.setInternalConfigChecksum(currentInternalConfigFileChecksum);
            try {
                parser = FileParser.newInstance(settingsFile);
                logger.info(AppContext.lang.entxt("SP_MSG_8", String.join(Constants.NEW_LINE, parser.getLines())));
            } catch (final IOException e) {
                System.err.println(AppContext.lang.txt("SP_MSG_1"));
                logger.error(AppContext.lang.entxt("SP_MSG_1"), e);
                gear.stopExecutionWithError();
                return;
            }
            try {
                loadSettingsFileIntoMemory();
            } catch (final IllegalArgumentException e) {
                System.err.println(AppContext.lang.txt("SETTINGS_INVALID"));
                logger.error(AppContext.lang.txt("SETTINGS_INVALID"), e);
                gear.stopExecutionWithError();
                return;
            }
            // Never null here, because loadSettingsFileIntoMemory throws for any SysParameter
            // without a value.
            final String rawFatalErrors = rawSettings.get(SysParameter.DB_UPGRADE_FATAL_ERRORS);
            final Matcher matcher = csv.matcher(rawFatalErrors);
            if (!matcher.find()) {
                System.err.println(AppContext.lang.txt("SP_MSG_2"));
                logger.error(AppContext.lang.entxt("SP_MSG_2"));
                gear.stopExecutionWithError();
                return;
            }
            final List<String> fatalErrors = Arrays.asList(rawFatalErrors.split("\\s*,\\s*"));
            gear.setRawSettings(rawSettings);
            gear.setUpgFatalErrors(fatalErrors);
        } else {
            logger.info(AppContext.lang.entxt("SKIP", this.getClass().getName()));
        }
        nextLink(gear);
    }


    /**
     * Stops at the first SysParameter key the file lacks. The exception names that parameter, and
     * process turns it into an error stop.
     */
    private void loadSettingsFileIntoMemory() throws IllegalArgumentException {
        for(SysParameter param: SysParameter.values()) {
            final String propertyValue = parser.getPropertyValue(param.val());
            if (propertyValue == null) {
                throw new IllegalArgumentException(AppContext.lang.txt("SP_MSG_3", param));
            }
            rawSettings.put(param, propertyValue);
        }
    }

    /**
     * Copies the packaged template to destPath, creating parent folders as needed and replacing
     * any existing file. If the old file cannot be deleted, createNewFile returns false and the
     * method throws after the warning, so a stale file is never parsed.
     */
    private void copyTemplateOfSettingsFile(final String destPath, final UpgLogger logger) throws IOException {
        final String settingsPathFromJar = "autoupgrade/templates/autoupg.properties";
        final ResourceFinder resourceFinder = new ResourceFinder(settingsPathFromJar);
        final File parentDir = new File(destPath).getParentFile();
        if (!parentDir.isDirectory()) {
            if (parentDir.mkdirs()) {
                logger.debug("Created directory " + parentDir.getAbsolutePath());
            } else {
                throw new IOException(AppContext.lang.entxt("SP_MSG_4", parentDir.getAbsolutePath()));
            }
        }
        final File configFile = new File(destPath);
        if (configFile.exists() && configFile.isFile() && !configFile.delete()) {
            logger.warn(AppContext.lang.txt("SP_MSG_5"));
        }
        if (configFile.createNewFile()) {
            logger.debug("Created file " + configFile.getAbsolutePath());
        } else {
            throw new IOException(AppContext.lang.txt("SP_MSG_6", destPath));
        }
        Files.write(configFile.toPath(), resourceFinder.getResourceAsText().getBytes());
    }
}
