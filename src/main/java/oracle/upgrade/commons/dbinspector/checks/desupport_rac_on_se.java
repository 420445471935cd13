/*
 * Reports a clustered database (CLUSTER_DATABASE = TRUE) that does not run Enterprise Edition. Real
 * Application Clusters on Standard Edition is desupported from release 19 on, so such a database
 * cannot be upgraded as a cluster database.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev4", fixable = false, lastModified = "03/12/19")
public class desupport_rac_on_se extends Check {

    public desupport_rac_on_se(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        introducedInRelease = "19";
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    /**
     * The edition comes from the V$VERSION banner; only Enterprise Edition names itself there in
     * every release. Prints the target release token on a finding.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  clustered  VARCHAR2(10);",
                "  enterprise NUMBER := 0;",
                "BEGIN",
                "  SELECT UPPER(value) INTO clustered FROM v$parameter WHERE name = 'cluster_database';",
                "  SELECT COUNT(*) INTO enterprise FROM v$version WHERE banner LIKE '%Enterprise Edition%';",
                "  IF clustered = 'TRUE' AND enterprise = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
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
