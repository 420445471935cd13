/*
 * Builds a text parameter file from a running database instance. createPFile keeps any readable
 * file already at the target path. Otherwise it queries the instance's non-default and
 * spfile-specified parameters, and processRows turns each result row into a name and a formatted
 * value. One "name=value" line is written per distinct value, below a header comment, and a
 * signature line is appended last. SQL and I/O failures are logged, not thrown, so the returned
 * path may point to a missing or partial file.
 */
package oracle.upgrade.commons.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.collect.MultimapLinkedList;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

public class PFileReplicator {
  
  private final UpgLogger logger;
  private final UpgradeConfig uc;
  private final ExecuteSql sql;
  private final String pFileLocation;
  /**
   * Matches any text containing a comma with at least one character on each side; [\w\W] also
   * spans line breaks.
   */
  private final Pattern mValues = Pattern.compile("([\\w\\W]+)(,[\\w\\W]+)+");
  /**
   * Values of these parameter names keep their commas inside a single quoted string instead of
   * becoming a list of quoted items.
   */
  private final List<String> commaParams = Arrays.asList("event","_trace_events");
  /**
   * Separates the six fields of each query row. The query also ends every row with it, and split
   * drops the resulting trailing empty field.
   */
  private final String queryDelimiter = ":_:";
  
  
  public PFileReplicator(UpgradeConfig uc, UpgLogger logger, String pFileLocation) {
    this.uc=uc;
    this.logger=logger;
    this.pFileLocation=pFileLocation;
    // Without both a logger and a config, no SQL executor is created; processRows needs neither.
    // An unwritable parent directory is only logged here, not rejected.
    if(logger!=null && uc!=null){
      this.sql=ExecuteSql.execFromSource(logger, uc);
      File file = new File(pFileLocation);
      File pFileDir= new File(file.getParent());
      if(!pFileDir.canWrite()){
        logger.error(AppContext.lang.entxt("PFR_WRITE_ERROR",file.getAbsolutePath()));
      }
    }
    else{
      this.sql=null;
    }
  }
  
  
  public String createPFile(){
    logger.info(AppContext.lang.entxt("PFR_START_COPY"));
    File file = new File(pFileLocation);
    // An existing readable file is never overwritten or signed again.
    if(!file.canRead()){
      createPFileFromScratch();
    }
    else{
      logger.info(AppContext.lang.entxt("PFR_PFILE_EXISTS",pFileLocation));
    }
    return pFileLocation;
  }
  
  private void createPFileFromScratch(){
    try {
      logger.info(AppContext.lang.entxt("PFR_CREATING_FROM","memory"));
      createPfileFromQuery();
      logger.info(AppContext.lang.entxt("PFR_SIGNING_PFILE",pFileLocation));
    } catch (SQLException e) {
      logger.error(AppContext.lang.entxt("PFR_UNABLE_TO_CREATE_PFILE"),e);
    } catch (IOException e) {
      logger.error(AppContext.lang.entxt("IOEXCEPTION_ERROR"),e);
    }
  }
  
