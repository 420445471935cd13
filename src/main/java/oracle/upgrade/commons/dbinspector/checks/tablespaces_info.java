/*
 * Reports, for one container, the tablespaces whose autoextending datafiles still need to grow to
 * reach the minimum size the upgrade requires, without changing anything. checkCode pulls the
 * tablespace list from the engine and keeps it in the tbs field. It filters that list and hands
 * the matching rows to the engine's table serializer, and the rendered table also goes to the
 * upgrade log. A SUCCESS result means no tablespace matched; any other result is the table itself.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Tablespace;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Checks the space required in every tablespace to be able to upgrade the database to the next version
 * It also informs about the minimum space that is required for the upgrade
 * 
 */
@CheckInfo(contact = "jdoe", fixable = false,
lastModified = "08/08/18")
public class tablespaces_info extends Check {

    /**
     * Default constructor
     * @param engine
     */
    public tablespaces_info(ChecksEngine engine) {
        super(engine);

        /* global info about the check */
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        introducedInRelease = "18";
                
        /* behavior related parameters */
        stage = Stage.PRECHECKS;
        severity = Severity.INFO;
    }
    
    /**
     * Previously retrieved tablespaces info to allow reuse it after. 
     */
    List<Tablespace> tbs = new ArrayList<>();
    
    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        
        // The list is replaced on every call, so tbs always holds the tablespaces of the container
        // checked last.
        tbs = engine.tablespaces(conName);
        int inc_by_cnt = 0;
        List<String> tbsString = new ArrayList<>();
        for (Tablespace tb : tbs) {
            String tbs_action = "";
            // Picks the action label for each tablespace: Extend when growth is needed but no file
            // can autoextend, the MAXBYTES adjustment when autoextend is on but available space is
            // below the minimum, and None otherwise.
            if (tb.getToIncrease() > 0L && !tb.isaFileHasAutoExtendOn()) {
                tbs_action = "Extend";
            } else if (
                tb.isaFileHasAutoExtendOn() && 
                tb.getAvailable() < tb.getMinReqForUpgrade()) {
                tbs_action = "Adjust  datafileMAXBYTES";
            } else {
                tbs_action = "None";
            }
            // A tablespace is listed only when it autoextends and its minimum requirement lies
            // strictly between allocated and available. Example: allocated 100, minimum 150 and
            // available 500 is listed, while available 140 is not. For listed rows both action
            // conditions above are false, so their action reads None.
            if (
                tb.isaFileHasAutoExtendOn() && 
                tb.getMinReqForUpgrade() > tb.getAllocatedToTbs() &&
                tb.getMinReqForUpgrade() < tb.getAvailable()) {
                inc_by_cnt += 1;
                // Builds fifteen @-separated fields in the same order as the header columns below;
                // the serializer splits rows and header on that same delimiter.
                tbsString.add(tb.getName() +"@"+ 
                              tb.getInUse() +"@"+ 
                              tb.getAllocatedToTbs()+ "@" +
                              tb.getAutoExtendAvail()+ "@" + 
                              tb.getAvailable()+ "@" + 
                              tb.getReqForUpgrade()+"@"+
                              tb.getToIncrease() +"@"+ 
                              tb.getMinReqForUpgrade()+"@"+
                              tb.getAddAllocForUpgrade()+"@"+
                              tb.getFileNameInTbs()+"@"+
                              tb.isaFileHasAutoExtendOn()+"@"+
                              tb.isTempTbs()+"@"+
                              tb.isLocallyManaged()+"@"+
                              tb.getContents()+"@" +
                              tbs_action);
            }
        }
        if (inc_by_cnt == 0) {
            return Action.newJavaResult("SUCCESS");
        } else {
            String header = "Tablespace Name@In Use@Allocated@Autoextend Size available@Available@"
                            + "Required size for Upgrade@To Increase@Minimum Required for Upgrade@"
                            + "Add allocated for Upgrade@Filename in Tablespace@Autoextend on@Is TempDB@Is Locally Managed@contents@tbs action";
            String reslt = engine.serializeTable(tbsString, "@", header);
            engine.getAutoUpgLogger().info("Tablespaces table\n"+ reslt);
            return Action.newJavaResult(reslt);
        }
    }
    
  }
