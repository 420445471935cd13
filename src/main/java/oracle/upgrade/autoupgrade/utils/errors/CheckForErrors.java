/*
 * Scans database tool output, either a string in memory or a text file, line by line for error
 * prefixes and ranks each line as success, error, stop-worthy error or fatal error. Both public
 * entry points hand each line, with a running line number, to checkForErrors, keep the highest
 * code seen, and stop reading at the first stop or fatal line. Each flagged line is logged in
 * English and localized form together with oerr output for its code, and is recorded through
 * ManageStatus when one was supplied. Ignore patterns override every other category.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class CheckForErrors {
    
    private final String              oracleHome;
    private final String              oracleSid;
    private final String              dbName;
    private final ExecuteProcess      executeProcess;
    private final ManageStatus        manageStatus;
    private final String              moduleName;
    
    // Regular expression strings for searching error in output
    private final String SQL_ERRORS =
        "^PLS-|^ORA-|^SP2-|^LRM-|^SQL>\\s+PLS-|^SQL>\\s+ORA-|^SQL>\\s+SP2-|^SQL>\\s+LRM-|" + 
        "^CATCTL FATAL ERROR|" + 
        "^Warning:|" +
        "^AutoUpgException|" +
        "^Error:";
    
    /**
     * A line matching this is never flagged by isLineOkay, whatever else it matches. The PDB
     * warning entry has no anchor, so it matches anywhere in the line, and its dots are regex
     * wildcards.
     */
    private final String IGNORE_ERRORS =
        "^(?:SQL>\\s+)?(?:ORA-32004|ORA-32006)|" +
        "Warning: PDB altered with errors.";
    
    /**
     * A line yields COM_ERROR from this pattern only after it has already matched SQL_ERRORS;
     * every entry here is an ORA- or SP2- code, optionally after the SQL prompt, so each one also
     * matches SQL_ERRORS.
     */
    private final String STOP_ERRORS =
        "^(?:SQL>\\s+)?(?:ORA-01034|ORA-03113|ORA-03114|ORA-03135|" +
        "ORA-12547|SP2-0157|SP2-0751|ORA-01109|" +
        "ORA-01012|ORA-01652)";
    
    /**
     * Checked after STOP_ERRORS, so a line matching both would be reported as COM_ERROR rather
     * than FATAL_ERROR.
     */
    private final String FATAL_ERRORS =
        "^(?:SQL>\\s+)?(?:ORA-00600|ORA-07445)";

    /**
     * Lines matching this are only logged as warnings; they change the returned code only if they
     * also match SQL_ERRORS.
     */
    private final String WARNINGS = "^AUTOUPGRADE_INVALID_OBJECT_FOUND";
    
    /**
     * Buffers are split on the platform separator. String.split treats it as a regex, which is
     * harmless because neither "\n" nor "\r\n" contains metacharacters.
     */
    private final String       NEW_LINE         = System.getProperty("line.separator");
    private UpgLogger       logger = null;
    private final String     BUF_NULL_MSG          = AppContext.lang.entxt("CHECKING_BUFFER") + " " + AppContext.lang.entxt("BUFFER_NULL");
    private final String      BUF_ERROR_MSG         = AppContext.lang.entxt("CHECKING_BUFFER") + " " + AppContext.lang.entxt("BUFFER_ERRORS");
    private final String    BUF_OKAY_MSG          = AppContext.lang.entxt("CHECKING_BUFFER") + " " + AppContext.lang.entxt("BUFFER_OKAY");
    /**
     * Compiled without the MULTILINE flag, so "^" anchors only at the start of the string passed
     * in. This is why buffers and files are checked one line at a time.
     */
    private Pattern gptnSqlError     = Pattern.compile(SQL_ERRORS);
    private Pattern gptnStopError    = Pattern.compile(STOP_ERRORS);
    private Pattern gptnFatalError   = Pattern.compile(FATAL_ERRORS);
    private Pattern gptnIgnoreError  = Pattern.compile(IGNORE_ERRORS);
    private Pattern gptnWarning      = Pattern.compile(WARNINGS);
    
    /**
     * Codes are ordered so that a larger value is more severe; checkBuf and checkFile depend on
     * this ordering when they keep the maximum.
     */
    public final int SUCCESS = 0;
    public final int ERROR = 1;
    public final int COM_ERROR = 2;
    public final int FATAL_ERROR = 3;
    
    /**
     * constructor
     *
     * @param oraHome ORACLE_HOME environment to look oerr errors
     * @param oraSid  ORACLE_SID used for the process environment
     * @param logger logger
     * @param dbName  Database name is used for logging only
     *
     */
    public CheckForErrors (String oraHome,
                           String oraSid,
                           UpgLogger logger,
                           String dbName,
                           ManageStatus manageStatus,
                           String moduleName)
    {
        this.logger = logger;
        this.oracleHome = oraHome;
        this.oracleSid = oraSid;
        this.dbName = dbName;
        this.manageStatus = manageStatus;
        // oerr is run through this runner, whose environment is built from the given home and SID.
        this.executeProcess = new ExecuteProcess (ExecutionEnv.getBasicEnv(this.oracleHome, this.oracleSid), this.logger);
        this.moduleName = moduleName;
    }

    /**
     * get oracle error information
     * @param line
     */
    private String getOracleError(String line)
    {
        // Returns the text printed by bin/oerr under the home for the code at the start of the
        // line. For "ORA-01034: message", the arguments are "ORA" (characters 0 to 2) and "01034"
        // (index 4 up to the first colon).
        List<String>    runCommand  = new ArrayList<String>();
        String          retStr      = null;
        String          cmdArg      = null;

        logger.info(AppContext.lang.entxt("START"));

        // On Windows oerr is never run, and the detail text is a single space.
        if (Constants.IS_WINDOWS) {
            return " ";
        }

        // These guards keep both substring calls in range. Length 10 covers substring(0,3), and a
        // first colon at index 4 or later keeps substring(4, colon) valid. A line that fails any
        // guard gets a single space as its detail.
        if (line == null ||
            (line.length() < 10) ||
            (!line.contains("-")) ||
            (line.indexOf(":") < 4))
        {
            logger.info(AppContext.lang.entxt("END"));
            return " ";
        } else {
            runCommand.add(this.oracleHome + File.separator + "bin" + File.separator + "oerr");
            line = line.replaceFirst("^SQL>\\s+", "");
            cmdArg = line.substring(0,3);
            runCommand.add(cmdArg);
            // The facility is always the first three characters, and the number is everything from
            // index 4 to the first colon, so the layout assumed is XXX-NNNNN:.
            cmdArg = line.substring(4,line.indexOf(":"));
            runCommand.add(cmdArg);
            
            logger.info(AppContext.lang.entxt("BEGIN") + runCommand.get(0));   
            ExecuteProcess.ProcessResult pResult = this.executeProcess.doCmds(runCommand, null, null);

            retStr = pResult.outputStr;
            logger.info(AppContext.lang.entxt("END") + runCommand.get(0));   
        }

        logger.info(AppContext.lang.entxt("END"));

        return retStr;
    }
    
    /**
     * Check a buffer (String) for Oracle errors
     * and issues that might indicate a problem
     *
     * @param buffer to check
     *
     * @return = 0 if NO Errors are found
     * @return = 1 if errors were found
     * @return = 2 if errors were found that should cause shutdown
     * @return = 3 if fatal errors were found
     */
    public int checkBuf(String buffer)
    {
        // A null container means messages carry only the database name.
        return(this.checkBuf(null, buffer));
    }
    
    /**
     * Returns the highest code found across the lines. A null or empty buffer returns SUCCESS
     * without logging STOP.
     */
    public int checkBuf(String conName, String buffer)
    {
        int retstatus = SUCCESS;
        int status = SUCCESS;
        int idx = 1;
        // This will hold the lines of output to check
        String[] lines = null;

        logger.info(AppContext.lang.entxt("START"));
        logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("CHECKING_BUFFER"));

        if (buffer == null ||
            buffer.length() == 0)
        {
            logger.info(AppContext.lang.entxt("END") + BUF_NULL_MSG);

            return retstatus;

        } else {
            // Split buffer by line separator for processing
            // each line separately
            lines = buffer.split(NEW_LINE);

            for (String line : lines)
            {
                status = checkForErrors(conName, line, "Buffer", idx);
                // Keeps the running maximum. For example, lines giving 1, 0, 2 end with retstatus
                // 2, and the loop breaks on the third line, so later lines are never checked or
                // logged.
                if (retstatus < status)
                    retstatus = status;

                // Only SUCCESS and ERROR let scanning continue; COM_ERROR and FATAL_ERROR end it
                // at once.
                if ((status == SUCCESS) || (status == ERROR))
                {
                    idx++;
                } else{
                    break;
                }                
            }

            // Any nonzero result, even plain ERROR, logs the errors-found message.
            String msg = BUF_ERROR_MSG;

            if (retstatus == SUCCESS)
                msg = BUF_OKAY_MSG;

            logger.info(AppContext.lang.entxt("END") + msg);

            logger.info(AppContext.lang.entxt("STOP"));
        }

        return retstatus;
    }

    /**
     * Check a file (String) for Oracle errors
     * and issues that might indicate a problem.
     *
     * Note: will not exit if file does not exist.
     *
     * @param fileName to check
     *
     * @return = 0 if NO Errors are found
     * @return = 1 if errors were found
     * @return = 2 if errors were found that should cause shutdown
     * @return = 3 if fatal errors were found
     */
    public int checkFile(String fileName)
    {
        // A null container means messages carry only the database name.
        return(this.checkFile(null, fileName));
    }    
    
    /**
     * Reads the file line by line with the same ranking as checkBuf. A null name returns SUCCESS,
     * and a missing file returns ERROR after logging it, without throwing.
     */
    public int checkFile(String conName, String fileName)
    {
        int status = SUCCESS;

        BufferedReader br = null;

        // Each "line" of the file...
        String line = null;

        // The return status
        int retstatus = SUCCESS;

        int lineCounter = 1;

        String message = null, msgeng = null, msgloc = null;

        logger.info(AppContext.lang.entxt("START"));

        if (fileName == null)
        {
            logger.info(AppContext.lang.entxt("FILE_NULL", fileName));

            logger.info(AppContext.lang.entxt("STOP"));

            return retstatus;
        }

        logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("CHECKING_FILE", fileName));

        //----------------------------------
        // Open the file
        //----------------------------------
        logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("OPENING_FILE", fileName));

        try
        {
            br = new BufferedReader(new FileReader(fileName));

        } catch (FileNotFoundException e)
        {
            // A file that cannot be opened counts as ERROR, and the early return below keeps the
            // still-null reader from being used.
            retstatus = ERROR;
            msgeng = AppContext.lang.entxt("FILENAME_NOT_FOUND") + " "+ e.getMessage();
            msgloc = AppContext.lang.txt("FILENAME_NOT_FOUND");
            logger.error(msgeng, e, msgloc);
        } finally
        {
            logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("OPENING_FILE", fileName));
        }

        if (retstatus != SUCCESS)
        {
            return retstatus;
        }

        //----------------------------------
        // Read the file
        //----------------------------------
        logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("READING_FILE", fileName));

        try
        {
            // Read first line
            line = br.readLine();

            while (line != null)
            {
                // Check for strings that indicate errors in the line
                status = checkForErrors(conName, line, fileName, lineCounter);
                
                // Same maximum rule as checkBuf; lineCounter starts at 1, so logged line numbers
                // match the file.
                if (retstatus < status)
                    retstatus = status;

                if ((status == SUCCESS) || (status == ERROR))
                {
                    // Read next line                    
                    line = br.readLine();
                    lineCounter++;
                } else
                {
                    // Setting line to null ends the loop after a stop or fatal line, so the rest
                    // of the file is never read.
                    line = null;
                }
            }
        } catch (IOException e)
        {
            // A read failure sets the result to ERROR, replacing any code found so far.
            retstatus = ERROR;
            msgeng = AppContext.lang.entxt("IOEXCEPTION_ERROR") + " " + fileName + " " + e.getMessage();
            msgloc = AppContext.lang.txt("IOEXCEPTION_ERROR") + " " + fileName;                              
            logger.error(msgeng, e, msgloc);
        } finally
        {
            try
            {
                // The reader is always non-null here because an open failure has already returned.
                // Errors on close are ignored and do not change the result.
                br.close();
            } catch (IOException e)
            {
                ;
            }
        }

        logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("READING_FILE", fileName));

        if (retstatus == SUCCESS)
        {
            message = AppContext.lang.entxt("FILE_OKAY", fileName);
        } else
        {
            message = AppContext.lang.entxt("FILE_ERRORS", fileName);
        }
        logger.info(AppContext.lang.entxt("END") + message);

        logger.info(AppContext.lang.entxt("STOP"));

        return retstatus;
    }

    //----------------------------------
    // Private methods
    //----------------------------------
    /**
     * Check a line (String) for Oracle errors and issues that might indicate
     * a problem.  The errors will be written to the log file.
     *
     * @param cont container name, appended to the database name in messages
     * @param line to check
     * @param fileName
     * @param lineCounter - Line number in file
     *
     * @return = 0 if NO Errors are found
     * @return = 1 if errors were found
     * @return = 2 if errors were found that should cause shutdown
     * @return = 3 if fatal errors were found
     */
    private int checkForErrors(String cont, String line, String fileName, int lineCounter)
    {
        
        // Messages name the database as "None" when dbName is null, with a non-empty container
        // appended after a hyphen, as in "DB1-PDB2".
        String dbDisplayName = dbName != null ? dbName : "None";
        if (cont != null && !cont.equals(""))
        {
            dbDisplayName += "-" + cont;
        }
        
        boolean isOkay = true;
        String msgeng = null, msgloc = null, msg = null, infoloc = null;
        
        boolean executionError = false;
        String errorMessage = "";

        // The warning pass only logs and never returns, so the same line always goes on to the
        // error check below.
        isOkay = isLineOkay(line, gptnWarning, gptnIgnoreError);
        if (!isOkay)
        {
            // The English text uses the AT_LINE_WARNING key, while the localized text below uses
            // AT_LINE.
            msg = AppContext.lang.entxt("AT_LINE_WARNING", Integer.toString(lineCounter), fileName);
            infoloc = this.getOracleError(line);
            msgeng = AppContext.lang.entxt("DBNAME_QUALIFIED", dbDisplayName) + AppContext.lang.entxt("CAUSE", msg) + 
            AppContext.lang.entxt("REASON", line) + 
            AppContext.lang.entxt("ACTION", AppContext.lang.entxt("MANUAL")) + 
            AppContext.lang.entxt("DETAIL_INFO", infoloc);
            msg = AppContext.lang.txt("AT_LINE", Integer.toString(lineCounter), fileName);
            msgloc = AppContext.lang.txt("DBNAME_QUALIFIED", dbDisplayName) + AppContext.lang.txt("CAUSE", msg) + 
                  AppContext.lang.txt("REASON", line) +             
                  AppContext.lang.txt("ACTION", AppContext.lang.txt("MANUAL")) +
                  AppContext.lang.txt("DETAIL_INFO", infoloc);
            logger.warn(msgeng, msgloc);
        }
        
        // Any line that misses SQL_ERRORS, or matches IGNORE_ERRORS, returns SUCCESS with nothing
        // logged as an error.
        isOkay = isLineOkay(line, gptnSqlError, gptnIgnoreError);
        if (isOkay) return SUCCESS;
        
        // Add line number and line to message
        msg = AppContext.lang.entxt("AT_LINE", Integer.toString(lineCounter), fileName);
        
        // oerr is called again here, so a line flagged by both passes runs the command twice.
        infoloc = this.getOracleError(line);             
        msgeng = AppContext.lang.entxt("DBNAME_QUALIFIED", dbDisplayName) + AppContext.lang.entxt("CAUSE", msg) + 
                 AppContext.lang.entxt("REASON", line) + 
                 AppContext.lang.entxt("ACTION", AppContext.lang.entxt("MANUAL")) + 
                 AppContext.lang.entxt("DETAIL_INFO", infoloc);
        
        msg = AppContext.lang.txt("AT_LINE", Integer.toString(lineCounter), fileName);        
        msgloc = AppContext.lang.txt("DBNAME_QUALIFIED", dbDisplayName) + AppContext.lang.txt("CAUSE", msg) + 
                  AppContext.lang.txt("REASON", line) +             
                  AppContext.lang.txt("ACTION", AppContext.lang.txt("MANUAL")) +
                  AppContext.lang.txt("DETAIL_INFO", infoloc);
        logger.error(msgeng, msgloc);
        
        try
        {
            // The status record is written with ERROR and dbName, not the display name, whatever
            // severity is returned below. A failed write is only logged as a warning and does not
            // change the result.
            if (manageStatus != null)
                manageStatus.writeJsonStatus(dbName, moduleName, ERROR, msg, line, AppContext.lang.txt("MANUAL"), infoloc,executionError, errorMessage);
        } catch (UpgException e)
        {
            msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE", e.getMessage(), AppContext.lang.entxt("CONTINUE"));
            msgloc = AppContext.lang.txt("ERROR_WRITING_FILE", e.getMessage(), AppContext.lang.txt("CONTINUE"));
            logger.warn(msgeng, e, msgloc);
        }
        
        // Stop patterns are tested before fatal ones. A flagged line matching neither is a plain
        // ERROR.
        isOkay = isLineOkay(line, gptnStopError, gptnIgnoreError);
        if (!isOkay)
        {
            return COM_ERROR;
        }
        
        isOkay = isLineOkay(line, gptnFatalError, gptnIgnoreError);
        if (!isOkay)
        {
            return FATAL_ERROR;
        }
        return ERROR;           
    }
    
    /**
     * Returns false only when the error pattern finds a match and the ignore pattern does not. For
     * example, a line starting ORA-32004 matches SQL_ERRORS but also IGNORE_ERRORS, so it is
     * treated as okay.
     */
    private boolean isLineOkay(String line, Pattern ptnError, Pattern ptnIgnoreError)
    {
        boolean isOkay = true;
        
        Matcher error = ptnError.matcher(line);

        if (error.find()) {
            Matcher ignoreError = ptnIgnoreError.matcher(line);
            if (!ignoreError.find()) {
                isOkay = false;
            }
        }
        
        return isOkay;        
    }
}
