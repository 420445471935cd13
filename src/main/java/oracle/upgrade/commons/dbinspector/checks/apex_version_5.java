/*
 * Warns when the registered Application Express release is a 5.x release. Those releases are out
 * of support, so APEX should be upgraded to a current release before the database is upgraded.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "03/12/19")
public class apex_version_5 extends Check {

    public apex_version_5(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Prints 'version#target release' for an APEX 5.x registry entry; any other release, or no
     * APEX at all, prints SUCCESS.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  apex_version VARCHAR2(30);",
                "BEGIN",
                "  SELECT version INTO apex_version FROM sys.dba_registry",
                "   WHERE comp_id = 'APEX' AND status NOT IN ('REMOVED', 'REMOVING');",
                "  IF apex_version LIKE '5.%' THEN",
                "    DBMS_OUTPUT.PUT_LINE(apex_version || '#C_ORACLE_VERSION_REPORT');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  END IF;",
                "EXCEPTION",
                "  WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
