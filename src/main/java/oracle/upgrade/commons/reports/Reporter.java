/*
 * Base of the check reports. A reporter renders the failed checks of one run, grouped by
 * container, in its format: generateReport() gives the text, and generateReport(target) writes it
 * to a file. The configuration of the database comes from the run's SteadyData.
 */
package oracle.upgrade.commons.reports;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.dbinspector.SteadyData;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public abstract class Reporter {

    /**
     * Container name to its failed checks; a container with none may be absent.
     */
    protected final Map<String, List<CheckResult>> checksList;
    protected final UpgLogger logger;
    protected final UpgradeConfig uc;
    protected final Stage stage;
    protected ReportFactory.Format format;

    protected Reporter(Map<String, List<CheckResult>> checksList, SteadyData steadyData, UpgLogger logger, Stage stage) {
        this.checksList = checksList;
        this.uc = steadyData.getUpgradeConfig();
        this.logger = logger;
        this.stage = stage;
    }

    /**
     * @return the report text
     */
    public abstract String generateReport();

    /**
     * Writes the report text to the target file, replacing it.
     */
    public void generateReport(String target) throws IOException {
        Files.write(Paths.get(target), generateReport().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The containers of the database: the root first, then the PDBs by name; for a non-CDB, the
     * database name.
     */
    protected List<String> getSortedContainerNames() {
        List<String> names = new ArrayList<>();
        if (!uc.isCdb()) {
            names.add(uc.getDbName());
            return names;
        }
        List<String> pdbs = new ArrayList<>(uc.getPdbNamesList());
        Collections.sort(pdbs);
        names.add("CDB$ROOT");
        names.addAll(pdbs);
        return names;
    }

    /**
     * @return the failed checks of the container, none when it has no entry
     */
    protected List<CheckResult> resultsOf(String containerName) {
        List<CheckResult> results = checksList.get(containerName);
        return results != null ? results : new ArrayList<>();
    }
}
