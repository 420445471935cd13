/*
 * Warns before upgrade when the source's sqlnet.ora allows logon versions 8 through 11 while some
 * account other than ANONYMOUS holds only a 10G password version. checkCode first works out the
 * effective ALLOWED_LOGON_VERSION value in Java, through exclusiveAuthChkHelper and
 * getlogonVersionServer. For any other value it returns SUCCESS directly. Only for 8, 9, 10 or 11
 * does it hand a PL/SQL block to the engine, which looks at DBA_USERS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Exclusive mode authentication profile
 */
@CheckInfo(
		contact="PKNAGGS",
		fixable=false,
		lastModified="05/14/17"
		)
public class  exclusive_mode_auth extends Check {
	
	/**
	 * Read once, when the instance is built, and used as the version prefix that picks a default
	 * logon version when no setting is found.
	 */
	private String oraVer = engine.val("DB_VERSION_4_DOTS");

	public exclusive_mode_auth(ChecksEngine engine) {
	    super(engine);
	    PDBCompatible = true;
	    fixable = false;
	    minIncVersion = "NONE";
	    maxExcVersion = "12.2.0.1";
	    stage = Stage.PRECHECKS;
	    severity = Severity.WARNING;
	}
	
	@Override
	public Action checkCode(String oh, String conName) throws SQLException, IOException {
		
		String sqlnetvalue =  exclusiveAuthChkHelper();
		// Values such as "12" end the check here without touching the database. Because of this
		// guard, the literal placed into the PL/SQL below is always one of '8', '9', '10' or '11'.
		if (!(sqlnetvalue.equals("8")) && !(sqlnetvalue.equals("9")) && !(sqlnetvalue.equals("10")) && !(sqlnetvalue.equals("11")))
		{
		  return Action.newJavaResult("SUCCESS");
		}
		  
		// The exact matches on '10G ' and '10G HTTP ', trailing space included, select only
		// accounts whose sole hash is the 10G one; an account that also has an 11G or 12C version
		// does not match. The sqlnetvalue test inside the block repeats the Java guard, so the
		// result depends only on whether such an account exists.
		String checkCode = engine.assemble(
			    "DECLARE",
			    "  sqlnetvalue VARCHAR2(20):= '"+sqlnetvalue+"';",
			    "  only_10g_password_ver_present number;",
		  "BEGIN",
		  "  --",
		  "  -- Check if any account has only a 10G password version.",
		  "  --",
		  "  select count(*) into only_10g_password_ver_present",
		  "    from sys.dual                          ",
		  "   where exists ",
		  "     (select 1",
		  "        from DBA_USERS",
		  "       where (PASSWORD_VERSIONS = '10G '",
		  "          or  PASSWORD_VERSIONS = '10G HTTP ')",
		  "         and (USERNAME <> 'ANONYMOUS'));",
		  "  ",
		  "  if ((sqlnetvalue = '8' or sqlnetvalue = '9' or",
		  "       sqlnetvalue = '10' or sqlnetvalue = '11')",
		  "      and only_10g_password_ver_present > 0) then",
		  "    -- throw error",
		  "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT') ;",
		  "  else",
		  "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
		  "  end if;",
		  "END;",
		"/");
		  
	return  Action.newPlSqlAction(checkCode);
	}
	
	/**
	 * Looks for sqlnet.ora in the source TNS_ADMIN directory first, then in the source home's
	 * network/admin directory; once a file is found, the other place is not read. With no file at
	 * all, the value comes from the version prefix: 11.2 gives "8", 12.1 gives "11", and 12.2 or
	 * anything else gives "12". So only 11.2 and 12.1 sources go on to the database query.
	 */
	private String exclusiveAuthChkHelper() throws IOException {
		
		boolean fileFound = false;
		File tns = null;
        String targetFile = "sqlnet.ora";
        String tnsAdmin = uc.getSourceTnsAdminDir();
        // A null TNS_ADMIN goes straight to the home directory.
        if (tnsAdmin != null) {
        		tns = new File((tnsAdmin + File.separator  + targetFile  ));
            if (tns.exists())
             	   return getlogonVersionServer(tns,oraVer);
          
        }
        String tndAdminDefault = uc.getSourceHome() +File.separator+ "network" +File.separator+"admin"+File.separator+targetFile;
                tns = new File(tndAdminDefault);
        if (tns.exists())
        	return getlogonVersionServer(tns,oraVer);
        
        
        String defaultValue = "default";
	   if ((oraVer).startsWith("11.2"))
		   defaultValue = "8";
	   else if ((oraVer).startsWith("12.1"))
			defaultValue = "11";
	   else if ((oraVer).startsWith("12.2"))
			defaultValue = "12";
	    else 
		   defaultValue = "12";
	   
	   return defaultValue;
	     
		
	}
	
	
	 /**
	  * Reads every line and keeps the value of the last match, so a later setting overrides an
	  * earlier one. Matching is case-insensitive and anchored at the line start: lines beginning
	  * with '#' are skipped, and the SQLNET. prefix and _SERVER suffix are optional. The value is
	  * either a quoted string or the run of characters before whitespace or '#', so
	  * "SQLNET.ALLOWED_LOGON_VERSION_SERVER = 11 # legacy" yields "11".
	  */
	 private String getlogonVersionServer( File sqlnet, String dbVersion) throws IOException {
	     String result = "default";
	        String regex = "^(?!#)(SQLNET\\.)?(ALLOWED_LOGON_VERSION(_SERVER)?)\\s*=\\s*('.*'|[^#\\s]*)#*";
	        Pattern logpattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
	        BufferedReader br = null;
	        try {
	            br = new BufferedReader(new FileReader(sqlnet));
	            String line;
			while ((line = br.readLine()) != null) {
	                Matcher m = logpattern.matcher(line);
	                if (m.find()) {
	                    result = m.group(4);
	                }
	            }
	        } catch (IOException e) {
	           // Read errors go to the caller; the finally block still closes the reader and
	           // ignores any failure while closing.
	           throw  e;
	        } finally {
	            try {
	                if (br != null) {
	                    br.close();
	                }
	            } catch (IOException e) {
	            }
	        }
	        
	        // If the value is not set we need to use the default value based on version
	        if (result.equals("default"))	
	               if ((dbVersion).startsWith("11.2"))
		            result = "8";
	                else if ((dbVersion).startsWith("12.1"))
			        result = "11";
	                else if ((dbVersion).startsWith("12.2"))
	                    result = "12";
	                 else 
		                result = "12";
	         
	        return result;
	    }

}
