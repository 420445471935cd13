/*
 * Reads the user config file (the -config option) into the gear: global.<key>=value lines become
 * the global parameters and <prefix>.<key>=value lines the entries of the database named by the
 * prefix, in the order the prefixes first appear. Keys come from ConfigParameters. A key that is
 * not set reads "N/A", as the validators expect. A line that is not key=value, an unknown key, or
 * a missing required key stops the run with an error. On a resumed run the saved Settings already
 * hold the configs, so the file is not read again.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;

public final class UserConfigParser extends CLILink {

    private UpgLogger logger = null;

    @Override
    public void process(final SettingsGear gear) {
        this.logger = gear.getLogger();
        if (!gear.isFirstExecution()) {
            this.logger.info(AppContext.lang.entxt("SKIP", this.getClass().getName()));
            nextLink(gear);
            return;
        }
        this.logger.debug(this.getClass().getName());
        final List<ConfigParameter> globals = new ArrayList<>();
        final List<ConfigParameter> locals = new ArrayList<>();
        for (final ConfigParameter param : allParameters()) {
            if (param.isGlobal() || param.isOverridable()) {
                globals.add(param);
            }
            if (!param.isGlobal()) {
                locals.add(param);
            }
        }
        final Map<ConfigParameter, String> globalParameters = new LinkedHashMap<>();
        final Map<String, Map<ConfigParameter, String>> dbEntries = new LinkedHashMap<>();
        final List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(gear.getUserConfigFile()));
        } catch (final IOException e) {
            fail(gear, "OP_READ_FILE_ERROR", gear.getUserConfigFile());
            return;
        }
        int lineNo = 0;
        for (final String rawLine : lines) {
            lineNo++;
            final String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            final int eq = line.indexOf('=');
            final int dot = line.indexOf('.');
            if (eq < 0 || dot < 1 || dot > eq) {
                fail(gear, "UCP_1", lineNo, rawLine);
                return;
            }
            final String prefix = line.substring(0, dot).trim();
            final String key = line.substring(dot + 1, eq).trim();
            final String value = line.substring(eq + 1).trim();
            final boolean isGlobal = prefix.equals(Constants.GLOBAL_PARAM_PREFIX);
            final ConfigParameter param = find(isGlobal ? globals : locals, key);
            if (param == null) {
                fail(gear, "UCP_2", lineNo, prefix + "." + key);
                return;
            }
            if (isGlobal) {
                globalParameters.put(param, value);
            } else {
                dbEntries.computeIfAbsent(prefix, p -> new LinkedHashMap<>()).put(param, value);
            }
        }
        for (final ConfigParameter param : globals) {
            globalParameters.putIfAbsent(param, "N/A");
            if (param.isGlobal() && param.isRequired() && globalParameters.get(param).equals("N/A")) {
                fail(gear, "UCP_3", param.getFullKey());
                return;
            }
        }
        for (final Map.Entry<String, Map<ConfigParameter, String>> entry : dbEntries.entrySet()) {
            for (final ConfigParameter param : locals) {
                entry.getValue().putIfAbsent(param, "N/A");
                // An overridable key may be set once for all databases in the global section, and
                // one that can be derived from the target home may be left out entirely.
                final boolean unset = entry.getValue().get(param).equals("N/A")
                        && (!param.isOverridable() || globalParameters.get(param).equals("N/A"));
                if (param.isRequired() && !param.isDerivable() && unset) {
                    fail(gear, "UCP_3", entry.getKey() + "." + param.getName());
                    return;
                }
            }
        }
        gear.setGlobalParameters(globalParameters);
        gear.setDbEntries(dbEntries);
        nextLink(gear);
    }

    /** The parameters ConfigParameters declares, in declaration order. */
    private static List<ConfigParameter> allParameters() {
        final List<ConfigParameter> params = new ArrayList<>();
        for (final Field field : ConfigParameters.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ConfigParameter.class) {
                try {
                    params.add((ConfigParameter) field.get(null));
                } catch (final IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return params;
    }

    private static ConfigParameter find(final List<ConfigParameter> params, final String key) {
        for (final ConfigParameter param : params) {
            if (param.getName().equals(key)) {
                return param;
            }
        }
        return null;
    }

    private void fail(final SettingsGear gear, final String key, final Object... args) {
        System.err.println(AppContext.lang.txt(key, args));
        this.logger.error(AppContext.lang.entxt(key, args), AppContext.lang.txt(key, args));
        gear.stopExecutionWithError();
    }
}
