/*
 * Warns when RESOURCE_LIMIT is left at its old default FALSE while profiles set kernel resource
 * limits. From 12.1.0.2 on the default is TRUE, so after the upgrade those limits start being
 * enforced. Only sources older than 12.1.0.2 are checked.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "PKNAGGS", fixable = false, lastModified = "03/12/19")
public class default_resource_limit extends Check {

    public default_resource_limit(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "12.1.0.2";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Prints the names of the profiles with kernel limits joined by commas when RESOURCE_LIMIT is
     * defaulted to FALSE, else SUCCESS.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  limit_value VARCHAR2(10);",
                "  is_default  VARCHAR2(10);",
                "  profiles    VARCHAR2(4000);",
                "BEGIN",
                "  SELECT UPPER(value), isdefault INTO limit_value, is_default",
                "    FROM v$parameter WHERE name = 'resource_limit';",
                "  IF limit_value = 'FALSE' AND is_default = 'TRUE' THEN",
                "    FOR p IN (SELECT DISTINCT profile FROM sys.dba_profiles",
                "               WHERE resource_type = 'KERNEL'",
                "                 AND limit NOT IN ('UNLIMITED', 'DEFAULT')",
                "               ORDER BY profile) LOOP",
                "      IF profiles IS NOT NULL THEN",
                "        profiles := profiles || ', ';",
                "      END IF;",
                "      profiles := SUBSTR(profiles || p.profile, 1, 3900);",
                "    END LOOP;",
                "  END IF;",
                "  IF profiles IS NULL THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(profiles);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
