/*
 * Reads and adjusts the compatible parameter in the after-upgrade pfile for this database's SID,
 * and offers two static helpers for running commands. The constructor fixes the pfile path and
 * binds one PFileManager to it, and every parameter read or write in this class goes through that
 * manager. changeCompatValueInPFile relies on getCompatValue, whose "no_val" sentinel marks a
 * missing parameter. stdoutReader copies a process's stdout on a background thread into
 * noncdbtopdb.log and collects lines that look like errors. createWindowsCmdFile writes a single
 * command into a fresh .sql file in the temp directory.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBBuilder;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

import static java.nio.charset.StandardCharsets.UTF_8;
import static oracle.upgrade.autoupgrade.utils.pojos.Directories.NONCDB_TO_PDB_DIR;
import static oracle.upgrade.autoupgrade.utils.pojos.Directories.TEMP_DIR;
import static oracle.upgrade.commons.context.AppContext.lang;
import static oracle.upgrade.commons.context.Constants.ERROR3000;
import static oracle.upgrade.commons.context.Constants.FILE_SEP;
import static oracle.upgrade.commons.helpers.Utilities.formatTrace;
import static oracle.upgrade.commons.io.PFileScope.AFTER_UPGRADE;

/**
 * Helper for OS-level tasks of the NonCDBToPDB step.
 */
public class NonCDBToPDBOSHelper {

    private final PFileManager manager;
    private final File afterUpgPFile;
    private final NonCDBToPDBBuilder nonCDBToPDBBuilder;
    private final String COMPATIBLE  = "compatible";
    private final UpgLogger upgLogger;

    public NonCDBToPDBOSHelper(NonCDBToPDBBuilder nonCDBToPDBBuilder) {
        this.nonCDBToPDBBuilder = nonCDBToPDBBuilder;

        // The path is the TEMP_DIR path, a separator, the AFTER_UPGRADE prefix, the SID and
        // ".ora", so each SID has its own after-upgrade pfile.
        afterUpgPFile = new File(nonCDBToPDBBuilder.getUc().path(TEMP_DIR.name()) + FILE_SEP +
                AFTER_UPGRADE.getFileNamePrefix() + nonCDBToPDBBuilder.getUc().getSID() + ".ora"); //building the path of the after-upgrade pfile

        manager = PFileManager.newInstanceWithoutInstanceName(afterUpgPFile, nonCDBToPDBBuilder.getLogger());
        upgLogger = nonCDBToPDBBuilder.getLogger();
    }

    /**
     * Method to get the compatibility value from the after-upgrade PFile.
     * @return -compatible value
     */
    private String getCompatValue() throws IOException {
        // The value of the first compatible entry, without its quotes ('11.2.0' gives 11.2.0).
        String compatible_value = Objects.toString(manager.getParameterValue(COMPATIBLE), "")
                .replace("'", "").replace("\"", "");
        if (compatible_value.isEmpty()) {
            upgLogger.info(lang.txt("COMPAT_VALUE_NOT_SET"));
            // "no_val" is a sentinel that changeCompatValueInPFile compares against, so the two
            // spellings must stay in step.
            return "no_val";
        } else {
            upgLogger.info(lang.txt("COMPAT_VAL", compatible_value));
        }
        return compatible_value;
    }

    /**
     * Method to update the compat value in the after-upgrade Pfile.
     * @throws AutoUpgException -AutoUpg Exception
     */
    public void changeCompatValueInPFile() throws AutoUpgException {
        String targetVersion = "12.2.0";
        try {
            if (getCompatValue().equals("no_val") && nonCDBToPDBBuilder.getUc().getSourceVersion().startsWith("11")) {
                upgLogger.info(lang.txt("ADD_COMPAT_VALUE", targetVersion));
                manager.addParameterToPFile(COMPATIBLE, targetVersion);
            } else if (getCompatValue().startsWith("11")){
                upgLogger.info(lang.txt("UPDATE_COMPAT_VALUE", targetVersion));
                manager.updateParameterValue(COMPATIBLE, targetVersion);
            } else {
                upgLogger.info(lang.txt("COMPAT_VALUE", getCompatValue()));
            }
        }catch (Exception e) {
            // Any exception, checked or runtime, is logged and rethrown as an AutoUpgException
            // whose message is ERROR3000 followed by e.toString(). The original exception is not
            // attached as the cause.
            upgLogger.info(ERROR3000, e);
            throw new AutoUpgException(ERROR3000 + e.toString());
        }
    }

