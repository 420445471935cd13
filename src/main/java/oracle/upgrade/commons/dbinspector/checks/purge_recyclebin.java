/*
 * Reports objects left in the recycle bin of the container, and purges it. checkCode returns a
 * PL/SQL block that counts the rows of DBA_RECYCLEBIN and prints SUCCESS when there are none, or
 * the count. fixUpCode returns a block that runs PURGE DBA_RECYCLEBIN. The inspector appends this
 * check to every non-empty list of prefixups (DBUpgradeInspector.fixupPreChecker), so it must stay
 * fixable, PDB compatible and in PRECHECKS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = true, lastModified = "12/16/25")
public class purge_recyclebin extends Check {

    public purge_recyclebin(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The finding is the number of objects in the recycle bin, e.g. '12'.
        String checkCode = engine.assemble(
                "DECLARE",
                "  obj_count NUMBER := 0;",
                "BEGIN",
                "  EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM sys.dba_recyclebin' INTO obj_count;",
                "  IF (obj_count = 0) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(obj_count);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // Purging empties DBA_RECYCLEBIN of this container, so the next checkCode run passes.
        String fixUpCode = engine.assemble(
                "BEGIN",
                "  EXECUTE IMMEDIATE 'PURGE DBA_RECYCLEBIN';",
                "END;",
                "/");
        return Action.newPlSqlAction(fixUpCode);
    }
}
