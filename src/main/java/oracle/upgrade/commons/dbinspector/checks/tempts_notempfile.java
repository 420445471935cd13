/*
 * Verifies that the default temporary tablespace of SYS, or every tablespace in the group it
 * names, has temp files, and can repair the case by adding one. checkCode reads the name from
 * DBA_USERS and asks DBA_TABLESPACE_GROUPS whether that name is a group. It then counts temp files
 * either across the group members or for the single tablespace. fixUpCode repeats the lookup
 * against dictionary base tables, gets a free file path beside a SYSTEM datafile from
 * getTmpTSLocation and a tablespace name from getTmpTSName. It then either creates a new temporary
 * tablespace in the group or adds a tempfile to the tablespace. All SQL goes through the inherited
 * sql helper for the given container.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Checks that the default temporary tablespace of SYS (or its tablespace group) has temp files
 * 
 */
@CheckInfo(contact = "rsmith", fixable = true,
lastModified = "02/28/19")
public class tempts_notempfile extends Check {

    /**
     * Default constructor
     * @param engine
     */
    public tempts_notempfile(ChecksEngine engine) {
        super(engine);

        /* global info about the check */
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";

        /* behavior related parameters */
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        
        // Every path below sets this to YES or NO before the final test.
        String valid_scenario = "";
        String deftmpts = "";
        
        String query = "SELECT TEMPORARY_TABLESPACE " +
                       "    FROM DBA_USERS A " +
                       "    WHERE UPPER(USERNAME)='SYS';";
        // Only the first row is used; get(0) throws if the query returns no row.
        deftmpts = sql.quickSQL(conName, query).get(0); 
        
        // DECODE maps the group count to YES or NO, so deftsisgroup is always one of those two
        // strings.
        query = "SELECT DECODE(COUNT(1), 0,'NO','YES')" + 
                 "    FROM DBA_TABLESPACE_GROUPS" +
                 "    WHERE GROUP_NAME='"+deftmpts+"';";
        String deftsisgroup = sql.quickSQL(conName, query).get(0);
        
        if(deftsisgroup.equals("YES")) {
            // For a group, counts member tablespaces joined to their temp files; 0 means no member
            // has any temp file.
            query = "SELECT COUNT(A.TABLESPACE_NAME) " + 
                     "        FROM DBA_TABLESPACE_GROUPS A JOIN DBA_TEMP_FILES B" +
                     "        ON(A.TABLESPACE_NAME=B.TABLESPACE_NAME)" +
                     "        WHERE A.GROUP_NAME='"+deftmpts+"';";
            String groupts = sql.quickSQL(conName, query).get(0);    
            if(groupts.equals("0")) {
                // On failure, deftmpts is rewritten into a two-column listing of the group and its
                // members, one per line, and that listing becomes the check result.
                valid_scenario = "NO";
                StringBuilder t_deftmpts = new StringBuilder();
                t_deftmpts.append("GROUP_NAME       TABLESPACE_NAME").append(System.getProperty("line.separator"));
                query = " SELECT TABLESPACE_NAME FROM DBA_TABLESPACE_GROUPS WHERE GROUP_NAME='"+deftmpts+"';";
                List<String> p_tablespace_names = sql.quickSQL(conName, query);
                for (String tablespaceName : p_tablespace_names) 
                { 
                    // Example: group TMPGRP with members TEMP1 and TEMP2 gives the header line
                    // followed by the lines TMPGRP TEMP1 and TMPGRP TEMP2.
                    t_deftmpts.append(deftmpts).append(" ").append(tablespaceName).
                            append(System.getProperty("line.separator"));
                }
                
                deftmpts = t_deftmpts.toString();
 
            } else {
                valid_scenario = "YES";
            }
            
        } else {
            // For a plain tablespace, any temp file makes it valid; in the failing case the result
            // is just the tablespace name.
            query = "SELECT COUNT(TABLESPACE_NAME) " +
                       "       FROM DBA_TEMP_FILES " +
                       "       WHERE TABLESPACE_NAME='"+deftmpts+"';";
            String inv_ts = sql.quickSQL(conName, query).get(0);
            if(Integer.valueOf(inv_ts) > 0) {
                valid_scenario = "YES";
            }
            else {
                valid_scenario = "NO";
            }
    
        }
        // SUCCESS signals a pass; any other string is the text reported for the failure.
        if(valid_scenario.equals("YES")) { return Action.newJavaResult("SUCCESS"); }
        else { return Action.newJavaResult(deftmpts); }
        
    }
    
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws IOException, SQLException {
        // When run is false, nothing is executed and only the fix action is returned.
        if (run) {
            long mintemp_ts = 75000000L;
            // Integer division: 75000000 / 125000 = 600, so ttssize is the string 600M, used both
            // in the SIZE clause and in the log line.
            String ttssize = mintemp_ts/125000 + "M";
            // Reads the SYS temporary tablespace name from the base tables USER$ and TS$ rather
            // than DBA_USERS, keeping the first row.
            String query = 
                    engine.assemble("SELECT TTS.NAME TEMPORARY_TABLESPACE",
                    "FROM SYS.USER$ U LEFT OUTER JOIN SYS.RESOURCE_GROUP_MAPPING$ CGM",
                    "       ON (CGM.ATTRIBUTE = 'ORACLE_USER' AND CGM.STATUS = 'ACTIVE' AND",
                    "      CGM.VALUE = U.NAME),",
                    "       SYS.TS$ DTS, SYS.TS$ TTS, SYS.PROFNAME$ P,",
                    "       SYS.USER_ASTATUS_MAP M, SYS.PROFILE$ PR, SYS.PROFILE$ DP",
                    "WHERE U.DATATS# = DTS.TS#",
                    "       AND U.RESOURCE$ = P.PROFILE#",
                    "       AND U.TEMPTS# = TTS.TS#",
                    "       AND ((U.ASTATUS = M.STATUS#) OR",
                    "       (U.ASTATUS = (M.STATUS# + 16 - BITAND(M.STATUS#, 16))))",
                    "       AND U.TYPE# = 1",
                    "       AND U.RESOURCE$ = PR.PROFILE#",
                    "       AND DP.PROFILE# = 0",
                    "       AND DP.TYPE#=1",
                    "       AND DP.RESOURCE#=1",
                    "       AND PR.TYPE# = 1",
                    "       AND PR.RESOURCE# = 1",
                    "AND UPPER(U.NAME) = 'SYS';");
            String deftmpts = sql.quickSQL(conName, query).get(0);
            // The name is inserted by replacing the DEFTMPTS placeholder; the result is YES when
            // the count is nonzero, and it selects which statement is built below.
            query = 
                     ("SELECT DECODE(COUNT(ts2.name), 0,'NO','YES') \n"+
                      "FROM TS$ TS, TS$ TS2                         \n" + 
                      "WHERE TS.ONLINE$ != 3                        \n" + 
                      "AND BITAND(TS.FLAGS,1024) = 1024             \n" + 
                      "AND TS.DFLMAXEXT  = TS2.TS#                  \n" +
                      "AND TS2.NAME = 'DEFTMPTS';").replace("DEFTMPTS", deftmpts);
            String deftsisgroup = sql.quickSQL(conName, query).get(0);
            // Both helpers run before the statement is built; getTmpTSLocation throws IOException
            // when the disk lacks space, so no DDL runs in that case.
            String targetPath = getTmpTSLocation(conName, (mintemp_ts/125000) * 1024L * 1024L);
            String autoUpgTSName = getTmpTSName(conName);
            String statement = "";
            // A group gets a new temporary tablespace with the chosen name, placed in that group;
            // a plain tablespace gets an autoextending tempfile added to it. Both use the same
            // path and size.
            if (deftsisgroup.equals("YES")) 
                statement = 
                    "CREATE TEMPORARY TABLESPACE NEWTMPTS TEMPFILE 'TEMPFILELOCATION' SIZE TMPTSSIZEMB TABLESPACE GROUP TEMPGRPQ;".
                       replace("NEWTMPTS", autoUpgTSName).
                       replace("TEMPFILELOCATION", targetPath).
                       replace("TMPTSSIZEMB", ttssize).
                       replace("TEMPGRPQ", deftmpts);
            else 
                statement = "ALTER TABLESPACE "
                        + "TEMPTSNAME ADD TEMPFILE 'TEMPFILELOCATION' SIZE TMPTSSIZEMB AUTOEXTEND ON;".replace("TEMPTSNAME", deftmpts).
                        replace("TEMPFILELOCATION", targetPath).
                        replace("TMPTSSIZEMB", ttssize);
            engine.getAutoUpgLogger().info("adding new temp file "+targetPath+" of "+ttssize +" MB to "+conName+" " + 
                "as part of an automated fixup,  ensure you review the space left " + 
                                           "in the machine to perform any custom adjustment once the upgrade finished");
            // The log line is written before the DDL runs, so it records the intended file even if
            // the statement fails.
            sql.quickSQL(conName, statement);
        }
        return Action.newJavaFix();
    }