  private void createPfileFromQuery() throws IOException, SQLException{
    // Each row joins six fields: name, spfile value (NULL when absent), isspecified (NOSPF when
    // there is no spfile row), in-memory value, sid and type. Line breaks are removed from values
    // so each row stays on one line, and order by 1 keeps the rows of one parameter together.
    String query = String.join(System.lineSeparator(),
        "select distinct vp.name || '"+queryDelimiter+"' ||",
        "replace(replace(nvl(vsp.value,'NULL'), chr(13), ''), chr(10), ' ') || '"+queryDelimiter+"' ||",
        "nvl(vsp.isspecified,'NOSPF') || '"+queryDelimiter+"' ||",
        "replace(replace(vp.value, chr(13), ''), chr(10), ' ') || '"+queryDelimiter+"' ||",
        "nvl(vsp.sid,'NULL') || '"+queryDelimiter+"' ||",
        "vp.type || '"+queryDelimiter+"' pfile",
        "from sys.v$parameter2 vp left outer join sys.v$spparameter vsp ",
        "on vp.name=vsp.name and (vsp.sid='*' or vsp.sid in (select instance_name from v$instance)) ",
        "where vp.isdefault = 'FALSE' or nvl(vsp.isspecified,'NOSPF')='TRUE' ",
        "order by 1;");
    File file = new File(pFileLocation);
    // createNewFile returns false when the file already exists, and in that case nothing is
    // written.
    if(file.createNewFile()){
      FileWriter fw = new FileWriter(file);
      BufferedWriter bw = new BufferedWriter(fw);
      boolean written = false;
      try {
      //write timeStamp
      Date date= new Date();
      bw.write("# autoupgrade pfile "+date.toString()+System.lineSeparator());
      List<String> rows = sql.quickSQL("CDB$ROOT",query);
      Multimap<String,String> params = processRows(rows);
      String tmpName=null;
      List<String> tmpValues= new ArrayList<>();
      // Groups consecutive entries with the same name, compared ignoring case, and drops repeated
      // values. A group is written only when the next name differs, which is why the last group is
      // written after the loop. Example: (a,'1'), (a,'1'), (a,'2'), (b,'x') writes a='1', then
      // a='2', then b='x'.
      for(Map.Entry<String,String> param:params.entries()){
        String pName = param.getKey();
        String values = param.getValue();
        if(tmpName==null){
          tmpName=pName;
          tmpValues.add(values);
        }
        else if(tmpName.equalsIgnoreCase(pName)){
          if(!tmpValues.contains(values)){
            tmpValues.add(values);
          }
        }
        else{
          for(String s:tmpValues){
            bw.write(tmpName+"="+s+System.lineSeparator());
          }
          tmpName=pName;
          tmpValues.clear();
          tmpValues.add(values); 
        }
      }
      if(tmpName!=null){
        for(String s:tmpValues){
          bw.write(tmpName+"="+s+System.lineSeparator());
        }
      }
      // Closed before signing so the buffered parameter lines reach the file ahead of the appended
      // signature.
      bw.close();
      addSignatureToFile(pFileLocation);
      written = true;
      } finally {
        bw.close();
        if(!written){
          file.delete();
        }
      }
    }
  }
  
  public Multimap<String,String> processRows(List<String> rawRows){
    Multimap<String,String> output = MultimapLinkedList.create();
    for(String row:rawRows){
      String[] part= row.split(queryDelimiter);
      // Rows that do not split into exactly six fields are skipped.
      if(part.length==6){
        String pName=part[0];
        String type=part[5];
        // Values of types "3" and "6" are written without quotes; every other type gets quotes.
        boolean quoteValue = !type.equals("3") && !type.equals("6");
        String spValues= quoteValue?"'"+part[1].trim()+"'":part[1].trim();
        String isSpecified=part[2];
        // The in-memory value is split into quoted list items, while the spfile value above is
        // quoted as a whole.
        String pValues= quoteValue?formatValue(part[0],part[3]):part[3];
        String instance=part[4].equals("NULL")?"":part[4];
        // IFILE rows are dropped. A sid becomes a prefix of the name:
        // ["processes","300","TRUE","300","*","3"] gives "*.processes" with the unquoted value
        // 300, taken from the spfile field because isspecified is TRUE.
        if(!pName.equalsIgnoreCase("IFILE")){
          if(!instance.equals("")){
            pName=instance+"."+pName;
          }
          if(isSpecified.equalsIgnoreCase("TRUE")){
            output.put(pName,spValues);
          }
          else{
            output.put(pName, pValues);
          }
        }
      }
    }
    return output;
  }
  
  private String formatValue(String pName, String input){
    Matcher m = mValues.matcher(input);
    StringBuilder sb = new StringBuilder();
    // Matched case-sensitively against the raw parameter name from the row.
    if(commaParams.contains(pName)){
      sb.append("'").append(input).append("'");
    }
    else{
      // Example: "a, b,c" becomes "'a','b','c'", and the comma left after the last item is
      // removed. A value with no inner comma, such as "x", becomes "'x'".
      if(m.find()){
        String[] values=input.split(",");
        for(String value:values){
          sb.append("'").append(value.trim()).append("',");
        }
        sb.deleteCharAt(sb.length()-1);
      }
      else{
        sb.append("'").append(input).append("'");
      }
    }
    return sb.toString();
  }
  
  private void addSignatureToFile(String sourcePFile) throws IOException{
    File file = new File(sourcePFile);
    //Creating current timestamp
    SimpleDateFormat dt = new SimpleDateFormat("yyyyyMMddHHmmss");
    String date = dt.format(new Date());
    String dbuiMark="# DBUpgradeInspector["+date+"]"+Constants.NEW_LINE;
    // Opened in append mode so the header and parameter lines already written stay in place.
    Writer output = new BufferedWriter(new FileWriter(file,true));
    output.append(dbuiMark);
    output.close();

  }
}
