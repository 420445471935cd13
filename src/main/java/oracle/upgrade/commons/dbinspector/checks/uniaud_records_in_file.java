/*
 * Warns when unified audit records remain in operating system spillover files and offers to load
 * them into the database. Both methods only build PL/SQL and wrap it in an Action; neither runs
 * SQL itself. checkCode's block reports its outcome through DBMS_OUTPUT, and fixUpCode's block
 * calls DBMS_AUDIT_MGMT.LOAD_UNIFIED_AUDIT_FILES.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Checks for existence of unified audit records in file
 * 
 */
@CheckInfo(contact = "klee", fixable = true,
            lastModified = "11/14/2018")
public class uniaud_records_in_file extends Check {

    /**
     * Default Constructor
     *
     * @param engine a reference to the checks engine instance
     */
    public uniaud_records_in_file(ChecksEngine engine) {
        super(engine);
        
        /* global info about the check */
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "12.2.0.1";
        maxExcVersion = "NONE";
        introducedInRelease = "19.2";

        /* execution related parameters */
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The version test compares the first four characters as strings. For example, 19.0 passes
        // against 12.2 because the first characters are equal and 9 sorts after 2. If registry$
        // has no CATPROC row, SELECT INTO raises NO_DATA_FOUND and the handler prints SUCCESS.
        String checkCode = 
            engine.assemble(
                "DECLARE",
                "  aud_recs     NUMBER := 0;",
                "  db_version   VARCHAR2(5);",
                "",
                "BEGIN",
                "",
                "  -- Get the current db version",
                "  SELECT SUBSTR(version,1,4) INTO db_version FROM sys.registry$",
                "  WHERE cid = 'CATPROC';",
                "",
                "  -- GV$UNIFIED_AUDIT_TRAIL gets us the number of unified audit records",
                "  -- present in the OS spillover audit files starting RDBMS 12.2 release.",
                "  -- Thus, this check should be restricted to db version >= 12.2.",
                "  -- For other db versions < 12.2, we can recommend it through documentation.",
                "  IF db_version >= ('12.2') THEN",
                "",
                "    -- Get the number of unified audit records present in OS Spillover",
                "    -- audit files (.bin format)",
                "    SELECT count(*) into aud_recs from gv$unified_audit_trail;",
                "",
                "    IF (aud_recs > 0) THEN -- records not yet loaded to DB audit table",
                "      DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "    END IF;",
                "  END IF;",
                "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "EXCEPTION",
                "  WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "END;",
                "/"
            );

        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // The run flag is not consulted; the same loading block is returned whether or not the fix
        // is to run.
        String checkCode = engine.assemble(
            "BEGIN",
            "  SYS.DBMS_AUDIT_MGMT.LOAD_UNIFIED_AUDIT_FILES;",
            "END;",
            "/"
        );

        return Action.newPlSqlAction(checkCode);
    }
}
