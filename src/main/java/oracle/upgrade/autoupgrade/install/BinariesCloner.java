/*
 * Clones a database home by running the clone.pl script with the perl found in the target home.
 * The process's merged stdout and stderr are written to a log file named after the gold image.
 * Success is then decided only by reading that log back, not by the process exit status. runCloner
 * drives the sequence: it builds the command, runs it and writes the log, then scans the log. The
 * log path is fixed in the constructor.
 */
package oracle.upgrade.autoupgrade.install;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * This class is responsible for cloning the binaries and verify the
 * cloning was successful.
 */
public class BinariesCloner {
    private final String targetOracleHome;
    private final String oracleBase;
    private final String installLogs;
    private final UpgLogger logger;


    public BinariesCloner(String targetOracleHome, String oracleBase, String goldImage, UpgLogger logger) {
        this.logger = logger;
        // The gold image file name must contain a dot, because lastIndexOf returns -1 otherwise
        // and substring(0, -1) throws. For example, "db_home.zip" becomes "db_home", and the log
        // becomes "installsClonedb_home.log".
        String fName = new File(goldImage).getName();
        fName = fName.substring(0, fName.lastIndexOf("."));
        this.targetOracleHome = targetOracleHome;
        this.oracleBase = oracleBase;
        this.installLogs = AutoUpgMain.settings.getAutoUpgLogs() + File.separator + "cfgtoollogs" + File.separator + "upgrade" + File.separator + "auto" + File.separator + "installsClone"+fName+".log";
    }

    public boolean runCloner() throws IOException, InterruptedException {
        logger.info(AppContext.lang.entxt("START"));
        List<String> cmd = assembleCommand();

        System.out.println(AppContext.lang.txt("BC_LOGS_LOCATION",installLogs));
        logger.info(AppContext.lang.entxt("BC_LOGS_LOCATION",installLogs), AppContext.lang.txt("BC_LOGS_LOCATION",installLogs));

        executeCommand(cmd,installLogs);
        logger.info(AppContext.lang.entxt("END"));
        return reviewProcessOutput(installLogs);
    }

    /**
     * Returns true at the first progress line showing exactly 100%. For "..... 100% Done." group 1
     * is "100", while "..... 45% Done." keeps scanning. When it returns early, the END log entry
     * is skipped.
     */
    private boolean reviewProcessOutput(String installLogs) throws IOException {
        logger.info(AppContext.lang.entxt("START"));
        try (BufferedReader br = new BufferedReader(new FileReader(installLogs))) {
            // Match progress lines like: ..... 45% Done.
            Pattern allDone = Pattern.compile("^\\.+\\s+(\\d+)%\\s+Done\\.",Pattern.CASE_INSENSITIVE);

            String sCurrentLine;
            while ((sCurrentLine = br.readLine()) != null) {
                Matcher matcher = allDone.matcher(sCurrentLine);
                if (matcher.find() && matcher.group(1).equals("100")){
                    return true;
                }

            }
        }
        logger.info(AppContext.lang.entxt("END"));
        return false;
    }

    private void executeCommand(final List<String> cmd, final String installLogs) throws IOException, InterruptedException {
        logger.info(AppContext.lang.entxt("START"));
        // Strips brackets and commas from the list's text for logging, so "[perl, clone.pl]" is
        // logged as "perl clone.pl".
        String tmp = cmd.toString().replaceAll("[\\[,\\]]", "");
        logger.info(AppContext.lang.entxt("RUNNING_CMD",tmp));
        ProcessBuilder pb;
        pb = new ProcessBuilder(cmd);
        // Merging stderr into stdout lets one loop drain all output, so both streams land in the
        // log in order.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        InputStream stdout = process.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(stdout));

        LocalDateTime currentTime = LocalDateTime.now();

        // The default options create the file or truncate an existing one, so each run replaces
        // the previous clone log.
        BufferedWriter writer = Files.newBufferedWriter(Paths.get(installLogs));
        writer.write("Clone: " + currentTime + " " + targetOracleHome + System.getProperty("line.separator"));
        String line;
        // The loop ends only when the process closes its output, which normally happens as it
        // exits.
        while ((line = br.readLine()) != null) {
            writer.write(line + System.getProperty("line.separator"));
        }

        // The wait comes after the output is fully drained, and destroy then runs on a process
        // that has already finished.
        process.waitFor();
        process.destroy();
        writer.close();
        logger.info(AppContext.lang.entxt("END"));
    }

    private List<String> assembleCommand() {
        String perl = targetOracleHome + File.separator + "perl" + File.separator + "bin" + File.separator + "perl";
        String clone = targetOracleHome + File.separator + "clone" + File.separator + "bin" + File.separator + "clone.pl";
        String oracleBasePart = "ORACLE_BASE=" + oracleBase;
        String oracleHomePart = "ORACLE_HOME=" + targetOracleHome;
        String osdbaGrp = "OSDBA_GROUP=dba";
        String osOper = "OSOPER_GROUP=dba";
        String defaultOH = "-defaultHomeName";
        String nowait = "-nowait";
        // Arrays.asList gives a fixed-size list, so the Windows variant is built as a new list
        // rather than appended to.
        List<String> cmd = Arrays.asList(perl, clone, oracleBasePart, oracleHomePart, osdbaGrp, osOper, defaultOH);
        if (Constants.IS_WINDOWS) {
            // On Windows the command is run through the shell with /C, and -nowait is added only
            // there.
            cmd = Arrays.asList(Constants.WINDOWS_CMD_PTH, "/C", perl, clone, oracleBasePart, oracleHomePart, osdbaGrp, osOper, defaultOH, nowait);
        }
        return cmd;
    }


}
