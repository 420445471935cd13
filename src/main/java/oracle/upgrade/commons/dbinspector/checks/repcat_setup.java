/*
 * Flags databases that still have an Advanced Replication setup. checkCode returns a PL/SQL block
 * that prints SUCCESS when DBA_REPSITES has no rows and FAILURE when it has any. fixUpCode returns
 * a call to the catnorep.sql script rather than inline PL/SQL. When run is true, the script path
 * is resolved through the engine; otherwise a placeholder path is returned.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Uses catnorep.sql as the fixup.
 */
@CheckInfo(
        contact = "upgdev3",
        fixable = true,
        lastModified = "08/22/18")

public class repcat_setup extends Check {

    public repcat_setup(ChecksEngine engine) {
        super(engine);

        PDBCompatible = true;  // True if this check runs at PDB-level, False if CDB-level
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "12.2.0.1";

        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // A zero count in DBA_REPSITES prints SUCCESS and returns at once. Otherwise the four
        // counts are taken for local master, master-definition, materialized-view and
        // snapshot-master sites. Each IF/ELSIF pair appends only one message: a master definition
        // takes precedence over a master site, and an MV master over an MV site. The only line
        // printed is FAILURE, followed by RETURN, so the trailing SUCCESS after END IF is reached
        // by neither branch.
        String checkCode = engine.assemble(
                "DECLARE",
                "  repcat_setup NUMBER; ",
                "  master_site number;",
                "  masterdef number;",
                "  mv_site number;",
                "  mv_master number;",
                "  detail varchar2(1000) := '';",
                "  ch_crlf   varchar2(10):='CRLF';",
                "BEGIN",
                "  repcat_setup := 0;",
                "   ",
                "  EXECUTE IMMEDIATE 'select count(*) from dba_repsites'",
                "      INTO repcat_setup;",
                "  ",
                "  IF repcat_setup = 0",
                "  THEN",
                "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "     RETURN;",
                "  ELSE",
                "     master_site := 0;",
                "     masterdef := 0;",
                "     mv_site := 0;",
                "     mv_master := 0;",
                "  ",
                "     EXECUTE IMMEDIATE 'select count(*) from dba_repsites where dblink = ora_database_name and master = ''Y'' '",
                "         INTO master_site;",
                "   ",
                "     EXECUTE IMMEDIATE 'select count(*) from dba_repsites where dblink = ora_database_name and masterdef = ''Y'' '",
                "         INTO masterdef;",
                "   ",
                "     EXECUTE IMMEDIATE  'select count(*) from dba_repobject where type = ''MATERIALIZED VIEW'' '",
                "         INTO mv_site;",
                "   ",
                "     EXECUTE IMMEDIATE 'select count(*) from dba_repsites where dblink = ora_database_name and snapmaster = ''Y'' '",
                "         INTO mv_master;",
                "  ",
                "     IF masterdef > 0 THEN",
                "         detail := detail ||",
                "           '     o Master definition found.'||ch_crlf||",
                "           '       it is advised to remove all Master sites first.'||ch_crlf||",
                "           '       for more information look at section 7-31 of the '||ch_crlf||",
                "           '       Oracle Database Advanced Replication Management API Reference.';",
                "   ",
                "     ELSIF master_site > 0 THEN",
                "         detail := detail ||",
                "           '     o Master site found.'||ch_crlf||",
                "           '       Steps to remove a Master site can be found' ||ch_crlf||",
                "           '       at section 7-31 of the Oracle Database Advanced Replication'",
                "                   ||ch_crlf||",
                "           '       Management API Reference.';",
                "     END IF;",
                "   ",
                "     IF mv_master > 0 THEN",
                "         detail := detail ||",
                "           '     o Materialized View Master found.'",
                "                 ||ch_crlf||",
                "           '       It is advised to remove all Materialized View sites first.'",
                "                 ||ch_crlf||",
                "           '       for more information look at sections 8-1 to 8-10 of the'",
                "                 ||ch_crlf||",
                "           '       Oracle Database Advanced Replication Management API Reference.';",
                "   ",
                "     ELSIF mv_site > 0 THEN",
                "         detail := detail ||",
                "             '   o Materialized View site found.'",
                "                   ||ch_crlf||",
                "             '     Steps to remove a MV site can be found'",
                "                   ||ch_crlf||",
                "             '     at section 8-8 of the Oracle Database Advanced Replication'",
                "                   ||ch_crlf||",
                "             '     Management API Reference.';",
                "     END IF;",
                "    ",
                "     DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "     RETURN;",
                "  END IF; ",
                "  ",
                "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ",
                " EXCEPTION WHEN OTHERS THEN  ",
                "   IF sqlcode = -942 THEN",
                "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "   END IF;",
                "END;",
                "/");

        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // When run is false, the Action carries this placeholder path unchanged.
        String catnorep = "<JOB_TMP_DIRECTORY>/catnorep.sql";

        // When run is true, the two session scripts are resolved alongside catnorep.sql, but only
        // catnorep's path is used. The "@@" prefix is the SQL*Plus form for running a script file,
        // so the Action becomes "@@<resolved path>".
        if (run) {
            engine.getPathToFixUpScript("sqlsessstart.sql");
            engine.getPathToFixUpScript("sqlsessend.sql");

            catnorep = "@@" + engine.getPathToFixUpScript("catnorep.sql");
        }

        return Action.newPlSqlAction(catnorep);
    }
}
