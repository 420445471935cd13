/*
 * The plain text report: a heading with the database and the stage, then per container each
 * failed check with its stage, severity, fixup flag, rule, broken rule, action and what it found.
 */
package oracle.upgrade.commons.reports;

import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.SteadyData;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Writes the check texts unescaped and keeps their line breaks, so a multi-line finding continues
 * below its label.
 */
class LogReporter extends Reporter {

    private static final String NL = Constants.NEW_LINE;
    /**
     * Forty-two '=' characters followed by the platform newline; it frames the header and
     * underlines each container heading.
     */
    private static final String LINE = "==========================================" + NL;

    LogReporter(Map<String, List<CheckResult>> checksList, SteadyData steadyData, UpgLogger logger, Stage stage) {
        super(checksList, steadyData, logger, stage);
        format = ReportFactory.Format.LOG;
    }

    @Override
    public String generateReport() {
        StringBuilder sb = new StringBuilder();
        // The date is printed with Date.toString at the moment the report text is built, not at
        // the moment it is written.
        sb.append(LINE).append("Database: ").append(uc.getDbName()).append(NL)
                .append("Stage:    ").append(stage).append(NL)
                .append("Date:     ").append(new Date()).append(NL).append(LINE);
        for (String containerName : getSortedContainerNames()) {
            List<CheckResult> results = resultsOf(containerName);
            // A container with no entry in the check map still gets a heading, reading "(0 checks
            // to review)", followed by no check blocks.
            sb.append(NL).append("Container: ").append(containerName)
                    .append(" (").append(results.size()).append(" checks to review)").append(NL).append(LINE);
            for (CheckResult cr : results) {
                // StringBuilder.append prints a null String as "null", so a missing finding
                // appears as "Result:          null" rather than being skipped.
                sb.append("Check:           ").append(cr.getCheckName()).append(NL)
                        .append("Stage:           ").append(cr.getStage()).append(NL)
                        .append("Severity:        ").append(cr.getSeverity()).append(NL)
                        .append("Fixup available: ").append(cr.isFixable() ? "YES" : "NO").append(NL)
                        .append("Rule:            ").append(cr.getRule().getText()).append(NL)
                        .append("Broken rule:     ").append(cr.getBrokenRule().getText()).append(NL)
                        .append("Action:          ").append(cr.getAction().getText()).append(NL)
                        .append("Result:          ").append(cr.getFinding()).append(NL)
                        .append("------------------------------------------").append(NL);
            }
        }
        // No closing line follows the last check block, which already ends with its dashed
        // separator.
        return sb.toString();
    }
}
