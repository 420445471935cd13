/*
 * Produces, for a fixup stage, a map from container name to the list of check names whose fixups
 * should run. parse first looks for a failed-fixups log named from logPath and the stage. If that
 * log exists, it is read by recoverFailedFixups and then deleted; if not, the checks log is
 * scanned by firstExecutionFixUps. Both readers pass each check name through addToFixUpList and
 * record the same list objects in postTargets, so targets and postTargets share their lists. After
 * loading, OLD_TIME_ZONES_EXIST can be removed from every list when runTimeZoneUpg is false.
 */
package oracle.upgrade.commons.dbinspector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Parses the checks log until it finds available fixups and collects them per container. If a failed fixups
 * log from a previous run exists, the fixups listed there are taken instead.
 *
 */
public class FixupParser
{

  /**
   * Receives the info and warning messages for fixups that are excluded.
   */
  private UpgLogger logger;
  /**
   * When ignoreFlaggedFixups is true, check names in this list are logged as not run and are never
   * added to any fixup list.
   */
  private List<String> executeInPreUpOnly =
    Arrays.asList("depend_usr_tables", "em_present", "exf_rul_exists", "ols_sys_move", "repcat_setup");
  /**
   * Consulted by addToFixUpList; a name found here is appended to the container's list in the same
   * way as any other name.
   */
  private List<String> executeInPostUpOnly = Arrays.asList("amd_exists", "invalid_objects_exist");
  /**
   * Filled as a side effect of parse, container to list. Each value is the same list object that
   * parse puts in its returned map, so a later edit to one shows in the other, including the
   * time-zone removal.
   */
  private Map<String,List<String>> postTargets = new HashMap<String, List<String>>();

  public FixupParser(UpgLogger logger)
  {
    this.logger = logger;
  }


  /**
   * Throws IOException before any other work if logFile is unreadable. Any IOException from the
   * chosen reader is rethrown with the FILE_ERRORS message.
   */
  public Map<String,List<String>> parse(Stage stage, String logFile, String logPath, boolean ignoreFlaggedFixups, boolean runTimeZoneUpg)
          throws IOException
  {
    Map<String,List<String>> targets = new HashMap<String,List<String>>();
    File log = new File(logFile);
    String failedChecksLog = "";
    String container = null;
    String checkname = null;

    if (!log.canRead()) {
      throw new IOException(AppContext.lang.entxt("FILE_NOT_READABLE",logFile));
    }

    // For stages other than PREFIXUPS and POSTFIXUPS, no failed-fixups name is built from logPath.
    if(stage.equals(Stage.PREFIXUPS))
      failedChecksLog = logPath+"_failedfixups_preupgrade.log";
    else if(stage.equals(Stage.POSTFIXUPS))
      failedChecksLog = logPath+"_failedfixups_postupgrade.log";

    try {
      File failedChecks = new File(failedChecksLog);
      if(failedChecks.exists()){
        recoverFailedFixups(failedChecksLog, container, ignoreFlaggedFixups, checkname, targets);
        // Deleting the file after recovery means a later call with the same logPath and stage
        // reads the checks log again.
        failedChecks.delete();
      }
      else
        firstExecutionFixUps(logFile, ignoreFlaggedFixups, targets, stage);
    }catch (IOException e) {
      throw new IOException(AppContext.lang.entxt("FILE_ERRORS",
          new File(failedChecksLog).exists() ? failedChecksLog : logFile), e);
    }catch (Exception ex) {
      throw ex;
    }

    // Removes OLD_TIME_ZONES_EXIST from every container's list and logs one warning per container
    // it was found in. Containers left with an empty list stay in the map.
    if(!runTimeZoneUpg) {
      Iterator<Map.Entry<String, List<String>>> elements = targets.entrySet().iterator();
      while(elements.hasNext()) {
        Map.Entry<String, List<String>> entry = elements.next();
        String conName = entry.getKey();
        List<String> fixups = entry.getValue();
        String checkName = "OLD_TIME_ZONES_EXIST";
        if(fixups.contains(checkName)) {
          fixups.remove(checkName);
          logger.warn(AppContext.lang.entxt("EXCLUDE_TIMEZONE_UPG", checkName, conName)
              , AppContext.lang.txt("EXCLUDE_TIMEZONE_UPG", checkName, conName));
        }
        // Replacing the value of a key that already exists is not a structural change, so it does
        // not invalidate the entry-set iterator.
        targets.put(conName, fixups);
      }
    }

    return targets;
  }

  /**
   * Each line is expected as "container,checkname", for example "CDB$ROOT,purge_recyclebin". A
   * line with no comma makes matches[1] throw ArrayIndexOutOfBoundsException. The container and
   * checkname parameters only serve as starting values for loop variables.
   */
  private void recoverFailedFixups(String failedChecks, String container, boolean ignoreFlaggedFixups, String checkname, Map<String, List<String>> targets)
          throws IOException
  {
    String sCurrentLine;
    FileReader fileReader = new FileReader(failedChecks);
    BufferedReader bufReader = new BufferedReader(fileReader);
    try {
    while ((sCurrentLine = bufReader.readLine()) != null) {
      String[] matches = sCurrentLine.split(",");
      // A container that collected nothing is dropped only when the next line is read, so the last
      // container is not checked by this step.
      if (container != null && targets.get(container).size() == 0)
        targets.remove(container);
      container = matches[0];
      checkname = matches[1];
      // A container gets a new empty list on its first line; later lines add to the same list.
      if (!targets.containsKey(container))
        targets.put(container, new ArrayList<String>());

      List<String> tmpList = targets.get(container);
      List<String> tmpPostList = targets.get(container);
      tmpPostList = addToFixUpList(ignoreFlaggedFixups, tmpPostList, checkname);
      if (!tmpPostList.isEmpty())
        postTargets.put(container, tmpPostList);
      targets.put(container, tmpList);
    }
    } finally {
      bufReader.close();
      fileReader.close();
    }
  }

