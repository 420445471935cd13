/*
 * One key of the user configuration file. A local key is given per database as <prefix>.<name>;
 * a global key once as global.<name>. An overridable local key may be given at either level, the
 * database value winning over the global one. A required key must be present; an optional one
 * reads "N/A" when missing. The constants are in ConfigParameters, and as map keys they are
 * compared by identity.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import oracle.upgrade.autoupgrade.utils.schema.Constants;

public final class ConfigParameter {

    private final String name;
    private final boolean required;
    private final boolean global;
    private final boolean overridable;
    /**
     * For a required overridable key: it may be missing at both levels, because the value is then
     * derived (the target version and base from the target home).
     */
    private final boolean derivable;

    private ConfigParameter(String name, boolean required, boolean global, boolean overridable, boolean derivable) {
        this.name = name;
        this.required = required;
        this.global = global;
        this.overridable = overridable;
        this.derivable = derivable;
    }

    public static ConfigParameter newRequiredLocalParameter(String name) {
        return new ConfigParameter(name, true, false, false, false);
    }

    public static ConfigParameter newOptionalLocalParameter(String name) {
        return new ConfigParameter(name, false, false, false, false);
    }

    public static ConfigParameter newRequiredGlobalParameter(String name) {
        return new ConfigParameter(name, true, true, false, false);
    }

    public static ConfigParameter newOptionalGlobalParameter(String name) {
        return new ConfigParameter(name, false, true, false, false);
    }

    public static ConfigParameter newRequiredOverridableLocalParameter(String name) {
        return new ConfigParameter(name, true, false, true, false);
    }

    /**
     * @param derivable whether the value may be missing at both levels and is derived then
     */
    public static ConfigParameter newRequiredOverridableLocalParameter(String name, boolean derivable) {
        return new ConfigParameter(name, true, false, true, derivable);
    }

    /**
     * @return the key without prefix, such as "log_dir"
     */
    public String getName() {
        return name;
    }

    /**
     * @return "global.<name>" for a global key, the name alone for a local key (its prefix
     *         depends on the database entry)
     */
    public String getFullKey() {
        return global ? Constants.GLOBAL_PARAM_PREFIX + "." + name : name;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isGlobal() {
        return global;
    }

    public boolean isOverridable() {
        return overridable;
    }

    public boolean isDerivable() {
        return derivable;
    }
}
