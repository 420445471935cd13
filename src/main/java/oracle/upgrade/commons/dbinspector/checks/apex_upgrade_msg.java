/*
 * Informs that Application Express is installed (registered in the component registry), with its
 * release, so that it can be upgraded ahead of the database upgrade, which shortens it.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "03/12/19")
public class apex_upgrade_msg extends Check {

    public apex_upgrade_msg(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.INFO;
    }

    /**
     * Prints the APEX version, or SUCCESS when APEX is not registered.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  apex_version VARCHAR2(30);",
                "BEGIN",
                "  SELECT NVL(version, 'UNKNOWN') INTO apex_version FROM sys.dba_registry",
                "   WHERE comp_id = 'APEX' AND status NOT IN ('REMOVED', 'REMOVING');",
                "  DBMS_OUTPUT.PUT_LINE(apex_version);",
                "EXCEPTION",
                "  WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
