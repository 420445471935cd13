/*
 * Warns when the global DBMS_STATS preference METHOD_OPT differs from the default FOR ALL COLUMNS
 * SIZE AUTO. The upgrade gathers dictionary statistics with the global preferences, and a setting
 * such as FOR ALL INDEXED COLUMNS leaves dictionary columns without statistics. The fixup sets the
 * preference back to the default.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev2", fixable = true, lastModified = "03/12/19")
public class dbms_stats_method_opt extends Check {

    public dbms_stats_method_opt(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Prints the current preference when it is not the default (compared in upper case with runs
     * of blanks folded), else SUCCESS.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  method_opt VARCHAR2(4000);",
                "BEGIN",
                "  method_opt := TRIM(SYS.DBMS_STATS.GET_PREFS('METHOD_OPT'));",
                "  IF UPPER(REGEXP_REPLACE(method_opt, '[[:space:]]+', ' ')) = 'FOR ALL COLUMNS SIZE AUTO' THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(method_opt);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        String fixUpCode = engine.assemble(
                "BEGIN",
                "  SYS.DBMS_STATS.SET_GLOBAL_PREFS('METHOD_OPT', 'FOR ALL COLUMNS SIZE AUTO');",
                "END;",
                "/");
        return Action.newPlSqlAction(fixUpCode);
    }
}
