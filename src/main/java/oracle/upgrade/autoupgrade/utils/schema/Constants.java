/*
 * Holds shared literals for the upgrade code: return codes, timeouts, POSIX-style permission bits,
 * file names, fixed SQL*Plus statements and regular expressions for scanning output. The three
 * static builders assemble statements by joining caller values directly into fixed text.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import java.io.File;

/**
 * This class contains all the internal constants used by the public classes.
 * It is designed to off Load the upgrade classes to focus on the logic and
 * leave all the Literals here.
 * 
 */
public final class Constants {

  /**
   * The private constructor keeps this holder of static members from being instantiated.
   */
  private Constants() {
    super();
  }

  public static final int ERROR = 1;
  public static final int SUCCESS = 0;
  public static final String DSP_EXCHANGE_KILL_MSG = "FALSE";
  public static final long MAXUPG_FILESIZE = 400000000;
  public static final long MAXUPG_WAITTIME = 900000l; // 15min

  public static final int MAXUPG_LOGS = 8;

  // constants used for verifying
  // on the files and directories permissions
  public static final int MINUTE_IN_MILLI_SEC = 1 * 60 * 1000;
  /**
   * These are permission bits in standard POSIX mode order, where 256, 128 and 64 are octal 0400,
   * 0200 and 0100 for the owner. The group and other values repeat the same pattern shifted right
   * by three bits. Combine them with bitwise OR, so rw-r----- is 256|128|32 = 416, which is octal
   * 0640.
   */
  public static final int S_IRUSR = 256;
  public static final int S_IWUSR = 128;
  public static final int S_IXUSR = 64;

  public static final int S_IRGRP = 32;
  public static final int S_IWGRP = 16;
  public static final int S_IXGRP = 8;

  public static final int S_IROTH = 4;
  public static final int S_IWOTH = 2;
  public static final int S_IXOTH = 1;

  public static final String TIME_TO_GO_AWAY = "TIME_TO_GO_AWAY";
  public static final String PROCESS_KILLED = "process was killed successfully.";

  public static final String GRP_PREFIX = "AUTOUPGRADE_221145114461854_";
  public static final String GLOBAL_PARAM_PREFIX = "global";

  // abort file
  public static final String ABORT_FILE = "catctl_abort.txt";

  public static final long MAX_WAIT_FOR_UPGRADE_ABORT = 60000;//1min
  public static final long MAX_WAIT_FOR_DISPATCHER_ABORT = 90000;//1min 30 secs
  public static final long MAX_UPG_SLEEP = 5000; //5 secs

  // JSON
  public static final String DB_PROGRESS_FILE = "progress.json";
  public static final String DB_STATUS_FILE = "status.json";
  public static final String FINISHED = "100%";
  public static final String REMAINING = "0%";

  // SQL Scripts and Constants
  public static String NON_CDB_TO_PDB_SCRIPT = "noncdbtopdbsql";
  public static String CREATE_PLUGGABLE_DB_SCRIPT = "createpluggagledbsql";
  public static final boolean OPEN_IN_UPGRADE_MODE = true;
  public static final boolean OPEN_IN_NORMAL_MODE = false;
  public static final boolean OPEN_PDBS = true;
  public static final boolean OPEN_ROOT_ONLY = false;
  public static final String ORACLE_SCRIPT_TRUE = "alter session set \"_oracle_script\" = true;";
  public static final String JOB_QUEUE_PROCESSES = "alter system set job_queue_processes=0 scope=memory;";
  /**
   * OPEN_PLUGGABLE_DB and STARTUP_PFILE contain a literal [] that nothing in this class replaces,
   * so a name must be put in its place before the text is a valid statement.
   */
  public static final String OPEN_PLUGGABLE_DB = "alter pluggable database [] open;";
  public static final String OPEN_PLUGGABLE_SEED = "alter pluggable database PDB$SEED open read only;";
  public static final String SHUTDOWN_IMMEDIATE = "shutdown immediate";
  public static final String STARTUP = "startup";
  public static final String STARTUP_MOUNT = "startup mount";
  public static final String ALTER_DATABASE_RO = "alter database open read only;";
  public static final String STARTUP_PFILE = "startup pfile = '[]'";
  /**
   * Opens the quoted file argument and leaves it unclosed. Appending the descriptor path and
   * END_STMT gives exec dbms_pdb.describe(pdb_descr_file => '<path>');.
   */
  public static final String DESCRIBE_NONCDB = " exec dbms_pdb.describe(pdb_descr_file => '";
  public static final String END_STMT = "');";
  public static final String DOT_XML = ".xml";
  public static final String DOT_SQL = ".sql";
  public static final String SEMI_COLON = ";";
  /**
   * Joined with newlines into four lines, and the trailing space on each of the first three parts
   * keeps the words apart if the newlines are removed.
   */
  public static final String CHECK_PDB_PLUG_IN_VIOLATIONS = String.join("\n",
      "select  con_id, type, message, status from ", "PDB_PLUG_IN_VIOLATIONS ",
      "where type = 'ERROR' and status = 'PENDING' ", "order by time;");

