/*
 * Warns when concurrent statistics gathering is on (DBMS_STATS preference CONCURRENT other than
 * FALSE/OFF) while no Resource Manager plan is active. Concurrent gathering relies on a resource
 * plan to keep its jobs in check; without one the statistics gathering around the upgrade can
 * overload the system.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev2", fixable = false, lastModified = "03/12/19")
public class conc_res_mgr extends Check {

    public conc_res_mgr(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Prints the CONCURRENT value when it is on and RESOURCE_MANAGER_PLAN is empty. A release
     * whose DBMS_STATS does not know the preference passes.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  concurrent VARCHAR2(100);",
                "  plan       VARCHAR2(512);",
                "BEGIN",
                "  BEGIN",
                "    concurrent := UPPER(SYS.DBMS_STATS.GET_PREFS('CONCURRENT'));",
                "  EXCEPTION WHEN OTHERS THEN concurrent := 'FALSE';",
                "  END;",
                "  SELECT value INTO plan FROM v$parameter WHERE name = 'resource_manager_plan';",
                "  IF concurrent NOT IN ('FALSE', 'OFF') AND plan IS NULL THEN",
                "    DBMS_OUTPUT.PUT_LINE(concurrent);",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
