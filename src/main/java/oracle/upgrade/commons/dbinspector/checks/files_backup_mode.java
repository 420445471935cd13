/*
 * Reports data files that are still in online backup mode (an ALTER DATABASE/TABLESPACE BEGIN
 * BACKUP without its END BACKUP). Such files must leave backup mode before the database can be shut
 * down cleanly for the upgrade. checkCode returns a PL/SQL block over V$BACKUP that prints SUCCESS
 * when no file is ACTIVE, and otherwise the count and the file numbers. There is no fixup: ending
 * a backup is left to whoever started it.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = false, lastModified = "12/16/26")
public class files_backup_mode extends Check {

    public files_backup_mode(ChecksEngine engine) {
        super(engine);
        // V$BACKUP covers every file of the database, so the check runs once, at CDB level.
        PDBCompatible = false;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // A failure prints 'count#file numbers', e.g. '2#4 7'; the list stops growing near 4000
        // characters while the count goes on.
        String checkCode = engine.assemble(
                "DECLARE",
                "  file_count NUMBER := 0;",
                "  file_list  VARCHAR2(4000);",
                "BEGIN",
                "  FOR f IN (SELECT file# FROM v$backup WHERE status = 'ACTIVE' ORDER BY file#) LOOP",
                "    file_count := file_count + 1;",
                "    IF NVL(LENGTH(file_list), 0) < 3900 THEN",
                "      file_list := LTRIM(file_list||' '||f.file#);",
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
