/*
 * Warns when the repository of the old database control console is still in the database: the
 * EM registry entry or objects owned by SYSMAN. The target release no longer uses that repository.
 * checkCode returns a PL/SQL block that prints SUCCESS when neither is found, and otherwise the
 * registry status and the number of SYSMAN objects; an entry left as REMOVED counts as absent.
 * fixUpCode runs the target release's emremove.sql, which drops the repository; FixupParser keeps
 * this fixup to the pre-upgrade stage.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.File;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = true, lastModified = "12/16/26")
public class em_present extends Check {

    public em_present(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // A missing EM registry row leaves the status NONE; the check passes only when SYSMAN owns
        // nothing either. A failure prints 'status#objects', e.g. 'VALID#3120'.
        String checkCode = engine.assemble(
                "DECLARE",
                "  em_status   VARCHAR2(30) := 'NONE';",
                "  sysman_objs NUMBER := 0;",
                "BEGIN",
                "  BEGIN",
                "    SELECT status INTO em_status FROM sys.dba_registry WHERE comp_id = 'EM' AND status != 'REMOVED';",
                "  EXCEPTION WHEN NO_DATA_FOUND THEN NULL;",
                "  END;",
                "  SELECT COUNT(*) INTO sysman_objs FROM sys.dba_objects WHERE owner = 'SYSMAN';",
                "  IF em_status = 'NONE' AND sysman_objs = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(em_status||'#'||sysman_objs);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // The script ships with the target release; building its path has no side effect, so the
        // same Action serves the log (run false) and the fixup.
        String emremove = "@@" + uc.getTargetHome() + File.separator + "rdbms" + File.separator + "admin"
                + File.separator + "emremove.sql";
        return Action.newPlSqlAction(emremove);
    }
}
