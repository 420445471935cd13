/*
 * Warns when the Expression Filter (EXF) or Rules Manager (RUL) components are still registered;
 * the later releases no longer have them, so they must be removed before the upgrade. checkCode
 * returns a PL/SQL block that prints SUCCESS when neither is in DBA_REGISTRY and otherwise the
 * components found with their status. fixUpCode runs catnoexf.sql, which removes both;
 * FixupParser keeps this fixup to the pre-upgrade stage.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.File;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = true, lastModified = "12/16/26")
public class exf_rul_exists extends Check {

    public exf_rul_exists(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        // Sources from 12.1 on no longer carry the two components.
        minIncVersion = "NONE";
        maxExcVersion = "12.1";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // A failure prints one field listing the components, e.g. 'EXF (VALID) RUL (VALID)'.
        String checkCode = engine.assemble(
                "DECLARE",
                "  comps VARCHAR2(200);",
                "BEGIN",
                "  FOR c IN (SELECT comp_id, status FROM sys.dba_registry",
                "             WHERE comp_id IN ('EXF', 'RUL') AND status != 'REMOVED' ORDER BY comp_id) LOOP",
                "    comps := LTRIM(comps||' '||c.comp_id||' ('||c.status||')');",
                "  END LOOP;",
                "  IF comps IS NULL THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(comps||'#');",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // The script ships with the target release; building its path has no side effect, so the
        // same Action serves the log (run false) and the fixup.
        String catnoexf = "@@" + uc.getTargetHome() + File.separator + "rdbms" + File.separator + "admin"
                + File.separator + "catnoexf.sql";
        return Action.newPlSqlAction(catnoexf);
    }
}
