/*
 * Warns when Application Express schemas (APEX_nnnnnn or FLOWS_nnnnnn) exist while the component
 * registry has no APEX entry. Such an installation is not known to the upgrade, so it is not
 * upgraded with the database and has to be upgraded by hand.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "03/12/19")
public class apex_manual_upgrade extends Check {

    public apex_manual_upgrade(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Prints the comma-separated schema names when APEX is unregistered, SUCCESS otherwise.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  apex_registered NUMBER := 0;",
                "  schemas         VARCHAR2(4000);",
                "BEGIN",
                "  SELECT COUNT(*) INTO apex_registered FROM sys.dba_registry",
                "   WHERE comp_id = 'APEX' AND status NOT IN ('REMOVED', 'REMOVING');",
                "  IF apex_registered = 0 THEN",
                "    FOR s IN (SELECT username FROM sys.dba_users",
                "               WHERE REGEXP_LIKE(username, '^(APEX|FLOWS)_[0-9]{6}$')",
                "               ORDER BY username) LOOP",
                "      IF schemas IS NOT NULL THEN",
                "        schemas := schemas || ', ';",
                "      END IF;",
                "      schemas := SUBSTR(schemas || s.username, 1, 3900);",
                "    END LOOP;",
                "  END IF;",
                "  IF schemas IS NULL THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(schemas);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
