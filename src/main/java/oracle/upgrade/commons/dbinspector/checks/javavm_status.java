/*
 * Checks that the Java VM in the source database works by calling dbms_java.longname when the
 * JAVAVM registry component is loaded. Unlike checks that hand their PL/SQL back to the engine,
 * checkCode runs the block itself through quickSQL and turns the first output line into a Java
 * result.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "frealvar", fixable = false, lastModified = "10/10/18")
public class javavm_status extends Check
{

    public javavm_status(ChecksEngine engine)
    {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        introducedInRelease = "18";
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName)
    {

	// When JAVAVM is not loaded the block prints SUCCESS. When the dynamic call fails, it prints
	// SQLCODE and SQLERRM joined by '#', that is, the error number followed by its message.
	String checkCode = engine.assemble("DECLARE",
	"  javavm      VARCHAR2(20):='ok';",
	"  error       VARCHAR2(20);",
	"  message     VARCHAR2(1000);",
	"BEGIN",
	"  ",
		"    IF sys.dbms_registry.is_loaded('JAVAVM') IS NOT NULL THEN",
	"        BEGIN",
	"            EXECUTE IMMEDIATE 'declare junk varchar2(10):=dbms_java.longname(''foo''); begin null; end;';",
	"        EXCEPTION",
	"            WHEN OTHERS THEN ",
    "                javavm  := 'notok'; ",
    "                error   := SQLCODE;",
    "                message := SQLERRM;",
	"        END;",
		"    END IF;",
	"  ",
    "    if (javavm='ok') then",
    "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
    "    ELSE",
    "      DBMS_OUTPUT.PUT_LINE(error||'#'||message);",
	"    end if;",
	"END;",
	"/"
	);
	List<String> result;
	try
	{
		// A SQLException is logged and reported as an ORA-03114 not-connected result instead of
		// being thrown on.
		result = sql.quickSQL(conName, checkCode);
	} catch (SQLException e)
	{
		engine.getAutoUpgLogger().error("Error validating JVM status, check javavm_status");
		return Action.newJavaResult("ORA-03114#not connected to ORACLE");
	}
	// Only the first output line counts, and both branches pass it on unchanged; no output at all
	// gives FAILURE.
	if (result.size() != 0)
	{
		if (result.get(0).equals("SUCCESS"))
		    return Action.newJavaResult("SUCCESS");
		else
		    return Action.newJavaResult(result.get(0));
	}
	return Action.newJavaResult("FAILURE");
    }
}
