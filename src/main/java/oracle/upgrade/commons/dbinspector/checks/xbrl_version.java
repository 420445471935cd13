/*
 * Warns when the XBRL extension (registry component XBRL) is loaded at another version than the
 * database catalog (CATPROC): the upgrade can only bring it along from the catalog's version.
 * checkCode returns a PL/SQL block that reads both versions from DBA_REGISTRY and prints SUCCESS
 * when XBRL is absent or removed or both versions are equal, otherwise 'xbrl version#catalog
 * version', e.g. '11.2.0.2.0#11.2.0.4.0'.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "12/16/25")
public class xbrl_version extends Check {

    public xbrl_version(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // NO_DATA_FOUND, from either query, passes.
        String checkCode = engine.assemble(
                "DECLARE",
                "  xbrl_ver    VARCHAR2(30);",
                "  catproc_ver VARCHAR2(30);",
                "BEGIN",
                "  SELECT version INTO xbrl_ver FROM sys.dba_registry",
                "   WHERE comp_id = 'XBRL' AND status NOT IN ('REMOVED', 'REMOVING');",
                "  SELECT version INTO catproc_ver FROM sys.dba_registry WHERE comp_id = 'CATPROC';",
                "  IF (xbrl_ver = catproc_ver) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(xbrl_ver || '#' || catproc_ver);",
                "  END IF;",
                "EXCEPTION",
                "  WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
