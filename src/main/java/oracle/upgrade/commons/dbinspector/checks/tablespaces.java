/*
 * Finds tablespaces too small for the upgrade and builds statements to grow them. Both methods
 * reload the tablespace list from engine.tablespaces into the shared tbs field. Each computes the
 * space a tablespace needs, adding extra for the undo tablespace, then picks Extend for fixed-size
 * files or Adjust maxsize for autoextend files. checkCode returns a serialized table of the
 * affected tablespaces, or SUCCESS; fixUpCode returns ALTER DATABASE statements in one PL/SQL
 * block.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Tablespace;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact = "upgdev4",
        fixable = true,
        lastModified = "02/14/19")

public class tablespaces extends Check {

    public tablespaces(ChecksEngine engine) {
        super(engine);

        PDBCompatible = true;// True if this check runs at PDB-level,
        // False if CDB-level
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        introducedInRelease = "18";

        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }
    /**
     * Shared by both methods but reassigned at the start of each, so neither relies on the other
     * having run.
     */
    private List<Tablespace> tbs = new ArrayList<Tablespace>();

    @Override
    public Action checkCode(String oh, String conName)
            throws SQLException {
        String query;

        tbs = engine.tablespaces(conName);

        int inc_by_cnt = 0;
        List<String> tbsString = new ArrayList<String>();

        for (Tablespace tb : tbs) {
            // 1st step: calculate required space for upgrade
            //
            //Get undo tablespace Name
            String db_undo_tbs = "";
            // If the parameter can't be read, the name stays empty and no tablespace matches it,
            // so every tablespace takes the plain getMinReqForUpgrade path.
            query = "SELECT value FROM v$parameter WHERE name = 'undo_tablespace';";
            try {
                db_undo_tbs = sql.quickSQL(conName, query).get(0);
            } catch (Exception e) {
                //catch exception if undo is not being used
                db_undo_tbs = "";
            }

            long total_space;
            if (tb.getName().equalsIgnoreCase(db_undo_tbs)) {

                double undo_space_rows = 75000;
                double undo_space_extra = 40;
                query = "SELECT COUNT(*) FROM OBJ$;";
                long objects = Long.parseLong(sql.quickSQL(conName, query).get(0));
                // The extra undo is 40 per 75000 objects in OBJ$, truncated. For example, 150000
                // objects gives (150000/75000)*40 = 80.
                long get_addl_undo_space = (long) ((objects / undo_space_rows) * undo_space_extra);

                //Undo requires extra space in upgrade
                total_space = tb.getMinReqForUpgrade() + get_addl_undo_space;

                query = "SELECT COUNT(*) FROM DATABASE_PROPERTIES WHERE PROPERTY_NAME='LOCAL_UNDO_ENABLED' AND PROPERTY_VALUE='TRUE';";
                int local_undo_enabled = Integer.parseInt(sql.quickSQL(conName, query).get(0));
                int pdbs_para = Integer.parseInt(engine.val("NUM_PDBS_UPG_IN_PARALLEL"));

                // The multiplier applies only when local undo is off and more than one PDB is
                // upgraded in parallel. For example, with a need of 500+80 and 3 parallel PDBs,
                // the total is 1740.
                if ((local_undo_enabled == 0) && (pdbs_para > 1)) {
                    // Multiply by number of pdbs being upgraded in parallel.
                    total_space = total_space * pdbs_para;
                }

            } else {
                total_space = tb.getMinReqForUpgrade();
            }

            // 2nd step: determine what action is needed
            // 'None' means nothing to do,
            // 'Extend' means tablespace is fixed-sized but without enough space
            // for upgrade, so it must be increased,
            // 'Adjust  datafileMAXBYTES' means tablespace is autoextended, but
            // its upper limit is lower than the required size to carry on the upgrade.
            String tbs_action;

            // The Extend test uses only getToIncrease, so total_space, and with it the undo extra,
            // affects only the autoextend branch.
            if ((tb.getToIncrease() > 0) && (!tb.isaFileHasAutoExtendOn())) {
                tbs_action = "Extend";
            } else if (tb.isaFileHasAutoExtendOn() && (tb.getAvailable() < total_space)) {
                tbs_action = "Adjust  datafileMAXBYTES";
            } else {
                tbs_action = "None";
            }

            if (!tbs_action.equals("None")) {
                inc_by_cnt++;
                // The field order here must match the fourteen columns of the header below.
                tbsString.add(tb.getName() + "@" + tbs_action + "@"
                        + tb.getAllocatedToTbs() + "@" + tb.getInUse()
                        + "@" + tb.getAutoExtendAvail()
                        + "@" + tb.getReqForUpgrade() + "@" + tb.getToIncrease()
                        + "@" + tb.getMinReqForUpgrade() + "@" + tb.getAddAllocForUpgrade()
                        + "@" + tb.getFileNameInTbs() + "@" + tb.isaFileHasAutoExtendOn() + "@"
                        + tb.isTempTbs() + "@" + tb.isLocallyManaged()
                        + "@" + tb.getContents());

            }
        }

        if (inc_by_cnt == 0) {
            return Action.newJavaResult("SUCCESS");
        } else {
            String header = "Tablespace Name@TBS Action@Allocated Space@Used Space@Autoextend Size Available@Required Space for Upgrade@Required Space to Increase@Minimum Size Required for Upgrade@Additional Space to Allocate for Upgrade@Filename in Tablespace@Autoextend on@Is TempDB@Is Locally Managed@Contents";
            String reslt = engine.serializeTable(tbsString, "@", header);
            engine.getAutoUpgLogger().info("Tablespaces table\n" + reslt);
            return Action.newJavaResult(reslt);
        }
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run)
            throws SQLException {

        String query;

        String checkCode = null;

        // Statements are added between this opening and the closing END, one EXECUTE IMMEDIATE per
        // tablespace that needs work.
        StringBuilder sbFixup = new StringBuilder("DECLARE\nBEGIN\n");

        tbs = engine.tablespaces(conName);

        // Build the fix-up sql statement:
        //   fixed-size tablespaces without enough space are resized,
        //   autoextend tablespaces whose maxsize is too low get a larger maxsize.

        int inc_by_cnt = 0;

        for (Tablespace tb : tbs) {

        // 1. calculate required space for upgrade

        //Get undo tablespace Name
        String db_undo_tbs = "";
            query = "SELECT value FROM v$parameter WHERE name = 'undo_tablespace';";
            try {
                db_undo_tbs = sql.quickSQL(conName, query).get(0);
            } catch (Exception e) {
                //catch exception if undo is not being used
                db_undo_tbs = "";
            }

            long total_space;
            if (tb.getName().equalsIgnoreCase(db_undo_tbs)) {

                double undo_space_rows = 75000;
                double undo_space_extra = 40;
                query = "SELECT COUNT(*) FROM OBJ$;";
                long objects = Long.parseLong(sql.quickSQL(conName, query).get(0));
                // Unlike checkCode, this rounds up with Math.ceil, so the two can differ by one
                // unit. For example, 100000 objects gives 53.3, which becomes 54 here and 53 in
                // checkCode.
                long get_addl_undo_space = (long) Math.ceil((objects / undo_space_rows) * undo_space_extra);

                //Undo requires extra space in upgrade
                total_space = tb.getMinReqForUpgrade() + get_addl_undo_space;

                query = "SELECT COUNT(*) FROM DATABASE_PROPERTIES WHERE PROPERTY_NAME='LOCAL_UNDO_ENABLED' AND PROPERTY_VALUE='TRUE';";
                int local_undo_enabled = Integer.parseInt(sql.quickSQL(conName, query).get(0));
                int pdbs_para = Integer.parseInt(engine.val("NUM_PDBS_UPG_IN_PARALLEL"));

                if ((local_undo_enabled == 0) && (pdbs_para > 1)) {
                    // Multiply by number of pdbs being upgraded in parallel.
                    total_space = total_space * pdbs_para;
                }

            } else {
                total_space = tb.getMinReqForUpgrade();
            }

            // 2. determine the fix-up statement for this tablespace

            if ((tb.getToIncrease() > 0) && (!tb.isaFileHasAutoExtendOn())) {
                // tablespace is fixed-size, but without enough space for upgrade, so it must be increased.
                if (tb.getContents().equals("TEMPORARY")) {
                    // TEMPORARY tablespaces are resized through their tempfile, and all others
                    // through their datafile.
                    sbFixup.append("execute immediate 'alter database tempfile ''");
                } else {
                    sbFixup.append("execute immediate 'alter database datafile ''");
                }
                // The increment is getToIncrease scaled by 1.1 and truncated, so 50 becomes 55,
                // and the size ends in M.
                sbFixup.append(tb.getFileNameInTbs()).append("'' resize ").append(tb.getAllocatedToTbs()
                        + (int) (tb.getToIncrease() * 1.1)).append("M';\n");
                inc_by_cnt++;
            } else if (tb.isaFileHasAutoExtendOn() && (tb.getAvailable() < total_space)) {
                // tablespace is autoextendable, but its max size is lower than the required to prepare for upgrade.

                if (tb.getContents().equals("TEMPORARY")) {
                    sbFixup.append("execute immediate 'alter database tempfile ''");
                } else {
                    sbFixup.append("execute immediate 'alter database datafile ''");
                }
                // The new maxsize is total_space plus 5%, truncated. For example, 200 gives
                // "maxsize 210M".
                sbFixup.append(tb.getFileNameInTbs()).append("'' autoextend on maxsize ").append((int) (total_space * 1.05)).append("M';\n");
                inc_by_cnt++;
            }
        }

        sbFixup.append(" END;\n/");
        // When no tablespace needed a change, checkCode stays null and null is passed to
        // newPlSqlAction.
        if (inc_by_cnt > 0) {
            checkCode = sbFixup.toString();
        }

        return Action.newPlSqlAction(checkCode);
    }

}