    /**
     * Returns a full path for a new temp file in the directory of a SYSTEM datafile. The CDB query
     * limits file entries to the current container through CON_ID; the other query builds a
     * similar union without that filter.
     */
    private String getTmpTSLocation(String conName, long mintemp_ts) throws SQLException, IOException {
        String query;
        if (engine.getUpgradeConfig().isCdb()) {
            query = 
                engine.assemble("SELECT DBADF.FILE_NAME", //DBA_DATA_FILES
                "FROM (",
                "   select v.name FILE_NAME, ts.name TABLESPACE_NAME",
                "   from sys.file$ f, sys.ts$ ts, sys.v$dbfile v,",
                "        (select * from x$kccfe",
                "         where (con_id is NULL or con_id = sys_context('USERENV', 'CON_ID'))) fe",
                "   where v.file# = f.file#",
                "     and f.spare1 is NULL",
                "     and f.ts# = ts.ts#",
                "     and fe.fenum = f.file#",
                "   union all",
                "   select",
                "          v.name, ts.name",
                "   from sys.v$dbfile v, sys.file$ f, sys.x$ktfbhc hc, sys.ts$ ts,",
                "        (select * from x$kccfe",
                "         where (con_id is NULL or con_id = sys_context('USERENV', 'CON_ID'))) fe",
                "   where v.file# = f.file#",
                "     and f.spare1 is NOT NULL",
                "     and v.file# = hc.ktfbhcafno",
                "     and hc.ktfbhctsn = ts.ts#",
                "     and fe.fenum = f.file#",
                "   ) DBADF --DBA_DATA_FILES ",
                "WHERE UPPER(DBADF.TABLESPACE_NAME)='SYSTEM'",
                "AND ROWNUM = 1;");
        } else {
            query = 
                engine.assemble("select v.name-- FILE_NAME",
                "from sys.file$ f, sys.ts$ ts, sys.v$dbfile v, x$kccfe fe",
                "where v.file# = f.file#",
                "  and f.spare1 is NULL",
                "  and f.ts# = ts.ts#",
                "  and fe.fenum = f.file#",
                "  and UPPER(ts.name)='SYSTEM'",
                "union all",
                "select v.name",
                "from sys.v$dbfile v, sys.file$ f, sys.x$ktfbhc hc, sys.ts$ ts, x$kccfe fe",
                "where v.file# = f.file#",
                "  and f.spare1 is NOT NULL",
                "  and v.file# = hc.ktfbhcafno",
                "  and hc.ktfbhctsn = ts.ts#",
                "  and fe.fenum = f.file#",
                "  and ROWNUM = 1",
                "  and UPPER(ts.name)='SYSTEM';"); //DBA_DATA_FILES
            }
            
            // Only the first returned file name is used.
            String systemTS = sql.quickSQL(conName, query).get(0);

            // The path must contain File.separator; otherwise lastIndexOf gives -1 and substring
            // throws.
            String targetPath = systemTS.substring(0, systemTS.lastIndexOf(File.separator)); //directory of the SYSTEM datafile
            
            // Requires strictly more usable bytes than mintemp_ts, so exactly equal space already
            // throws, before any file name is chosen.
            if (Utilities.getUsableSpace(new File(targetPath).getAbsolutePath(), logger) <= mintemp_ts) {
                throw new IOException("Not enough space in " + targetPath + 
                    " to allocate " + mintemp_ts + " bytes required to create a temp ts for the upgrade");
            }
            
            //pick a temp file name not yet present in that directory
            targetPath += File.separator;
            // Tries aupgtemp00, aupgtemp01 and so on up to aupgtemp0999, keeping the first that
            // does not exist; if all exist, the directory with a trailing separator is returned.
            for(int i = 0; i < 1000; i++) {
                String tmp = "aupgtemp0"+"" + i + ".dbf";
                if(!(new File(targetPath + tmp).exists())) {
                    targetPath += tmp;
                    break;
                }
            }
            return targetPath;
    }
    