    /**
     * Method processes stdout from the process and populates a list with error to use in Java logging.
     * All the stdoutput is stored to log file.
     *
     * @param process command process
     * @param uc      container of parameters from user
     * @param logger  logger instance
     * @return list of error if present or empty list
     */
    static List<String> stdoutReader(Process process, UpgradeConfig uc, UpgLogger logger) {
        // The list is returned as soon as the thread is started, before any line is read. It fills
        // while the process writes; reading it waits until stdout has ended and the reader thread
        // has finished, so callers see every error.
        List<String> errorsList = Collections.synchronizedList(new ArrayList<>());
        // The reader runs on a thread named "noncdb_to_pdb-rdr". Try-with-resources closes the
        // process stream, the reader and the log writer when stdout ends or reading fails.
        Thread reader = new Thread(() -> {
            Path path = Paths.get(uc.path(NONCDB_TO_PDB_DIR.name()) + File.separator + "noncdbtopdb.log");
            // CREATE with APPEND creates the log if it is absent and otherwise adds to it, so
            // output from repeated runs accumulates in one file.
            StandardOpenOption[] options = {StandardOpenOption.CREATE, StandardOpenOption.APPEND};
            try (InputStream stdout = process.getInputStream();
                 BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
                 BufferedWriter bw = Files.newBufferedWriter(path, UTF_8, options);) {
                String line;
                bw.append("stdout starts").append(System.lineSeparator());
                boolean matchedIgnore = false;
                boolean matchedNotIgnore = false;
                // if these errors we want to continue
                Pattern ignorablePat = Pattern.compile(".*pdb\\s+altered\\s+with\\s+errors.*", Pattern.CASE_INSENSITIVE);
                // Patterns to consider
                Pattern notIgnorablePat = Pattern.compile("^(ORA-|PLS-|Warning|SP2-)", Pattern.CASE_INSENSITIVE);
                // Every line goes to the log. A line is kept as an error only if it starts with
                // ORA-, PLS-, Warning or SP2- (any case) and does not contain "pdb altered with
                // errors". "ORA-00942: table or view does not exist" is kept, while "Warning: PDB
                // altered with errors." matches both patterns and is skipped.
                while ((line = br.readLine()) != null) {
                    matchedIgnore = ignorablePat.matcher(line).find();
                    matchedNotIgnore = notIgnorablePat.matcher(line).find();
                    bw.append(line).append(System.lineSeparator());
                    if (!matchedIgnore && matchedNotIgnore) {
                        errorsList.add(line);
                    }
                }
            } catch (IOException e) {
                logger.warn(AppContext.lang.entxt("SR_READ_IO_ERR", formatTrace(e)));
                // The IOException message is added to the list, so a failed read also shows up to
                // the caller as an error entry.
                errorsList.add(e.getMessage());
            }
        }, "noncdb_to_pdb-rdr");
        reader.start();
        return new AbstractList<String>() {
            private void awaitReader() {
                try {
                    reader.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public String get(int index) {
                awaitReader();
                return errorsList.get(index);
            }

            @Override
            public int size() {
                awaitReader();
                return errorsList.size();
            }
        };
    }

    /**
     * Creates command file in Windows.
     *
     * @param command to insert
     * @param uc      user configuration
     * @param logger  the facility to write logs
     * @param action  is he action to visualize in the command file name
     * @return the fully qualified name of the file created or null of no file was created reporting information
     */
    static String createWindowsCmdFile(String command, UpgradeConfig uc, UpgLogger logger, String action) {
        return createWindowsCmdFile(command, uc, logger, action, ".sql");
    }

    /**
     * Same as the four-argument form, with the file extension given (".cmd" for a command run by
     * the Windows command interpreter, as CreateWindowsCommandFile does).
     */
    public static String createWindowsCmdFile(String command, UpgradeConfig uc, UpgLogger logger, String action, String extension) {
        // The name is the TEMP_DIR path, a separator, action, the lower-cased db name and the
        // extension. For action "run_", db "ORCL" and ".sql" that gives ".../run_orcl.sql".
        String fileName = uc.path(Directories.TEMP_DIR.name()) + FILE_SEP + action + uc.getDbName().toLowerCase() + extension;
        File file = new File(fileName);
        String msgeng = "";
        String msgloc = "";
        // A leftover file is deleted first. If deletion fails, the error is logged and null is
        // returned instead of throwing.
        if (file.exists() && file.isFile()) {
            if (!file.delete()) {
                msgeng = AppContext.lang.entxt("ERROR_DELETING_FILE", fileName, AppContext.lang.entxt("CONTINUE"));
                msgloc = AppContext.lang.txt("ERROR_DELETING_FILE", fileName, AppContext.lang.txt("CONTINUE"));
                logger.error(msgeng, msgloc);
                return null; //we do not throw an exception
            }
        }
        //we create the file
        try (FileWriter fileWriter = new FileWriter(file);
             PrintWriter printWriter = new PrintWriter(fileWriter);) {
            // println appends a line separator after the command. FileWriter creates the file, or
            // truncates it if it already exists.
            printWriter.println(command);
            if (printWriter.checkError()) {
                throw new IOException(fileName);
            }
        } catch (IOException e) {
            // A write failure also returns null, so null means no usable file in both failure
            // cases.
            msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE", fileName, AppContext.lang.entxt("CONTINUE"));
            msgloc = AppContext.lang.txt("ERROR_WRITING_FILE", fileName, AppContext.lang.txt("CONTINUE"));
            logger.error(msgeng, e, msgloc);
            return null;
        }
        return fileName;
    }


}