  /**
   * Builds an anonymous PL/SQL block that prints YES or NO from DBMS_PDB.CHECK_PLUG_COMPATIBILITY.
   * SERVEROUTPUT ON is needed for DBMS_OUTPUT to show the result, and the final / makes SQL*Plus
   * run the block. The argument order here is descriptor first, which is the reverse of
   * getCreatePDBStmt.
   */
  public static String getChkPlgStmt(String descriptorFile, String container) {
    return String.join("", "SET feedback off SERVEROUTPUT ON\n ", "DECLARE \n",
        "  compatible CONSTANT VARCHAR2(3) := CASE DBMS_PDB.CHECK_PLUG_COMPATIBILITY(",
        "  pdb_descr_file => '", descriptorFile, "', pdb_name => '",
        container, "') WHEN TRUE THEN 'YES' ELSE 'NO' ", "END; \n",
        "BEGIN \n", "DBMS_OUTPUT.PUT_LINE(compatible); \n", "END; \n",
        "/");
  }

  /**
   * For example, container PDB1 and descriptor /tmp/d.xml give create pluggable database PDB1
   * using '/tmp/d.xml' nocopy tempfile reuse;, with two spaces before using.
   */
  public static String getCreatePDBStmt(String container,
      String descriptorFile) {
    return String.join("", "create pluggable database ", container,
        "  using '", descriptorFile, "' nocopy tempfile reuse;");
  }

  /**
   * Builds a script that spools to noncdbtopdb.log under path, switches into the container, starts
   * it, runs noncdb_to_pdb.sql from oh and forces it open read write. The spool path uses
   * File.separator, but the script path always uses a forward slash. With path /u01/log, the first
   * line is spool /u01/log/noncdbtopdb.log.
   */
  public static String getNCDBPDBSQL(String path, String container,
      String oh) {
    return String.join("", "spool ", path, File.separator, "noncdbtopdb.log\n",
        "alter session set container=", container, ";\n",
        "startup \n", "start ", oh, "/rdbms/admin/noncdb_to_pdb.sql\n",
        "alter pluggable database ", container, " open read write force;\n",
        "spool off\n");
  }

  /**
   * Anchored at the line start, so a prefix counts only when it begins the line, and matching is
   * case sensitive.
   */
  public static final String REAL_ERRORS = "^(ORA-|PLS-|Warning|SP2-)"; //ERRORS FOR AUTOUPGRADE
  /**
   * The leading and trailing .* let the phrase appear anywhere in a line, with one or more
   * whitespace characters between words.
   */
  public static final String WARNING_PDB = ".*pdb\\s+altered\\s+with\\s+errors.*"; //ALTER PDB
  /**
   * Any line this matches also matches REAL_ERRORS.
   */
  public static final String WARNING_PDB_CLOSED = "^ORA-65020.*"; //ALTER PDB WARNING
  /**
   * Same name as the spool file written by getNCDBPDBSQL.
   */
  public static final String OUTPUT_NONCDB = "noncdbtopdb.log";
}
