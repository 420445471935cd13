/*
 * Warns when Database Vault is installed and its simulation log (DVSYS.SIMULATION_LOG$) holds
 * records. The upgrade converts the log, so a large one lengthens the upgrade; records no longer
 * needed should be removed first. Simulation mode exists from 12.2 on.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev1", fixable = false, lastModified = "03/12/19")
public class dv_simulation extends Check {

    public dv_simulation(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "12.2.0.1";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Prints the number of simulation log records, or SUCCESS when Database Vault is not
     * registered, the log table is missing or empty.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  dv_loaded NUMBER := 0;",
                "  sim_recs  NUMBER := 0;",
                "BEGIN",
                "  SELECT COUNT(*) INTO dv_loaded FROM sys.dba_registry",
                "   WHERE comp_id = 'DV' AND status NOT IN ('REMOVED', 'REMOVING');",
                "  IF dv_loaded > 0 THEN",
                "    EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM dvsys.simulation_log$' INTO sim_recs;",
                "  END IF;",
                "  IF sim_recs = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(sim_recs);",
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
