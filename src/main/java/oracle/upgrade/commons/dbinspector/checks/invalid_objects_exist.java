/*
 * Warns when objects are invalid. Before the upgrade it tells the DBA which invalid objects were
 * already there; after it, invalid objects are recompiled. checkCode returns a PL/SQL block over
 * DBA_OBJECTS that prints SUCCESS when nothing is invalid and otherwise the total and the count
 * per owner. fixUpCode recompiles them through UTL_RECOMP. The check belongs to the post-upgrade
 * stage, which is also where FixupParser places its fixup.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = true, lastModified = "12/16/26")
public class invalid_objects_exist extends Check {

    public invalid_objects_exist(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.POSTCHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // A failure prints 'total#owner(count) ...', e.g. '5#APP(4) SYS(1)'.
        String checkCode = engine.assemble(
                "DECLARE",
                "  invalid_count NUMBER := 0;",
                "  owner_list    VARCHAR2(4000);",
                "BEGIN",
                "  FOR o IN (SELECT owner, COUNT(*) cnt FROM sys.dba_objects",
                "             WHERE status = 'INVALID' GROUP BY owner ORDER BY owner) LOOP",
                "    invalid_count := invalid_count + o.cnt;",
                "    IF NVL(LENGTH(owner_list), 0) < 3700 THEN",
                "      owner_list := LTRIM(owner_list||' '||o.owner||'('||o.cnt||')');",
                "    END IF;",
                "  END LOOP;",
                "  IF invalid_count = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(invalid_count||'#'||owner_list);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // With no arguments UTL_RECOMP picks its thread count from the job queue setting.
        String fixUpCode = engine.assemble(
                "BEGIN",
                "  SYS.UTL_RECOMP.RECOMP_PARALLEL;",
                "END;",
                "/");
        return Action.newPlSqlAction(fixUpCode);
    }
}
