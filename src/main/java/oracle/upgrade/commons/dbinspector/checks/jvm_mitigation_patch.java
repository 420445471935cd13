/*
 * Warns when the Java VM mitigation is in force: the SYS.DBMS_JAVA_DEV package is installed and
 * has disabled Java development through enabled database-level SYS triggers. The upgrade of the
 * Java VM creates Java classes, which those triggers block. checkCode returns a PL/SQL block that
 * prints SUCCESS when the package or the triggers are absent, and otherwise the trigger names.
 * fixUpCode calls DBMS_JAVA_DEV.ENABLE; post_jvm_mitigat_patch reminds to disable it again after
 * the upgrade.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = true, lastModified = "12/16/26")
public class jvm_mitigation_patch extends Check {

    public jvm_mitigation_patch(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // A failure prints one field with the trigger names, e.g. 'DBMS_JAVA_DEV_TRG'.
        String checkCode = engine.assemble(
                "DECLARE",
                "  pkg_count NUMBER := 0;",
                "  trg_list  VARCHAR2(4000);",
                "BEGIN",
                "  SELECT COUNT(*) INTO pkg_count FROM sys.dba_objects",
                "   WHERE owner = 'SYS' AND object_name = 'DBMS_JAVA_DEV' AND object_type = 'PACKAGE';",
                "  IF pkg_count > 0 THEN",
                "    FOR t IN (SELECT trigger_name FROM sys.dba_triggers",
                "               WHERE owner = 'SYS' AND status = 'ENABLED'",
                "                 AND base_object_type LIKE 'DATABASE%'",
                "                 AND trigger_name LIKE '%JAVA%' ORDER BY trigger_name) LOOP",
                "      trg_list := LTRIM(trg_list||' '||t.trigger_name);",
                "    END LOOP;",
                "  END IF;",
                "  IF trg_list IS NULL THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(trg_list||'#');",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // Called dynamically: the package exists only where the mitigation was installed.
        String fixUpCode = engine.assemble(
                "BEGIN",
                "  EXECUTE IMMEDIATE 'BEGIN SYS.DBMS_JAVA_DEV.ENABLE; END;';",
                "END;",
                "/");
        return Action.newPlSqlAction(fixUpCode);
    }
}
