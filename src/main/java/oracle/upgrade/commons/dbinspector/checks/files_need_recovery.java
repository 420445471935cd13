/*
 * Reports data files that need media recovery, as listed in V$RECOVER_FILE. The database must be
 * recovered before it is upgraded. checkCode returns a PL/SQL block that prints SUCCESS when the
 * view is empty, and otherwise the count and each file number with its error text. There is no
 * fixup.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = false, lastModified = "12/16/26")
public class files_need_recovery extends Check {

    public files_need_recovery(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // Each listed file reads 'file#(error)', e.g. '5(OFFLINE NORMAL)'; a blank error column
        // gives '5()'.
        String checkCode = engine.assemble(
                "DECLARE",
                "  file_count NUMBER := 0;",
                "  file_list  VARCHAR2(4000);",
                "BEGIN",
                "  FOR f IN (SELECT file#, error FROM v$recover_file ORDER BY file#) LOOP",
                "    file_count := file_count + 1;",
                "    IF NVL(LENGTH(file_list), 0) < 3800 THEN",
                "      file_list := LTRIM(file_list||' '||f.file#||'('||f.error||')');",
                "    END IF;",
                "  END LOOP;",
                "  IF file_count = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(file_count||'#'||file_list);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
