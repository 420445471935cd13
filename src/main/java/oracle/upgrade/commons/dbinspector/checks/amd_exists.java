/*
 * Reports an OLAP Catalog (AMD) component still registered in the database. The component is
 * desupported, and the fixup removes it after the upgrade with catnoamd.sql from the target home,
 * which is why FixupParser lists this check among the post-upgrade-only fixups.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.File;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev_b", fixable = true, lastModified = "03/12/19")
public class amd_exists extends Check {

    public amd_exists(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.POSTCHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Prints the registered AMD version, or SUCCESS when the registry has no AMD entry or the
     * entry is already marked removed (the state catnoamd.sql leaves behind).
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  amd_version VARCHAR2(30);",
                "BEGIN",
                "  SELECT NVL(version, 'UNKNOWN') INTO amd_version FROM sys.dba_registry",
                "   WHERE comp_id = 'AMD' AND status NOT IN ('REMOVED', 'REMOVING');",
                "  DBMS_OUTPUT.PUT_LINE(amd_version);",
                "EXCEPTION",
                "  WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

    /**
     * Runs the removal script of the target home as a SQL*Plus script call; building the text has
     * no side effect, so run only matters to the caller.
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        String catnoamd = "@@" + uc.getTargetHome() + File.separator + "olap" + File.separator
                + "admin" + File.separator + "catnoamd.sql";
        return Action.newPlSqlAction(catnoamd);
    }
}