  private void firstExecutionFixUps(String logFile, boolean ignoreFlaggedFixups, Map<String, List<String>> targets, Stage stage)
          throws IOException
  {
    String sCurrentLine;
    // Tags are matched without regard to case. A container name in brackets may contain word
    // characters and $, and a runfix value may contain "/".
    Pattern containerPattern =
        Pattern.compile("(?i)\\[\\s*container\\s*]\\s+\\[([\\w_$]+)]\\s*");
    Pattern checknamePattern = Pattern.compile("(?i)\\[\\s*checkname\\s*]\\s+([\\w_]+)\\s*");
    Pattern stagePattern = Pattern.compile("(?i)\\[\\s*stage\\s*]\\s+([\\w]+)\\s*");
    Pattern fixupAvailablePattern = Pattern.compile("(?i)\\[\\s*fixup_available\\s*]\\s+(\\w+)");
    Pattern runfixPattern = Pattern.compile("(?i)\\[\\s*runfix\\s*]\\s+([\\w/]+)");
    Matcher matcher;
    boolean fixupAvailable, runfix;
    String container = null;
    String checkname = null;
    Stage stg = null;
    runfix = fixupAvailable = false;

    FileReader fileReader = new FileReader(logFile);
    BufferedReader bufReader = new BufferedReader(fileReader);

    // Each tag line sets one piece of state and skips to the next line. A fixup is recorded only
    // on a line that matches no tag, for example a blank line. Trace: "[container] [CDB$ROOT]",
    // "[checkname] purge_recyclebin", "[stage] PRECHECKS", "[fixup_available] YES", "[runfix]
    // YES", then a blank line adds purge_recyclebin to CDB$ROOT when the stage argument is
    // PREFIXUPS.
    try {
    while ((sCurrentLine = bufReader.readLine()) != null) {
      matcher = containerPattern.matcher(sCurrentLine);
      if (matcher.find()) {
        if (container != null && targets.get(container).size() == 0)
          targets.remove(container);
        container = matcher.group(1);
        targets.put(container, new ArrayList<String>());
        continue;
      }
      matcher = checknamePattern.matcher(sCurrentLine);
      if (matcher.find()) {
        checkname = matcher.group(1);
        continue;
      }
      matcher = stagePattern.matcher(sCurrentLine);
      if (matcher.find()) {
        // Stage.valueOf is case-sensitive and throws IllegalArgumentException for a name that is
        // not a Stage constant, even though the tag pattern itself ignores case.
        stg = Stage.valueOf(matcher.group(1));
        continue;
      }
      matcher = fixupAvailablePattern.matcher(sCurrentLine);
      if (matcher.find()) {
        fixupAvailable = matcher.group(1).equalsIgnoreCase("YES");
        continue;
      }
      matcher = runfixPattern.matcher(sCurrentLine);
      if (matcher.find()) {
        runfix = matcher.group(1).equalsIgnoreCase("YES");
        continue;
      }

      boolean preFixes = (stg != null) && stg.equals(Stage.PRECHECKS) && stage.equals(Stage.PREFIXUPS);
      boolean postFixes = (stg != null) && stg.equals(Stage.POSTCHECKS) && stage.equals(Stage.POSTFIXUPS);
      if(fixupAvailable==true && runfix==true && (preFixes || postFixes))
      {
        List<String> tmpList = targets.get(container);
        List<String> tmpPostList = targets.get(container);
        tmpPostList = addToFixUpList(ignoreFlaggedFixups, tmpPostList, checkname);
        if(!tmpPostList.isEmpty())
          postTargets.put(container, tmpPostList);
        targets.put(container, tmpList);
        // The flags and stage are reset only after a fixup is recorded. A record whose stage does
        // not match leaves them set until the next tag lines overwrite them.
        fixupAvailable = runfix = false;
        stg = null;
      }
    }
    } finally {
      bufReader.close();
      fileReader.close();
    }
  }

  /**
   * Appends to the list it is given and returns that same list, so the caller's map entry is
   * modified in place.
   */
  private List<String> addToFixUpList(boolean ignoreFlaggedFixups, List<String> tmpPostList, String checkname)
  {
    // The lists hold lower-case class names; the report carries upper-case check names.
    if (ignoreFlaggedFixups && executeInPreUpOnly.contains(checkname.toLowerCase()))
      logger.info(AppContext.lang.entxt("FIXUP_NOT_RUN",checkname));
    else if(executeInPostUpOnly.contains(checkname.toLowerCase()))
      tmpPostList.add(checkname);
    else
      tmpPostList.add(checkname);
    return tmpPostList;
  }

  public Map<String, List<String>> getPostTargets()
  {
    return postTargets;
  }
}
