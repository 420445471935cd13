/*
 * Resolves every path the run uses from the command line and the user config, creates the folders,
 * and records the paths on the gear. The logs root comes from the first global.autoupg_log_dir
 * line, falling back to autoupg_default under the working directory. All other paths hang below
 * that root. Problems go to System.err, since this link never asks the gear for a logger.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.CliOption;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.AppContext;

import org.apache.commons.cli.CommandLine;

public final class GlobalConstants extends CLILink {


    @Override
    public void process(final SettingsGear gear) {
        if (gear.isDebug()) {
            System.err.println(this.getClass().getName());
        }
        final CommandLine optionsList = gear.getOptionsList();
        String internalConfigFile;
        // Without the settings option, the literal default is stored. ContextFinder and
        // InternalSettingsParser test for that exact string to choose the built-in template.
        if (optionsList.hasOption(CliOption.SETTINGS.val())) {
            internalConfigFile = optionsList.getOptionValue(CliOption.SETTINGS.val());
        } else {
            internalConfigFile = "default";
        }

        final File usrConfigFile = new File(optionsList.getOptionValue(CliOption.CONFIG.val()));
        // An unreadable user config stops the run before any folder is created.
        if (!usrConfigFile.canRead()) {
            System.err.println(AppContext.lang.txt("OP_READ_FILE_ERROR", usrConfigFile.getAbsolutePath()));
            gear.stopExecutionWithError();
            return;
        }
        final String userConfigFile = usrConfigFile.getAbsolutePath();
        final File globalLogsLocationBase = new File(getLogsLocation(userConfigFile));
        // global.autoupg_log_dir=
        final String glbLogsBase = globalLogsLocationBase.getAbsolutePath();
        final File fLogsBase;
        // Passes if the folder already is a directory or if mkdirs creates it along with any
        // missing parents.
        if (globalLogsLocationBase.exists() && globalLogsLocationBase.isDirectory() || globalLogsLocationBase.mkdirs()) {
            final String configFilesBasePart = "cfgtoollogs" + File.separator + "upgrade" + File.separator + "auto";
            // For a config with global.autoupg_log_dir=/u01/logs, this is
            // /u01/logs/cfgtoollogs/upgrade/auto. The config_files and lock folders sit inside it
            // and hold the state file and the lock file.
            final String logsBase = glbLogsBase + File.separator + configFilesBasePart;
            final String configFilesBase = logsBase + File.separator + "config_files";
            final String lockFileBase = logsBase + File.separator + "lock";
            fLogsBase = new File(logsBase);
            if (fLogsBase.exists() && fLogsBase.isDirectory() || fLogsBase.mkdirs()) {
                createConfigDir(configFilesBase);
                createConfigDir(lockFileBase);
                final String stateFile = configFilesBase + File.separator + Parameters.JOBS_TABLE.val();
                final String lockFile = lockFileBase + File.separator + "lock";
                // The gear is filled only once every folder exists, so later links never see a
                // partial set of paths.
                gear.setLogsBase(logsBase);
                gear.setGlobalLogsBase(glbLogsBase);
                gear.setConfigFilesBase(configFilesBase);
                gear.setUserConfigFile(userConfigFile);
                gear.setInternalConfigFile(internalConfigFile);
                gear.setStateFile(stateFile);
                gear.setLockFile(lockFile);
            } else {
                System.err.println(AppContext.lang.txt("GC_ERR_CREATE_1", configFilesBasePart, glbLogsBase));
                // Unlike a failure on the root folder, this throws instead of stopping the gear,
                // so whoever drives the chain receives the exception.
                throw new IllegalStateException(AppContext.lang.txt("GC_ERR_CREATE_1", configFilesBasePart, glbLogsBase));
            }
        } else {
            System.err.println(AppContext.lang.txt("GC_ERR_CREATE_5", glbLogsBase));
            gear.stopExecutionWithError();
            return;
        }
        nextLink(gear);
    }

    /**
     * Returns the trimmed value of the first line that begins with the key; the lookahead skips
     * lines starting with #. A read error and a missing key both lead to the default location,
     * announced on System.err.
     */
    private String getLogsLocation(final String configPath) {
        final Pattern p = Pattern.compile("^(?!#)(global\\.autoupg_log_dir)\\s*=\\s*([^#]*)#*");
        try (BufferedReader br = new BufferedReader(new FileReader(configPath))) {
            String sCurrentLine;
            while ((sCurrentLine = br.readLine()) != null) {
                final Matcher m = p.matcher(sCurrentLine);
                if (m.find()) {
                    return m.group(2).trim();
                }
            }
        } catch (IOException e) {
            System.err.println(AppContext.lang.txt("GC_ERR_CREATE_3"));
        }
        final String defaultLocation = System.getProperty("user.dir") + File.separator + "autoupg_default";
        System.err.println(AppContext.lang.txt("GC_ERR_CREATE_4", defaultLocation));
        return defaultLocation;
    }
    private void createConfigDir(final String path) {
        final File fLockFileBase = new File(path);
        // The empty branch is the success case. Only a path that is neither an existing directory
        // nor creatable throws.
        if (fLockFileBase.exists() && fLockFileBase.isDirectory() || fLockFileBase.mkdirs()) {

        } else {
            System.err.println(AppContext.lang.txt("GC_ERR_CREATE_2", fLockFileBase.getAbsolutePath()));
            throw new IllegalStateException(AppContext.lang.txt("GC_ERR_CREATE_2", fLockFileBase.getAbsolutePath()));
        }
    }
}
