/*
 * The HTML report: one table per container with a row for each failed check (name, stage,
 * severity, fixup flag, rule, broken rule, action and what it found). Texts are escaped.
 */
package oracle.upgrade.commons.reports;

import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.dbinspector.SteadyData;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Builds the page in memory, and generateReport(target) in Reporter writes it as UTF-8, which
 * matches the charset the page declares.
 */
class HtmlReporter extends Reporter {

    HtmlReporter(Map<String, List<CheckResult>> checksList, SteadyData steadyData, UpgLogger logger, Stage stage) {
        super(checksList, steadyData, logger, stage);
        // The format is assigned after super because the Reporter constructor leaves it unset.
        format = ReportFactory.Format.HTML;
    }

    @Override
    public String generateReport() {
        StringBuilder sb = new StringBuilder();
        // Escaped once and then used both in the title element and in the h1 heading.
        String title = esc(uc.getDbName()) + " " + stage;
        sb.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>").append(title).append("</title>\n")
                .append("<style>table{border-collapse:collapse;width:100%}td,th{border:1px solid #ccc;padding:4px;")
                .append("text-align:left;vertical-align:top}pre{margin:0}</style>\n</head>\n<body>\n")
                .append("<h1>").append(title).append("</h1>\n<p>").append(esc(new Date().toString())).append("</p>\n");
        // Containers come in the order given by getSortedContainerNames: the root first, then the
        // PDBs by name, or the single database name for a non-CDB; a container without an entry
        // still gets a table with only the header row and a count of 0.
        for (String containerName : getSortedContainerNames()) {
            List<CheckResult> results = resultsOf(containerName);
            sb.append("<h2>").append(esc(containerName)).append(" (").append(results.size()).append(")</h2>\n")
                    .append("<table>\n<tr><th>Check</th><th>Stage</th><th>Severity</th><th>Fixup available</th>")
                    .append("<th>Rule</th><th>Broken rule</th><th>Action</th><th>Result</th></tr>\n");
            for (CheckResult cr : results) {
                // Stage and severity are appended without esc, while all free texts are escaped;
                // the broken rule and the finding are wrapped in pre so their line breaks show.
                sb.append("<tr><td>").append(esc(cr.getCheckName()))
                        .append("</td><td>").append(cr.getStage())
                        .append("</td><td>").append(cr.getSeverity())
                        .append("</td><td>").append(cr.isFixable() ? "YES" : "NO")
                        .append("</td><td>").append(esc(cr.getRule().getText()))
                        .append("</td><td><pre>").append(esc(cr.getBrokenRule().getText()))
                        .append("</pre></td><td>").append(esc(cr.getAction().getText()))
                        .append("</td><td><pre>").append(esc(cr.getFinding())).append("</pre></td></tr>\n");
            }
            sb.append("</table>\n");
        }
        return sb.append("</body>\n</html>\n").toString();
    }

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped again: "<"
     * becomes "&lt;", whereas replacing & last would turn it into "&amp;lt;". Null becomes an
     * empty string. XmlReporter uses this method too.
     */
    static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
