/*
 * Writes the check reports of one run. One factory serves every format: the caller sets the
 * directory once, then the format (and, if it wants, the name) before each generateReport. A
 * report is written to <base>/<name>.<format in lower case>; the default name is
 * <db>_checklist for CFG and <db>_preupgrade or <db>_postupgrade for the others.
 */
package oracle.upgrade.commons.reports;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.dbinspector.SteadyData;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ReportFactory {

    public enum Format {
        CFG, LOG, HTML, XML
    }

    private final Map<String, List<CheckResult>> checksList;
    private final SteadyData steadyData;
    private final UpgLogger logger;
    private final Stage stage;
    private String reportBase = ".";
    private Format format = Format.CFG;
    /**
     * Null for the default name.
     */
    private String reportName = null;
    private String reportLocation = null;

    public ReportFactory(Map<String, List<CheckResult>> checksList, SteadyData steadyData, UpgLogger logger, Stage stage) {
        this.checksList = checksList;
        this.steadyData = steadyData;
        this.logger = logger;
        this.stage = stage;
    }

    public void setReportBase(String reportBase) {
        this.reportBase = reportBase;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    /**
     * Writes the report of the current format.
     */
    public void generateReport() throws IOException {
        Reporter reporter;
        switch (format) {
            case CFG:
                reporter = new CfgReporter(checksList, steadyData, logger, stage);
                break;
            case LOG:
                reporter = new LogReporter(checksList, steadyData, logger, stage);
                break;
            case HTML:
                reporter = new HtmlReporter(checksList, steadyData, logger, stage);
                break;
            default:
                reporter = new XmlReporter(checksList, steadyData, logger, stage);
        }
        String name = reportName;
        if (name == null) {
            String db = steadyData.getUpgradeConfig().getDbName().toLowerCase();
            name = format == Format.CFG ? db + "_checklist"
                    : db + (stage == Stage.POSTCHECKS ? "_postupgrade" : "_preupgrade");
        }
        String target = new File(reportBase, name + "." + format.name().toLowerCase()).getPath();
        reporter.generateReport(target);
        reportLocation = target;
    }

    /**
     * @return the file of the last report written, or null before any
     */
    public String getReportLocation() {
        return reportLocation;
    }
}
