/*
 * Informs that the database holds data mining models (DBA_MINING_MODELS). The upgrade converts
 * them to the new release, so an export of the models made beforehand is the only way back.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev1", fixable = false, lastModified = "03/12/19")
public class data_mining_object extends Check {

    public data_mining_object(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.INFO;
    }

    /**
     * Prints the number of models, or SUCCESS when there are none or the view does not exist.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  models NUMBER := 0;",
                "BEGIN",
                "  EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM sys.dba_mining_models' INTO models;",
                "  IF models = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(models);",
                "  END IF;",
                "EXCEPTION",
                "  WHEN OTHERS THEN",
                "    IF SQLCODE = -942 THEN",
                "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "    ELSE",
                "      RAISE;",
                "    END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
