/*
 * Informs the DBA of initialization parameters that the upgrade must run with another value than
 * the source database uses. A clustered database is upgraded with one instance and
 * cluster_database set to FALSE; the setting is restored afterwards. checkCode returns a PL/SQL
 * block over V$PARAMETER that prints SUCCESS when no such change is needed and otherwise the
 * parameter, its current value and the value used during the upgrade. Nothing is fixed: the
 * upgrade makes the change itself.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = false, lastModified = "12/16/26")
public class mandatory_upgrade_changes extends Check {

    public mandatory_upgrade_changes(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // A failure prints 'parameter#current value#upgrade value'.
        String checkCode = engine.assemble(
                "DECLARE",
                "  cluster_db VARCHAR2(10) := 'FALSE';",
                "BEGIN",
                "  BEGIN",
                "    SELECT UPPER(value) INTO cluster_db FROM v$parameter WHERE name = 'cluster_database';",
                "  EXCEPTION WHEN NO_DATA_FOUND THEN NULL;",
                "  END;",
                "  IF cluster_db = 'TRUE' THEN",
                "    DBMS_OUTPUT.PUT_LINE('cluster_database#'||cluster_db||'#FALSE');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