    /**
     * Returns AUPGTEMP0, or else the first of AUPGTEMP00, AUPGTEMP01 and so on, that the query did
     * not return.
     */
    private String getTmpTSName(String conName) throws SQLException {
        
        String autoUpgTSName = "AUPGTEMP0";
        int idx = 0;
        String query;
        if (engine.getUpgradeConfig().isCdb()) {
            
            query = engine.assemble("SELECT /*+ ordered use_nl(hc) */",
                    "       upper(ts.name) TABLESPACE_NAME",
                    "from sys.x$kccfn v, sys.x$ktfthc hc, sys.ts$ ts,",
                    "     (select * from  sys.x$kcctf",
                    "      where (con_id is NULL or con_id = sys_context('USERENV', 'CON_ID'))) tf",
                    "where v.fntyp = 7 and v.fnnam is not null",
                    "  and v.fnfno = hc.ktfthctfno",
                    "  and hc.ktfthctsn = ts.ts#",
                    "  and v.fnfno = tf.tfnum",
                    "  and tf.tffnh = v.fnnum",
                    "  and tf.tfdup != 0",
                    "  and bitand(tf.tfsta, 32) <> 32;");

        } else {
            query = engine.assemble("select /*+ ordered use_nl(hc) */", 
                    "       upper(ts.name)",
                    "from sys.x$kccfn v, sys.x$ktfthc hc, sys.ts$ ts, sys.x$kcctf tf",
                    "where v.fntyp = 7 and v.fnnam is not null",
                    "  and v.fnfno = hc.ktfthctfno",
                    "  and hc.ktfthctsn = ts.ts#",
                    "  and v.fnfno = tf.tfnum",
                    "  and tf.tffnh = v.fnnum",
                    "  and tf.tfdup != 0",
                    "  and bitand(tf.tfsta, 32) <> 32;");
        }
        
        // The query returns upper-cased tablespace names, in whatever order the database produces
        // them.
        List<String> tempts = sql.quickSQL(conName, query); 
        // Tries AUPGTEMP0, then AUPGTEMP00, AUPGTEMP01 and so on, keeping the first name that the
        // query did not return.
        while (tempts.contains(autoUpgTSName)) {
            autoUpgTSName = "AUPGTEMP0"+"" + (idx++);
        }
        
        return autoUpgTSName;
      
    }
    
    
  }
