/*
 * Writes one per-container check summary in three formats: a bracket-tagged text file at the given
 * .cfg path, plus .xml and .json files that share its base name. Each format has a top-level
 * builder that walks the containers and a per-container helper that lists each CheckResult from
 * checksList. For a CDB the builder visits every sorted container name; otherwise the database
 * name alone serves as the container key. Every check is written with its name, stage, fixup flags
 * and severity. The checksList, uc and logger come from Reporter and are only read here.
 */
package oracle.upgrade.commons.reports;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.SteadyData;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class CfgReporter extends Reporter {

	/**
	 * The constructor has package access, so only code in this package can create the reporter. It
	 * records the CFG format on the inherited field.
	 */
	CfgReporter(Map<String, List<CheckResult>> checksList, SteadyData steadyData, UpgLogger logger, Stage stage) {
		super(checksList, steadyData, logger, stage);
		format = ReportFactory.Format.CFG;
	}

	@Override
	public void generateReport(String target) throws IOException {
		
	    // The path must contain ".cfg", or indexOf returns -1 and substring throws before any file
	    // is opened. The base runs up to the first occurrence, so "/tmp/r.cfg" yields "/tmp/r.xml"
	    // and "/tmp/r.json".
	    String fileName =  target.substring(0, target.indexOf(".cfg"));
		
		BufferedWriter bw = null;
		BufferedWriter bwXML = null;
		BufferedWriter bwJson = null;
		try {
			// The files are written one after another, so a failure on the XML or JSON file leaves
			// the earlier files already written. The finally block closes whichever writers were
			// created, which also flushes their buffered text.
			bw = new BufferedWriter(new FileWriter(new File(target)));
			bw.write(generateReport());
			
			bwXML = new BufferedWriter(new FileWriter(new File(fileName+".xml")));
			bwXML.write(generateXMLCFGReport());
			
			bwJson = new BufferedWriter(new FileWriter(new File(fileName+".json")));
			bwJson.write(generateJSONCFGReport());
		} finally {
			if(bw != null) bw.close();
			if(bwXML != null) bwXML.close();
			if(bwJson != null) bwJson.close();
		}
	}

	@Override
	public String generateReport() {
		
		StringBuilder content = new StringBuilder();
		logger.info(AppContext.lang.entxt("START"));

		// The database name heads the text report, and the container sections follow it.
		content.append("[dbname]          [").append(uc.getDbName()).append("]").append(Constants.NEW_LINE);
		
		if(uc.isCdb()) {
			for(String containerName : getSortedContainerNames()) {
				content.append(writeCheckToCfg(containerName));
			}
		} else {  //non-CDB
			content.append(writeCheckToCfg(uc.getDbName()));
		}
		
		logger.info(AppContext.lang.entxt("END"));
		return content.toString();
	}
	
	private StringBuilder writeCheckToCfg(String containerName) {
		
		StringBuilder content = new StringBuilder();
		content.append("==========================================").append(Constants.NEW_LINE);
		content.append("[container]          [").append(containerName).append("]").append(Constants.NEW_LINE);
		content.append("==========================================").append(Constants.NEW_LINE);
		
		// A container with no entry in checksList is treated as having no checks. Its header is
		// still written, with nothing under it.
		List<CheckResult> checkResults = checksList.get(containerName) != null ? checksList.get(containerName) : new ArrayList<CheckResult>();
		
		for(CheckResult cr : checkResults) {
			
			content.append("[checkname]          ").append(cr.getCheckName()).append(Constants.NEW_LINE);
			content.append("[stage]              ").append(cr.getStage()).append(Constants.NEW_LINE);
			// A fixable check reports fixup YES and runfix YES. Any other check reports NO and
			// N/A.
			if(cr.isFixable()){
				content.append("[fixup_available]    ").append("YES").append(Constants.NEW_LINE);
				content.append("[runfix]             ").append("YES").append(Constants.NEW_LINE);
			}
			else {
				content.append("[fixup_available]    ").append("NO").append(Constants.NEW_LINE);
				content.append("[runfix]             ").append("N/A").append(Constants.NEW_LINE);
			}
			content.append("[severity]           ").append(cr.getSeverity()).append(Constants.NEW_LINE);
			content.append("----------------------------------------------------").append(Constants.NEW_LINE).append(Constants.NEW_LINE);
		} // for
		
		return content;
	}
	
	    private String generateXMLCFGReport() {
		
		StringBuilder content = new StringBuilder();
		logger.info(AppContext.lang.entxt("START"));

		// Container names and check fields are appended as they are, with no XML escaping.
		content.append("<db name=\"").append(uc.getDbName()).append("\">").append(Constants.NEW_LINE);
		if(uc.isCdb()) {
			for(String containerName : getSortedContainerNames()) {
				content.append(writeCheckToXMLCfg(containerName));
			}
		} else {  //non-CDB
			content.append(writeCheckToXMLCfg(uc.getDbName()));
		}
		content.append("</db>").append(Constants.NEW_LINE);
		
		logger.info(AppContext.lang.entxt("END"));
		return content.toString();
	}
	
	private StringBuilder writeCheckToXMLCfg(String containerName) {
	  
	  StringBuilder content = new StringBuilder();
	  
	  // Each level of nesting adds two spaces: container, checks, check, then the fields inside a
	  // check.
	  String indent2 = "  ", indent4 = "    ", indent6 = "      ", indent8 = "        ";
	  
	  content.append(indent2).append("<container name=\"").append(containerName).append("\">").append(Constants.NEW_LINE);
	  content.append(indent4).append("<checks>").append(Constants.NEW_LINE);
	  
	  List<CheckResult> checkResults = checksList.get(containerName) != null ? checksList.get(containerName) : new ArrayList<CheckResult>();
	  
	  for(CheckResult cr : checkResults) {
		  
		  content.append(indent6).append("<check name=\"").append(cr.getCheckName()).append("\">").append(Constants.NEW_LINE);
		  content.append(indent8).append("<stage>").append(cr.getStage()).append("</stage>").append(Constants.NEW_LINE);
		  if(cr.isFixable()){
			  content.append(indent8).append("<fixup_available>").append("YES").append("</fixup_available>").append(Constants.NEW_LINE);
			  content.append(indent8).append("<runfix>").append("YES").append("</runfix>").append(Constants.NEW_LINE);
		  } else {
			  content.append(indent8).append("<fixup_available>").append("NO").append("</fixup_available>").append(Constants.NEW_LINE);
			  content.append(indent8).append("<runfix>").append("N/A").append("</runfix>").append(Constants.NEW_LINE);
		  }
		  content.append(indent8).append("<severity>").append(cr.getSeverity()).append("</severity>").append(Constants.NEW_LINE);
		  content.append(indent6).append("</check>").append(Constants.NEW_LINE);
	  } // for
	  content.append(indent4).append("</checks>").append(Constants.NEW_LINE);
	  content.append(indent2).append("</container>").append(Constants.NEW_LINE);
	  
	  return content;
  }
  
  private String generateJSONCFGReport() {
	
	StringBuilder content = new StringBuilder();

    // Counts the containers written so far, so a comma goes between objects but not after the last
    // one. With three containers, commas follow the first and second only.
    int count = 0;
	
	String indent2 = "  ", indent4 = "    ", indent6 = "      ", indent8 = "        ";
	
	logger.info(AppContext.lang.entxt("START"));

	content.append("{").append(Constants.NEW_LINE);
	content.append(indent2).append("\"dbname\" : ").append("\"").append(uc.getDbName()).append("\",").append(Constants.NEW_LINE);
	// Opens the containers array; it is closed after the loop, in both the CDB and non-CDB
	// branches.
	content.append(indent2).append("\"containers\" : [ ");
	if(uc.isCdb()) {
		for(String containerName : getSortedContainerNames()) {
			content.append(writeCheckToJSONCfg(containerName));
			count++;
			if(count != getSortedContainerNames().size() )
			 content.append(",").append(Constants.NEW_LINE);
		}
	} else {  //non-CDB
		content.append(writeCheckToJSONCfg(uc.getDbName()));
	}
	content.append("]").append(Constants.NEW_LINE);
	content.append("}").append(Constants.NEW_LINE);
	
	logger.info(AppContext.lang.entxt("END"));
	return content.toString();
  }

   private StringBuilder writeCheckToJSONCfg(String containerName) {
	  
	  StringBuilder content = new StringBuilder();
	  int count = 0;
	  
	  
	  String indent2 = "  ", indent4 = "    ", indent6 = "      ", indent8 = "        ";
	  
       content.append("{").append(Constants.NEW_LINE);	  
       content.append(indent4).append("\"containername\" : ").append("\"").append(containerName).append("\",").append(Constants.NEW_LINE);
	  // Opens the checks array together with the first check's object brace.
	  content.append(indent4).append("\"checks\" : [ {").append(Constants.NEW_LINE);
	  
	  List<CheckResult> checkResults = checksList.get(containerName) != null ? checksList.get(containerName) : new ArrayList<CheckResult>();
	  
	  for(CheckResult cr : checkResults) {
		  
	      // The first check reuses the brace opened above. Every later check opens its own brace.
	      if(count != 0)
		      content.append(indent4).append("{").append(Constants.NEW_LINE);
		      
		  content.append(indent6).append("\"checkname\" : \"").append(cr.getCheckName()).append("\",").append(Constants.NEW_LINE);
		  content.append(indent6).append("\"stage\" : \"").append(cr.getStage()).append("\",").append(Constants.NEW_LINE);
		  if(cr.isFixable()){
			  content.append(indent6).append("\"fixup_available\" : \"YES\",").append(Constants.NEW_LINE);
			  content.append(indent6).append("\"runfix\" : \"YES\",").append(Constants.NEW_LINE);
		  } else {
			  content.append(indent6).append("\"fixup_available\" : \"NO\",").append(Constants.NEW_LINE);
			  content.append(indent6).append("\"runfix\" : \"N/A\",").append(Constants.NEW_LINE);
		  }
		  
		  // Severity is the last field, so it carries no trailing comma.
		  content.append(indent6).append("\"severity\" : \"").append(cr.getSeverity()).append("\"").append(Constants.NEW_LINE);
		  
		  count++;
		  // The last check closes both its object and the array with "}]", and the others end with
		  // "},". For two checks, the first ends "}," and the second opens "{" and ends "}]".
		  if(count == checkResults.size() ) { 
		     content.append(indent4).append("}]").append(Constants.NEW_LINE);
		  } else {
		     content.append(indent4).append("},").append(Constants.NEW_LINE);
		  }
	  } // for
	  // close the array opened above when the container has no checks
	  if(checkResults.isEmpty()) {
	     // An empty container therefore yields "[ {" followed by "}]", a checks array holding one
	     // empty object.
	     content.append(indent4).append("}]").append(Constants.NEW_LINE);
	  }
        // Closes the container object opened at the start, with no newline. The caller adds the
        // separating comma when another container follows.
        content.append(indent2).append("}");
	  
	  return content;
  }
  
	
}
