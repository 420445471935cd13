/*
 * Reminds, after the upgrade, to disable Java development again where the JVM mitigation patch is
 * installed: before the upgrade it has to be enabled (see jvm_mitigation_patch), and the upgrade
 * does not disable it again. checkCode returns a PL/SQL block that prints SUCCESS when the JAVAVM
 * component is not loaded, the SYS.DBMS_JAVA_DEV package of the patch does not exist, or Java
 * development is already disabled (enabled database-level SYS triggers named like JAVA, the same
 * test as jvm_mitigation_patch); otherwise it prints the release token. There is no fixup: whether
 * Java development is disabled is the user's choice (DBMS_JAVA_DEV.DISABLE).
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "12/16/25")
public class post_jvm_mitigat_patch extends Check {

    public post_jvm_mitigat_patch(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.POSTCHECKS;
        severity = Severity.RECOMMEND;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  pkg_count NUMBER := 0;",
                "  trg_count NUMBER := 0;",
                "BEGIN",
                "  IF sys.dbms_registry.is_loaded('JAVAVM') IS NOT NULL THEN",
                "    SELECT COUNT(*) INTO pkg_count FROM sys.dba_objects",
                "     WHERE owner = 'SYS' AND object_name = 'DBMS_JAVA_DEV'",
                "       AND object_type = 'PACKAGE';",
                "    SELECT COUNT(*) INTO trg_count FROM sys.dba_triggers",
                "     WHERE owner = 'SYS' AND status = 'ENABLED'",
                "       AND base_object_type LIKE 'DATABASE%' AND trigger_name LIKE '%JAVA%';",
                "  END IF;",
                "  IF (pkg_count = 0 OR trg_count > 0) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
