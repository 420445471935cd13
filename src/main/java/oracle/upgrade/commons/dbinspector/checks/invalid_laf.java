/*
 * Detects a user-set log_archive_format that contains none of %t, %s or %r, and can fix it by
 * writing a standard value into the upgrade pfiles. checkCode first reads the pfile used during
 * the upgrade. If it already holds the value that fixUpCode writes, the generated block just
 * prints SUCCESS; otherwise a PL/SQL block reads the live parameter from v$parameter.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * logarc_format inspector
 **/
@CheckInfo(contact = "bymotta", fixable = true, lastModified = "01/07/19")
public class  invalid_laf extends Check
{
    public invalid_laf(ChecksEngine engine)
    {
	super(engine);
	PDBCompatible = true;
	fixable = true;
	minIncVersion = "NONE";
	maxExcVersion = "NONE";
	stage = Stage.PRECHECKS;
	severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception
    {
    /* Parameter to work upon */
    String pFileParamValue = engine.getParamFromPFile( "log_archive_format",
							PFileScope.DURING_UPGRADE );
    String checkCode = null;

    /* Log Archive format string */
    String value = "'" + AppContext.lang.entxt( "LOG_ARC_FORMAT" ) + "'";
    // The comparison includes the surrounding single quotes, the same way fixUpCode stores the
    // value, so a pfile this check has already fixed passes without a database query. A null
    // parameter takes the query path.
    if( pFileParamValue != null && pFileParamValue.equals( value ) )
    {
	checkCode = engine.assemble( "DECLARE",
		    "BEGIN",
		    "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
		    "END;",
		    "/" );
    }
    else
    {
	// Any error while reading v$parameter is swallowed, which leaves tmp_varchar1 NULL; the
	// condition then fails and SUCCESS is printed. A report needs isdefault 'FALSE' and none of
	// the three tokens, checked case-insensitively: 'arch_%t_%s.arc' passes, while 'arch.arc'
	// prints 'C_ORACLE_VERSION_REPORT#arch.arc'.
	checkCode = engine.assemble("DECLARE",
	    "  laf_format   VARCHAR2(4000);",
	    "  tmp_varchar1 VARCHAR2(512);",
	    "  t_null       CHAR(1);",
	    "  status       NUMBER := 0;",
	    "BEGIN",
	    "",
	    "   --",
	    "   -- invalid log_archive_format check",
	    "   --",
	    "   -- for 9.x, RDBMS set a default value which did not include %r,",
	    "   -- which is required by 11.2.",
	    "   -- Grab the format string, and if its defaulted or not,",
	    "   -- Only report an error if its NOT defaulted (user set) and it is",
	    "   -- missing the %r.",
	    "   --",
	    "   BEGIN",
	    "     EXECUTE IMMEDIATE",
	    "        'SELECT value, isdefault FROM v$parameter WHERE name = ''log_archive_format'''",
	    "     INTO laf_format, tmp_varchar1;",
	    "   EXCEPTION WHEN OTHERS THEN NULL;",
	    "   END;",
	    "",
	    "   IF (tmp_varchar1 = 'FALSE') AND",
	    "      (instr (LOWER(laf_format), '%t') = 0) AND",
	    "      (instr (LOWER(laf_format), '%s') = 0) AND",
	    "      (instr (LOWER(laf_format), '%r') = 0) THEN",
	    "     --",
	    "     -- no %[r|R] and we are not defaulted by the system - we have to report something...",
	    "     --",
	    "     status := 1;",
	    "   END IF;",
	    "",
	    "  IF (status = 0) THEN",
	    "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
	    "  ELSE",
	    "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT#'||laf_format);",
	    "  END IF;",
	    "END;",
	    "/");
    }
    return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode( String oh, String conName,
	    boolean run ) throws Exception
    {
    String parameter = "log_archive_format";
    String value     = null;

    // With run false nothing is written, but a Java fix action is still returned.
    if (run)
    {
	/* Sets the correct archive format into the pfile */
	value = "'" + AppContext.lang.entxt(  "LOG_ARC_FORMAT" )  + "'";
	// Both scopes get the same quoted value, so the pfile used during the upgrade and the one kept
	// afterwards agree, and checkCode's comparison passes on the next run.
	engine.fixUpPfile( parameter, value,
			PFileOperation.UPDATE_OR_ADD,
			PFileScope.DURING_UPGRADE );
	engine.fixUpPfile( parameter, value,
			PFileOperation.UPDATE_OR_ADD,
			PFileScope.AFTER_UPGRADE );
    }
    return Action.newJavaFix();
    }

}
