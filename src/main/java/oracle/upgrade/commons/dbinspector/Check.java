/*
 * Base of every database check. A check's constructor calls super(engine) and then sets the fields
 * that say where it applies: PDB compatibility, whether a fixup exists, the source version window
 * [minIncVersion, maxExcVersion), the target version window [introducedInRelease,
 * removedInRelease) ("NONE" turns a bound off), its stage and severity, and for fixups the mutex
 * mode and whether it must run serially. checkCode says what to test and fixUpCode what to repair;
 * the inspector calls presentInDb and runFix, which run those actions through the engine and turn
 * them into a ResultGear or a FixupResult. The check's name is its upper-cased class name, and its
 * texts come from the check texts bundle under CHECK.<NAME>.
 */
package oracle.upgrade.commons.dbinspector;

import java.text.MessageFormat;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

public abstract class Check {

    public enum Severity {
        ERROR, WARNING, RECOMMEND, INFO
    }

    /**
     * EXCLUSIVE fixups of one container run one at a time; SHARED ones run beside them.
     */
    public enum ExecutionMode {
        EXCLUSIVE, SHARED
    }

    /**
     * Which check sets run the check; see DBUpgradeInspector.ChecksSet.
     */
    public enum RunScope {
        AUTOUPGRADE, PREUPGRADE, ALL
    }

    /**
     * The bundle with the texts of every check.
     */
    static final String TEXTS_BUNDLE = "resources.preupgrade.config.preupgrade_messages";
    private static final String SUCCESS = "SUCCESS";
    /**
     * A text that holds a {n} placeholder or a doubled apostrophe is a MessageFormat pattern; any
     * other text is shown as written.
     */
    private static final Pattern PATTERN_TEXT = Pattern.compile("\\{\\d|''");

    protected final ChecksEngine engine;
    protected final UpgradeConfig uc;
    protected final ExecuteSql sql;
    /**
     * The stage log of the container the check runs for.
     */
    protected final UpgLogger logger;

    protected boolean PDBCompatible = true;
    protected boolean fixable = false;
    protected String minIncVersion = "NONE";
    protected String maxExcVersion = "NONE";
    protected String introducedInRelease = "NONE";
    protected String removedInRelease = "NONE";
    protected Stage stage = Stage.PRECHECKS;
    protected Severity severity = Severity.WARNING;
    protected ExecutionMode mode = ExecutionMode.EXCLUSIVE;
    protected boolean serialFixUp = false;
    /**
     * Serial fixups run in ascending weight.
     */
    protected byte weight = 0;
    protected RunScope runScope = RunScope.ALL;
    /**
     * An ERROR that may still be fixed in a later stage does not block the job outside DEPLOY
     * mode.
     */
    protected boolean allowNextStage = false;

    /**
     * Sets engine, uc, sql and logger before the subclass's own field initialisers run, so they
     * may use them.
     */
    protected Check(ChecksEngine engine) {
        this.engine = engine;
        this.uc = engine.getUpgradeConfig();
        this.sql = engine.getSql();
        this.logger = engine.getLogger();
    }

    /**
     * @return SUCCESS (as a Java result, or printed first by a PL/SQL block) or the finding
     */
    public abstract Action checkCode(String oh, String conName) throws Exception;

    /**
     * With run false it must only describe the fixup, without side effects. Checks with no fixup
     * keep this one, which does nothing.
     */
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        return Action.newJavaFix();
    }

    /**
     * Runs the check in the container. The first output line (or the Java result) SUCCESS passes;
     * anything else is a finding. It never throws: a check that cannot run gives a gear with the
     * error message and a result that still names the check.
     */
    public ResultGear presentInDb(String oh, String conName) {
        ResultGear gear = new ResultGear(conName, getCheckName(), "STARTED");
        try {
            String finding = evaluate(checkCode(oh, conName), conName);
            boolean successful = finding.equals(SUCCESS);
            gear.setResult(newResult(finding), successful);
        } catch (Exception e) {
            logger.error(AppContext.lang.entxt("DBUI_CHECK_ERROR", getCheckName(), conName), e);
            gear.setResult(newResult(""), false);
            gear.setErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return gear;
    }

    /**
     * Runs the fixup in the container: a PL/SQL action is executed, a Java one has done its work
     * inside fixUpCode.
     */
    public FixupResult runFix(String oh, String conName, boolean run) {
        FixupResult result = new FixupResult(conName, getCheckName(), "STARTED");
        try {
            Action fix = fixUpCode(oh, conName, run);
            if (run && fix.getType() == Action.Type.PLSQL) {
                engine.execute(conName, fix.getCode());
            }
        } catch (Exception e) {
            logger.error(AppContext.lang.entxt("DBUI_FIXUP_ERROR", getCheckName(), conName, "RUNTIME_ERR"), e);
            result.setErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return result;
    }

    /**
     * A Java result is the finding itself. A PL/SQL block is run and its output from the first
     * line on is the finding, up to a later SUCCESS line (a block may print FAILURE and then
     * SUCCESS); no output at all is a FAILURE.
     */
    private String evaluate(Action action, String conName) throws Exception {
        if (action.getType() == Action.Type.JAVA) {
            return action.getCode() == null ? "FAILURE" : action.getCode();
        }
        List<String> lines = engine.execute(conName, action.getCode());
        if (lines.isEmpty()) {
            return "FAILURE";
        }
        if (lines.get(0).equals(SUCCESS)) {
            return SUCCESS;
        }
        StringBuilder finding = new StringBuilder(lines.get(0));
        for (int i = 1; i < lines.size() && !lines.get(i).equals(SUCCESS); i++) {
            finding.append('\n').append(lines.get(i));
        }
        return finding.toString();
    }

    /**
     * The '#'-separated values of the finding fill the {0}, {1}... of the texts.
     */
    CheckResult newResult(String finding) {
        Object[] values = finding.split("#");
        return new CheckResult(getCheckName(), severity, stage, fixable, allowNextStage, finding,
                text("RULE", values), text("BROKEN_RULE", values), text("ACTION", values));
    }

    /**
     * A missing text gives its key.
     */
    private String text(String field, Object[] values) {
        String key = "CHECK." + getCheckName() + "." + field;
        String text;
        try {
            text = ResourceBundle.getBundle(TEXTS_BUNDLE).getString(key).trim();
        } catch (MissingResourceException e) {
            return key;
        }
        return PATTERN_TEXT.matcher(text).find() ? MessageFormat.format(text, values) : text;
    }

    /**
     * The upper-cased simple class name, e.g. OLD_TIME_ZONES_EXIST.
     */
    public String getCheckName() {
        return Utilities.getClassName(getClass()).toUpperCase();
    }

    public boolean isFixable() {
        return fixable;
    }

    public Stage getStage() {
        return stage;
    }

    public boolean isPDBCompatible() {
        return PDBCompatible;
    }

    public Severity getSeverity() {
        return severity;
    }

    public ExecutionMode getMutexMode() {
        return mode;
    }

    public boolean isSerialFixUp() {
        return serialFixUp;
    }

    public byte getWeight() {
        return weight;
    }

    public RunScope getRunScope() {
        return runScope;
    }

    public UpgLogger getLogger() {
        return logger;
    }
}
