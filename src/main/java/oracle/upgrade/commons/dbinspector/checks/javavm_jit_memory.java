/*
 * Warns when the Java VM is installed with its JIT compiler enabled but the Java pool is smaller
 * than the upgrade needs. The upgrade of the Java VM loads and compiles its classes in that pool.
 * checkCode returns a PL/SQL block that prints SUCCESS when JAVAVM is not loaded, when
 * java_jit_enabled is FALSE, or when the current Java pool (V$SGA_DYNAMIC_COMPONENTS, which also
 * covers automatic memory management) reaches the minimum; otherwise it prints the current and the
 * required size in MB. There is no fixup.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = false, lastModified = "12/16/26")
public class javavm_jit_memory extends Check {

    public javavm_jit_memory(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // A release without java_jit_enabled leaves jit_on FALSE and passes. A failure prints
        // 'current MB#required MB', e.g. '32#64'.
        String checkCode = engine.assemble(
                "DECLARE",
                "  jit_on  VARCHAR2(10) := 'FALSE';",
                "  pool_mb NUMBER := 0;",
                "  min_mb  CONSTANT NUMBER := 64;",
                "BEGIN",
                "  IF sys.dbms_registry.is_loaded('JAVAVM') IS NULL THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "    RETURN;",
                "  END IF;",
                "  BEGIN",
                "    SELECT UPPER(value) INTO jit_on FROM v$parameter WHERE name = 'java_jit_enabled';",
                "  EXCEPTION WHEN NO_DATA_FOUND THEN NULL;",
                "  END;",
                "  SELECT NVL(MAX(FLOOR(current_size/1048576)), 0) INTO pool_mb",
                "    FROM v$sga_dynamic_components WHERE component = 'java pool';",
                "  IF jit_on != 'TRUE' OR pool_mb >= min_mb THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(pool_mb||'#'||min_mb);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
