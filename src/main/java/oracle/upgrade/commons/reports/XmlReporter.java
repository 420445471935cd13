/*
 * The XML report: <checks> with the database and stage, one <container> per container and one
 * <check> per failed check, holding its stage, severity, fixup flag, rule, broken rule, action and
 * what it found. Texts are escaped.
 */
package oracle.upgrade.commons.reports;

import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.dbinspector.SteadyData;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Builds the XML text by hand, escaping names and texts with the same replacements HtmlReporter
 * uses.
 */
class XmlReporter extends Reporter {

    XmlReporter(Map<String, List<CheckResult>> checksList, SteadyData steadyData, UpgLogger logger, Stage stage) {
        super(checksList, steadyData, logger, stage);
        format = ReportFactory.Format.XML;
    }

    @Override
    public String generateReport() {
        // The declared UTF-8 matches the encoding Reporter.generateReport(target) uses to write
        // the file.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The database name is escaped, but the stage is appended as is.
        sb.append("<checks db=\"").append(esc(uc.getDbName())).append("\" stage=\"").append(stage).append("\">\n");
        for (String containerName : getSortedContainerNames()) {
            // One element is written per container even when it has no checks, which leaves an
            // empty container element.
            sb.append("  <container name=\"").append(esc(containerName)).append("\">\n");
            for (CheckResult cr : resultsOf(containerName)) {
                sb.append("    <check name=\"").append(esc(cr.getCheckName())).append("\">\n");
                // String.valueOf turns a null stage or severity into the text "null" before
                // escaping.
                element(sb, "stage", String.valueOf(cr.getStage()));
                element(sb, "severity", String.valueOf(cr.getSeverity()));
                element(sb, "fixup_available", cr.isFixable() ? "YES" : "NO");
                element(sb, "rule", cr.getRule().getText());
                element(sb, "broken_rule", cr.getBrokenRule().getText());
                element(sb, "action", cr.getAction().getText());
                element(sb, "result", cr.getFinding());
                sb.append("    </check>\n");
            }
            sb.append("  </container>\n");
        }
        return sb.append("</checks>\n").toString();
    }

    private static void element(StringBuilder sb, String name, String text) {
        // Indented six spaces, one level below check; a null text becomes an empty element because
        // esc maps null to "".
        sb.append("      <").append(name).append('>').append(esc(text)).append("</").append(name).append(">\n");
    }

    private static String esc(String text) {
        // &#39; is a valid character reference in XML, so HTML escaping is enough here.
        return HtmlReporter.esc(text);
    }
}
