/*
 * Gathers the environment variables that children started by ExecuteProcess should see, either
 * from an UpgradeConfig for the source or target database or from just a home and SID. Values go
 * into envMap at construction. addEnvToProcess later copies the non-empty values into a child's
 * environment and removes the variables whose value is empty, which is how "N/A" settings and the
 * blanked defaults take effect. Custom variables come from a NAME=value string parsed with the
 * pattern that getParameterPattern also builds on.
 */
package oracle.upgrade.commons.processes;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ExecutionEnv
{
    // Internal Map to hold environment values
    private final Map<String, String> envMap = new HashMap<>();

    // Environment Variable Constants
    private static final String ORACLE_SID = "ORACLE_SID";
    private static final String ORACLE_HOME = "ORACLE_HOME";
    private static final String ORACLE_BASE = "ORACLE_BASE";
    private static final String TNS_ADMIN = "TNS_ADMIN";

    // Working directory of started processes, also used as ORACLE_PATH and SQLPATH
    private final String WORK_DIR;

    // Select Database (source or target) from upgcfg
    public enum SelectDB
    {
        SOURCE,
        TARGET
    }

    /**
     * Throws IllegalStateException when the log directory is neither present nor creatable, and
     * NullPointerException for a null SID or selected home. WORK_DIR is assigned before
     * setDefaultEnv because that method copies it into ORACLE_PATH and SQLPATH.
     */
    private ExecutionEnv(final UpgradeConfig upgcfg, final SelectDB selectDB)
    {
        // Step-1: Making setup for Environment Verification and Modification
        final File workDir = new File(upgcfg.getLogDir());

        // Work Directory Creation Issues.
        if (!workDir.isDirectory() && !workDir.mkdirs()) {
            throw new IllegalStateException(AppContext.lang.txt("EE_MSG_1"));
        }

        WORK_DIR = workDir.getAbsolutePath();

        // Set the Default Values for Execution
        setDefaultEnv();

        // Step-2: Load Variables into Map
        envMap.put(ORACLE_SID, Objects.requireNonNull(upgcfg.getSID()));

        if (selectDB == SelectDB.SOURCE) {
            envMap.put(ORACLE_HOME, Objects.requireNonNull(upgcfg.getSourceHome()));
            // "N/A" becomes an empty value, which addEnvToProcess turns into removing the variable
            // from the child.
            if (!upgcfg.getSourceBase().equals("N/A")) {
                envMap.put(ORACLE_BASE, upgcfg.getSourceBase());
            } else {
                envMap.put(ORACLE_BASE, "");
            }
            if (!upgcfg.getSourceTnsAdminDir().equals("N/A")) {
                envMap.put(TNS_ADMIN, upgcfg.getSourceTnsAdminDir());
            } else {
                envMap.put(TNS_ADMIN, "");
            }
        } else {
            envMap.put(ORACLE_HOME, Objects.requireNonNull(upgcfg.getTargetHome()));
            if (!upgcfg.getTargetBase().equals("N/A")) {
                envMap.put(ORACLE_BASE, upgcfg.getTargetBase());
            } else {
                envMap.put(ORACLE_BASE, "");
            }
            if (!upgcfg.getTargetTnsAdminDir().equals("N/A")) {
                envMap.put(TNS_ADMIN, upgcfg.getTargetTnsAdminDir());
            } else {
                envMap.put(TNS_ADMIN, "");
            }
        }

        // The custom variables added next come last, so they can replace TWO_TASK, PERL5LIB,
        // SQLPATH or this ORACLE_UNQNAME; getCustomEnv keeps them from replacing the home, SID,
        // TNS_ADMIN or a non-empty ORACLE_BASE.
        envMap.put("ORACLE_UNQNAME", upgcfg.getDbName().toLowerCase());

        // Add custom environment Variables if any
        envMap.putAll(getCustomEnv(upgcfg.getCustomEnv()));
    }

    /**
     * The work directory is java.io.tmpdir, and neither custom variables nor ORACLE_UNQNAME are
     * set.
     */
    private ExecutionEnv(final String oracleHome,
                        final String oracleSid)
    {
        // Step-1: Setting the Work directory to Temp
        WORK_DIR = System.getProperty("java.io.tmpdir");

        // Set the Default Values for Execution
        setDefaultEnv();

        // Step-2: Load Variables into Map
        envMap.put(ORACLE_SID, Objects.requireNonNull(oracleSid));
        envMap.put(ORACLE_HOME, Objects.requireNonNull(oracleHome));
        envMap.put(ORACLE_BASE, "");
        envMap.put(TNS_ADMIN, "");
    }

    /**
     * Returns every NAME=value match, or an empty map for "N/A"; for a repeated name the later
     * value wins. A value stops at the first character the pattern rejects, e.g. "X=a.b,Y=c"
     * yields X=a and Y=c.
     */
    private Map<String, String> getCustomEnv(final String customEnv)
    {
        final Map<String, String> rMap = new HashMap<>();

        if (customEnv.equals("N/A")) {
            return rMap;
        }

        // Custom Environment is read as NAME=value pairs
        final Matcher envMatcher = getVariablePattern().matcher(customEnv);

        while (envMatcher.find()) {
            // Step-1: We will ignore ORACLE_HOME, ORACLE_SID, TNS_ADMIN, ORACLE_BASE with non-empty value
            if (envMatcher.group(1).equals(ORACLE_SID) || envMatcher.group(1).equals(ORACLE_HOME) ||
                (envMatcher.group(1).equals(ORACLE_BASE) && !envMatcher.group(2).equals("")) ||
                envMatcher.group(1).equals(TNS_ADMIN)) {
                // An empty ORACLE_BASE passes, so a custom "ORACLE_BASE=" blanks the base and
                // addEnvToProcess then removes it from the child.
                continue;
            }

            // Step-2: Add Custom Environment Variables to rMap
            rMap.put(envMatcher.group(1), envMatcher.group(2));
        }

        return rMap;
    }

    private void setDefaultEnv()
    {
        envMap.put("TWO_TASK", "");
        /*
        * Setting PERL5LIB to empty to make sure that
        * no other version of PERL5LIB is set..
        */
        envMap.put("PERL5LIB", "");

        envMap.put("ORACLE_PATH", WORK_DIR);
        envMap.put("SQLPATH", WORK_DIR);

        // For Windows - LOCAL is used to connect to the database.
        // Set it to empty
        if (Constants.IS_WINDOWS) {
            envMap.put("LOCAL", "");
        }
    }

    /**
     * Changes processEnv in place, so the caller passes the live map from
     * ProcessBuilder.environment(); each call logs every value through toString.
     */
    void addEnvToProcess(final Map<String, String> processEnv, final UpgLogger logger)
    {
        // Input 'processEnv' is a reference of environment Map of process.
        for (final Map.Entry<String, String> e : envMap.entrySet()) {
            // Set variable for non-empty value, remove it for null or empty value
            if ((e.getValue() == null) || e.getValue().equals("")) {
                processEnv.remove(e.getKey());   // Try to remove variable if already exists.
            } else {
                processEnv.put(e.getKey(), e.getValue());
            }
        }
        logger.info("[" + this.toString() + "]");
    }

    public String getOracleSid()
    {
        return envMap.get(ORACLE_SID);
    }

    public String getOracleHome()
    {
        return envMap.get(ORACLE_HOME);
    }

    /**
     * Returns an empty string rather than null when the variable is absent; getTNSAdmin does the
     * same.
     */
    public String getOracleBase()
    {
        if (envMap.get(ORACLE_BASE) != null) {
            return envMap.get(ORACLE_BASE);
        } else {
            return "";
        }
    }

    public String getTNSAdmin()
    {
        if (envMap.get(TNS_ADMIN) != null) {
            return envMap.get(TNS_ADMIN);
        } else {
            return "";
        }
    }


    public static ExecutionEnv getSourceEnv(final UpgradeConfig upgcfg)
    {
        return new ExecutionEnv(upgcfg, SelectDB.SOURCE);
    }

    public static ExecutionEnv getTargetEnv(final UpgradeConfig upgcfg)
    {
        return new ExecutionEnv(upgcfg, SelectDB.TARGET);
    }

    public static ExecutionEnv getEnv(final UpgradeConfig upgcfg, final SelectDB selectDB)
    {
        if (selectDB == SelectDB.SOURCE) {
            return getSourceEnv(upgcfg);
        } else {
            return getTargetEnv(upgcfg);
        }
    }

    public static ExecutionEnv getBasicEnv(final String oracleHome,
                                           final String oracleSid)
    {
        return new ExecutionEnv(oracleHome, oracleSid);
    }

    String getWorkDir()
    {
        return WORK_DIR;
    }

    private static Pattern getVariablePattern()
    {
        // Group 1 is the name; group 2 is the value, which may hold word characters plus '/', ':'
        // and '|' on Unix, or backslash, ';', ':' and '|' on Windows.
        final String extraChars = Constants.IS_WINDOWS ? "|\\\\|;|:" : "|/|:";
        return Pattern.compile("(\\w+)=([\\w" + extraChars + "]*)");
    }

    /**
     * Matches a whole string of one or more pairs with an optional comma between them, e.g.
     * "A=1,B=/x" matches but "A=1 B=2" does not because of the space.
     */
    public static Pattern getParameterPattern()
    {
        final String varPatternStr = getVariablePattern().toString();
        final String  variableDelimiter = ",?";

        return Pattern.compile("^" + varPatternStr + "(" + variableDelimiter + varPatternStr + ")*$");
    }

    @Override
    public String toString()
    {
        // Writes entries as (NAME=value) joined by ", " in HashMap iteration order, which is not
        // fixed.
        final StringBuilder sb = new StringBuilder();

        for (final Map.Entry<String, String> e : envMap.entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("(").append(e.getKey()).append("=").append(e.getValue()).append(")");
        }

        return sb.toString();
    }
}
