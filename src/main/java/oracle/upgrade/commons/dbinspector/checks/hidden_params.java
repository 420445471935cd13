/*
 * Recommends reviewing the hidden (underscore) initialization parameters that are set explicitly.
 * Such settings are usually workarounds for the source release and can change the behaviour of
 * the upgrade or of the target release. checkCode returns a PL/SQL block over V$PARAMETER that
 * prints SUCCESS when none is set and otherwise their count and names. There is no fixup here;
 * removal from the upgrade pfiles is governed by the remove_underscore_parameters setting.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = false, lastModified = "12/16/26")
public class hidden_params extends Check {

    public hidden_params(ChecksEngine engine) {
        super(engine);
        // Initialization parameters belong to the instance, so the check runs at CDB level.
        PDBCompatible = false;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.RECOMMEND;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // V$PARAMETER shows an underscore parameter only once it is set; isdefault = 'FALSE' keeps
        // those given in the parameter file. A failure prints 'count#names', e.g. '2#_a _b'.
        String checkCode = engine.assemble(
                "DECLARE",
                "  param_count NUMBER := 0;",
                "  param_list  VARCHAR2(4000);",
                "BEGIN",
                "  FOR p IN (SELECT name FROM v$parameter",
                "             WHERE SUBSTR(name, 1, 1) = '_' AND isdefault = 'FALSE' ORDER BY name) LOOP",
                "    param_count := param_count + 1;",
                "    IF NVL(LENGTH(param_list), 0) < 3700 THEN",
                "      param_list := LTRIM(param_list||' '||p.name);",
                "    END IF;",
                "  END LOOP;",
                "  IF param_count = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(param_count||'#'||param_list);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
