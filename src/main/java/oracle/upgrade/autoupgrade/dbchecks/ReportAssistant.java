/*
 * Writes the report files for one stage, without the caller needing to pick formats or
 * directories. The constructor resolves the stage to its output directory, and the two factories
 * fix the stage to pre-checks or post-checks. createReports drives one ReportFactory through CFG,
 * LOG and HTML in turn, plus XML when the global upgrade XML flag is set. Each format that fails
 * stops the sequence with its own error code. The CFG report's location is kept, and
 * getCheckListFile reads it afterwards.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.SteadyData;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.reports.ReportFactory;

/**
 * Assisting class for report generation, aimed to assist the calling entity in
 * order to produce reports without the necessity to know what format to use (HTML, LOG
 * or CFG) for what stage (PRE/POST-UPGRADE checks)
 *
 */

class ReportAssistant {

    private final SteadyData steadyData;
    private final Map<String, List<CheckResult>> checkList;
    private final Stage stage;
    private final UpgLogger logger;
    private final UpgradeConfig uc;

    private final String reportsBase;
    /**
     * Stays empty until createReports has written the CFG report, so reading it first returns "".
     */
    private String checkListFile = "";

    /**
     * Builds a report assistant according to the stage
     *
     * @param steadyData    SteadyData instance
     * @param checkList     List with Checks
     * @param uc            UpgradeConfig instance
     * @param logger        logger
     * @param stage         The stage for which the assistant was created
     */
    private ReportAssistant(SteadyData steadyData,
                           Map<String, List<CheckResult>> checkList,
                           UpgLogger logger,
                           UpgradeConfig uc,
                           Stage stage) {
        this.steadyData = steadyData;
        this.checkList = checkList;
        this.stage = stage;
        this.logger = logger;
        this.uc = uc;

        // The stage picks the directory. For example, PRECHECKS resolves through
        // uc.path("PRECHECKS_DIR"), because name() yields the enum constant's name.
        switch (stage) {
            case PRECHECKS:
                reportsBase = uc.path(Directories.PRECHECKS_DIR.name());
                break;
            case POSTCHECKS:
                reportsBase = uc.path(Directories.POSTCHECKS_DIR.name());
                break;
            case PREFIXUPS:
                reportsBase = uc.path(Directories.PREFIXUPS_DIR.name());
                break;
            case POSTFIXUPS:
                reportsBase = uc.path(Directories.POSTFIXUPS_DIR.name());
                break;
            default:
                // Any other stage is rejected by name. Every branch must assign or throw because
                // reportsBase is final.
                throw new IllegalArgumentException(stage.name());
        }
    }

    /**
     * Static factory method for pre-checks assistant
     *
     * @param steadyData    SteadyData instance to pass forward
     * @param checkList     List with Checks
     * @param uc                upgrade config
     * @param logger          logger
     * @return ReportAssistant instance
     */
    static ReportAssistant newPreChecksAssistant(SteadyData steadyData,
            Map<String, List<CheckResult>> checkList,
            UpgradeConfig uc,
            UpgLogger logger) {
        // Pins the stage to PRECHECKS, so reports go under the pre-checks directory.
        return new ReportAssistant(steadyData, checkList, logger, uc, Stage.PRECHECKS);
    }

    /**
     * Static factory method for post-checks assistant
     *
     * @param steadyData         SteadyData instance to pass forward
     * @param checkList          List with Checks
     * @param uc                 instance of upgrade config
     * @param logger          logger
     *  @return ReportAssistant instance
     */
    static ReportAssistant newPostChecksAssistant(SteadyData steadyData,
            Map<String, List<CheckResult>> checkList,
            UpgradeConfig uc,
            UpgLogger logger) {
        // Pins the stage to POSTCHECKS, so reports go under the post-checks directory.
        return new ReportAssistant(steadyData, checkList, logger, uc,
                                   Stage.POSTCHECKS);
    }

    /**
     * Generate reports for the respective phase
     */
    void createReports() throws AutoUpgException {
        // One factory serves every format, and only its format and name change between
        // generateReport calls.
        ReportFactory reportFactory = new ReportFactory(checkList, steadyData, logger,
                                                        stage);
        reportFactory.setReportBase(reportsBase);
        logger.info(AppContext.lang.entxt("RUNNING_REPORT", uc.getDbName()));
        // CFG is written first, and it is the only format whose location is recorded.
        reportFactory.setFormat(ReportFactory.Format.CFG);
        try {
            reportFactory.generateReport();
            // The location is read right after CFG generation, before the format changes, so it
            // points to the CFG file.
            checkListFile = reportFactory.getReportLocation();
        } catch (IOException e) {
            // A CFG failure gives ERROR1309 and prevents the LOG and HTML reports from being
            // written.
            throw new AutoUpgException(Constants.ERROR1309);
        }

        reportFactory.setFormat(ReportFactory.Format.LOG);
        try {
            reportFactory.generateReport();
        } catch (IOException e) {
            // A LOG failure gives ERROR1310 and skips HTML and XML.
            throw new AutoUpgException(Constants.ERROR1310);
        }

        reportFactory.setFormat(ReportFactory.Format.HTML);
        try {
            reportFactory.generateReport();
        } catch (IOException e) {
            // An HTML failure gives ERROR1311 and skips XML.
            throw new AutoUpgException(Constants.ERROR1311);
        }
        // XML is written only when the global upgrade XML flag is set, and its report name is
        // fixed to "upgrade".
        if (uc.isGlobalUpgradeXML()) {
            reportFactory.setFormat(ReportFactory.Format.XML);
            reportFactory.setReportName("upgrade");
            try {
                reportFactory.generateReport();
            } catch (IOException ex) {
                // An XML failure is reported as ERROR1306.
                throw new AutoUpgException(Constants.ERROR1306);
            }
        }

        logger.info(AppContext.lang.entxt("FINISHED_REPORT", uc.getDbName()));
    }

    /**
     * Return the checklist file location
     */

    String getCheckListFile() {
        // Returns the CFG report location, or "" if createReports has not run or failed before
        // recording it.
        return checkListFile;
    }
}
