/*
 * Builds an HTML status page from a template resource and writes it to a fixed file. updateReport
 * fills the template's {{tag}} placeholders with a title, the current time, the OS name and a job
 * table. genTable builds that table from AutoUpgMain.jobsTable, and sendToFile then overwrites the
 * report file. Write failures are only logged, so a caller never sees an exception from a failed
 * write.
 */
package oracle.upgrade.autoupgrade.utils.reports;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

public class HtmlReporter {

    /**
     * Resolved once in the constructor; each updateReport call rewrites this same path with a
     * fresh snapshot.
     */
    private final File report;
    private final UpgLogger logger;

    public HtmlReporter(String targetFile, UpgLogger logger) {
        this.report = new File(targetFile);
        this.logger = logger;
    }

    public void updateReport() {
        ResourceFinder resourceFinder = new ResourceFinder("autoupgrade/templates/dashboard.html");
        String layout = resourceFinder.getResourceAsText();
        HashMap<String, String> map = new HashMap<>();
        map.put("title", "Autoupgrade Tool");
        map.put("date", new Date().toString());
        map.put("h1Title", "Current Upgrade Status");
        map.put("OS", System.getProperty("os.name"));
        map.put("menu", "Menu");
        map.put("content", genTable());
        String result = mergeTags(layout, map);
        sendToFile(report.getAbsolutePath(), result);
    }

    /**
     * Replaces every occurrence of each {{key}} with its value; for example "<h1>{{h1Title}}</h1>"
     * becomes "<h1>Current Upgrade Status</h1>". A placeholder with no entry in the map stays in
     * the output as written.
     */
    private String mergeTags(String source, HashMap<String, String> map) {
        for (String tag : map.keySet())
            source = source.replace("{{" + tag + "}}", map.get(tag));
        return source;
    }

    private void sendToFile(String target, String content) {
        BufferedWriter bw = null;
        FileWriter fw = null;
        try {
            // FileWriter truncates an existing file, so each report fully replaces the previous
            // one.
            fw = new FileWriter(target);
            bw = new BufferedWriter(fw);
            bw.write(content);
        } catch (IOException e) {
            logger.warn(AppContext.lang.entxt("HTML_REP_WRITE", target), e);
        } finally {
            // The buffered writer is closed first so its buffered content is flushed before the
            // underlying writer is closed.
            try {
                if (bw != null)
                    bw.close();
                if (fw != null)
                    fw.close();
            } catch (IOException ex) {
                logger.warn(AppContext.lang.entxt("IOEXCEP_CLOSE_RESORC", target),ex, AppContext.lang.txt("IOEXCEP_CLOSE_RESORC", target));
            }
        }

    }

    private String genTable() {
        StringBuilder sb = new StringBuilder();
        sb.append("<table class=\"GeneratedTable\"><thead><tr>");
        sb.append("<th>").append("jobId").append("</th>");
        sb.append("<th>").append("DbName").append("</th>");
        sb.append("<th>").append("Stage").append("</th>");
        sb.append("<th>").append("Operation").append("</th>");
        sb.append("<th>").append("Status").append("</th>");
        sb.append("<th>").append("Details").append("</th>");
        sb.append("</tr></thead><tbody>");
        // One row per job in the shared table, in that map's iteration order; an empty table
        // yields only the header row.
        for (int jobId : AutoUpgMain.jobsTable.keySet()) {
            Job job = AutoUpgMain.jobsTable.get(jobId);
            String details = job.getErrorDetails();
            // Error details take precedence; the plain details are shown only when the error
            // details are null or empty.
            if (details == null || details.equals("")) details = job.getDetails();
            sb.append("<tr>");
            sb.append("<td>").append(jobId).append("</td>");
            sb.append("<td>").append(job.getDbname()).append("</td>");
            sb.append("<td>").append(job.getStageName()).append("</td>");
            sb.append("<td>").append(job.getOperationName()).append("</td>");
            sb.append("<td>").append(job.getStatusName()).append("</td>");
            // The pre element keeps the line breaks and spacing of multi-line detail text.
            sb.append("<td>").append("<pre>").append(details).append("</pre>").append("</td>");
            sb.append("</tr>");
        }
        sb.append("</tbody></table>");
        return sb.toString();
    }
}
