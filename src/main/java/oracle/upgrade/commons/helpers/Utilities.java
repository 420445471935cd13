/*
 * Gathers static helpers used across the upgrade tooling: version-string normalising and
 * comparison, plain file reading, writing and copying, directory and file validation, a SHA-256
 * file digest, console prompts and thread naming. A second group runs Oracle home utilities
 * through ExecuteProcess, or single-value queries through ExecuteSql, and turns a failed or empty
 * result into an UpgException whose message joins English and localized text from AppContext.lang.
 * The version helpers build on each other: cmpVersions can first pass both inputs through
 * convert_version_to_n_dots, and the supported-version check combines a pattern built from a
 * bundled list with cmpVersions against release constants. No state is kept between calls; apart
 * from the shared AppContext.lang messages each method stands alone.
 */
package oracle.upgrade.commons.helpers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.ReleaseConstants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class Utilities {
    private Utilities() {
    }

    /**
     * Concatenates a list of strings in new lines
     * @param lastOperationStr lines to concatenate
     * @return
     */
    public static String list2text(List<String> lastOperationStr) {
        // Every element, the last one included, is followed by the platform line.separator, so [a,
        // b] gives a, separator, b, separator, and an empty list gives an empty string; a null
        // element is appended as the text null.
        StringBuilder result = new StringBuilder();
        for (String t : lastOperationStr) {
            result.append(t).append(System.getProperty("line.separator"));
        }
        return result.toString();
    }

    public static String stackTrace2text(StackTraceElement[] stackTraceElements) {
        StringBuilder sb = new StringBuilder();
        // Each frame is written through its toString on its own line, and every line, the last one
        // too, ends with Constants.NEW_LINE; an empty array yields an empty string.
        for (StackTraceElement element : stackTraceElements) {
            sb.append(element).append(Constants.NEW_LINE);
        }
        return sb.toString();
    }

    /**
     * Method for formatting trace for exception
     * Format:
     * Exception: ExceptionName
     * Err message: {error message if exists}
     * {stack trace}
     * @param t
     * @return
     */
    public static String formatTrace(Throwable t) {
        // Only the given throwable is rendered; getCause is never followed, so a wrapped cause's
        // frames do not appear. For an IOException with message x the text starts Exception:
        // IOException, then Err message: x, then the frames.
        StringBuilder sb = new StringBuilder("Exception: " + t.getClass().getSimpleName() + Constants.NEW_LINE);
        // The message line is left out entirely when getMessage is null.
        if (t.getMessage() != null) {
            sb.append("Err message: ").append(t.getMessage()).append(Constants.NEW_LINE);
        }
        sb.append(stackTrace2text(t.getStackTrace()));
        return sb.toString();
    }

    /**
     * Converts the version number to 'n' dots, padding with zeros or truncating as needed.
     *
     * @param version
     * @return
     */
    public static String convert_version_to_n_dots(String version, int points) {
        // Yields points + 1 components joined by dots, that is exactly points dots. Tracing 19.3
        // with points 3: a dot is appended giving 19.3., split gives [19, 3], the first loop emits
        // 19.3., the second pads 0.0., and the final regex drops the last character, returning
        // 19.3.0.0. A longer input is truncated: 19.3.0.0.1 with points 2 becomes 19.3.0.
        String version_with_dot = version;
        // A null version is treated as 0, so with points 2 the result is 0.0.0.
        if (version_with_dot == null)
            version_with_dot = "0.";
        if (!version_with_dot.endsWith("."))
            version_with_dot += ".";
        // String.split discards trailing empty strings, so the appended dot never adds an empty
        // component.
        String[] parts = version_with_dot.split("\\.");
        StringBuilder result = new StringBuilder();
        int idx;
        // Copies at most points + 1 existing components; idx is declared outside the loop so the
        // padding loop continues from where copying stopped.
        for (idx = 0; idx <= points && idx < parts.length; ++idx) {
            result.append(parts[idx]).append(".");
        }
        for (; idx <= points; ++idx) {
            result.append("0.");
        }
        // The pattern .$ matches whatever single character ends the string, which here is always
        // the trailing dot added by the loops.
        return result.toString().replaceFirst(".$", "");
    }


    /**
     * Compare versionA and versionB. versionA and versionB are dot-separated strings.
     * Returns 1 if versionA is greater than versionB;
     * Returns -1 if versionA is less than versionB;
     * Returns 0 if versionA equals versionB.
     *
     * @param versionA -- the first version number.
     * @param versionB -- the second version number want to compare.
     * @return The value 1 is returned if versionA is great than versionB. -1 is returned if versionA is less than versionB.
     * 0 is returned if both versions are equal.
     */
    public static int cmpVersions(String versionA, String versionB) {
        // A null argument is rejected with IllegalArgumentException rather than treated as 0,
        // unlike convert_version_to_n_dots.
        if (versionA == null || versionB == null) {
            throw new IllegalArgumentException("Versions can not be null");
        }
        // Both versions are split on dots and the shorter list is padded with 0 components until
        // the lengths match; pairs are then compared in order and the first difference decides.
        // For 19.3 against 19 the second list becomes [19, 0] and 3 is above 0, giving 1; 19.0
        // against 19 gives 0.
        List<String> a = new ArrayList<String>(Arrays.asList(versionA.split("\\.")));
        List<String> b = new ArrayList<String>(Arrays.asList(versionB.split("\\.")));
        // Sizes differ by at least one in either branch, so each do-while adds exactly dif zeros.
        if (a.size() > b.size()) {
            int dif = a.size() - b.size();
            do {
                b.add("0");
            } while (--dif > 0);
        } else if (b.size() > a.size()) {
            int dif = b.size() - a.size();
            do {
                a.add("0");
            } while (--dif > 0);
        }
        for (int i = 0; i < a.size(); i++) {
            // Numeric components are compared as numbers, so 19.10 is above 19.9; any other
            // component is compared as a string.
            int cmp = a.get(i).matches("\\d+") && b.get(i).matches("\\d+")
                    ? Long.compare(Long.parseLong(a.get(i)), Long.parseLong(b.get(i)))
                    : a.get(i).compareTo(b.get(i));
            if (cmp > 0) {
                return 1;
            } else if (cmp < 0) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * @param versionA
     * @param versionB
     * @param number_of_dots
     * @return
     */
    public static int cmpVersions(String versionA, String versionB, int number_of_dots) {
        return cmpVersions(Utilities.convert_version_to_n_dots(versionA, number_of_dots), Utilities.convert_version_to_n_dots(versionB, number_of_dots));
    }

    /**
     * Utility function to check number of occurrences of a given character is in a given string
     *
     * @param s -- input string
     * @param c -- input character to check occurrence in input string
     * @return the number of occurrences of c in s
     */
    public static int occurs(String s, char c) {
        // Counts matching characters by scanning every position; a null string throws
        // NullPointerException from s.length().
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * write array to file, one element per line
     *
     * @param array
     * @param fileName
     * @throws UpgException
     */
    public static void writeAryToFile(Iterable<String> array, String fileName) throws UpgException {
        // FileWriter creates or truncates the file, so any existing content is replaced; each
        // element is written with println and the platform line separator. On IOException the
        // localized text, with a blank in place of the detail, is followed by the English text
        // that carries the exception message.
        String msgeng;
        String msgloc;
        File mkfile = new File(fileName);
        FileWriter fw = null;
        PrintWriter out = null;
        try {
            fw = new FileWriter(mkfile);
            out = new PrintWriter(fw);
            for (String i : array) {
                out.println(i);
            }
            if (out.checkError()) {
                throw new IOException(fileName);
            }
        } catch (IOException e) {
            msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE", fileName, e.getMessage());
            msgloc = AppContext.lang.txt("ERROR_WRITING_FILE", fileName, " ");
            throw new UpgException(msgloc + msgeng);
        } finally {
            try {
                if (out != null) {
                    // Closing the PrintWriter also closes the FileWriter it wraps; if the
                    // FileWriter constructor failed, out is still null and nothing is closed.
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * @return
     */
    public static String generateCheckList() {
        // Builds an HTML table with one row per check found in the preupgrade_messages bundle. A
        // check is any key ending in .RULE, and its name is the text between the key's first and
        // last dots, so CHECK.FOO.RULE yields FOO.
        ResourceBundle checks_text = ResourceBundle.getBundle("resources.preupgrade.config.preupgrade_messages");
        Enumeration<String> keys = checks_text.getKeys();
        List<String> checks = new ArrayList<String>();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement().trim();
            if (key.endsWith(".RULE")) {
                int index1 = key.indexOf(".");
                int index2 = key.lastIndexOf(".");
                if (index1 > -1 && index2 > -1) {
                    // A name that itself contains dots is kept whole: CHECK.A.B.RULE yields A.B.
                    key = key.substring(index1 + 1, index2);
                    checks.add(key);
                }
            }

        }
        // Sorting puts rows in alphabetical order of check name, whatever order the bundle returns
        // its keys in.
        Collections.sort(checks);
        String output = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<style>\n" +
                "table {\n" +
                "    font-family: arial, sans-serif;\n" +
                "    border-collapse: collapse;\n" +
                "    width: 100%;\n" +
                "}\n" +
                "\n" +
                "td, th {\n" +
                "    border: 1px solid #dddddd;\n" +
                "    text-align: left;\n" +
                "    padding: 8px;\n" +
                "}\n" +
                "\n" +
                "tr:nth-child(even) {\n" +
                "    background-color: #dddddd;\n" +
                "}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body>\n" +
                "\n" +
                "<h2>Oracle Upgrade Checks List</h2>\n" +
                "\n" +
                "<table>\n" +
                "  <tr>\n" +
                "    <th>Name of Check</th>\n" +
                "    <th>Description</th>\n" +
                "    <th>Fixup Action</th>\n" +
                "    <th>Severity</th>\n" +
                "    <th>Fixup Stage</th>\n" +
                "    <th>Min Version(inclusive) Check applies</th>\n" +
                "    <th>Max Version(exclusive) Check applies</th>\n" +
                "    <th>Manual fix up or automatic</th>\n" +
                "  </tr>\n";
        // Each row reads seven sibling keys under the CHECK. prefix; if any of them is absent,
        // ResourceBundle.getString throws MissingResourceException and no HTML is returned.
        for (String checkName : checks) {
            // The last column shows AUTO only when AUTO_FIXUP_AVAILABLE is TRUE in any letter
            // case, and MANUAL for every other value.
            output +=
                    "  <tr>\n" +
                            "    <td>" + checkName + "</td>\n" +
                            "    <td>" + checks_text.getString("CHECK." + checkName + ".RULE").trim() + "</td>\n" +
                            "    <td>" + checks_text.getString("CHECK." + checkName + ".ACTION").trim() + "</td>\n" +
                            "    <td>" + checks_text.getString("CHECK." + checkName + ".SEVERITY").trim() + "</td>\n" +
                            "    <td>" + checks_text.getString("CHECK." + checkName + ".FIXUP_STAGE").trim() + "</td>\n" +
                            "    <td>" + checks_text.getString("CHECK." + checkName + ".MIN_VERSION_INCLUSIVE").trim() + "</td>\n" +
                            "    <td>" + checks_text.getString("CHECK." + checkName + ".MAX_VERSION_EXCLUSIVE").trim() + "</td>\n" +
                            "    <td>" + (checks_text.getString("CHECK." + checkName + ".AUTO_FIXUP_AVAILABLE").trim().equalsIgnoreCase("TRUE") ? "AUTO" : "MANUAL") + "</td>\n" +
                            "  </tr>\n";
        }
        // Closes the table and the document opened in the header string.
        output += "</table>\n" +
                "\n" +
                "</body>\n" +
                "</html>";
        return output;
    }

    /**
     * Read file contents into a array of strings
     *
     * @param fileName
     * @return
     * @throws UpgException
     */
    public static List<String> readFileToAry(String fileName) throws UpgException {
        // Returns one element per line with line terminators removed; an empty file yields an
        // empty list. FileReader decodes with the platform default charset, and both open and read
        // failures become an UpgException with localized then English text.
        String msgeng;
        String msgloc;
        BufferedReader bufferedReader = null;
        List<String> retFileAry;
        try {
            FileReader fileReader = new FileReader(fileName);
            bufferedReader = new BufferedReader(fileReader);
            retFileAry = new ArrayList<String>();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                retFileAry.add(line);
            }
        } catch (IOException e) {
            msgeng = AppContext.lang.entxt("ERROR_READING_FILE", fileName, e.getMessage());
            msgloc = AppContext.lang.txt("ERROR_READING_FILE", fileName, " ");
            throw new UpgException(msgloc + msgeng);
        } finally {
            try {
                if (bufferedReader != null) {
                    // Closing the BufferedReader closes the FileReader beneath it; errors on close
                    // are ignored so they cannot replace the result or the original exception.
                    bufferedReader.close();
                }
            } catch (Exception e) {
            }
        }
        return retFileAry;
    }

    /**
     * method to create a directory
     *
     * @param dir --directory name to be created
     * @throws UpgException
     */
    public static void createDir(String dir) throws UpgException {
        // An existing path returns at once without checking that it is a directory; otherwise
        // mkdirs creates every missing parent, and a false result from it becomes an UpgException.
        String msgeng = null;
        String msgloc = null;
        File folder = new File(dir);
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                msgeng = AppContext.lang.entxt("CREATE_DIR_FAILED", dir);
                msgloc = AppContext.lang.txt("CREATE_DIR_FAILED", dir);
                throw new UpgException(msgloc + " " + msgeng);
            }
        }
    }

    /**
     * @param text
     * @param defaultVal
     * @param affirmative
     * @param negative
     * @return
     */
    public static String usrConfirmation(String text, String defaultVal, String affirmative, String negative) {
        // Prompts on standard output until the trimmed reply equals affirmative or negative,
        // ignoring case, and returns the reply as typed, or defaultVal when the line was blank.
        String response;
        // A null prompt prints a single space; otherwise a space separates the prompt from the
        // reply.
        text = text == null ? " " : text + " ";
        do {
            System.out.print(text);
            Scanner scan = new Scanner(System.in);
            // Scanner.nextLine throws NoSuchElementException once standard input has no more
            // lines, which ends the loop with an exception.
            response = scan.nextLine().trim();
            // A blank reply takes defaultVal, so defaultVal must equal one of the two answers or a
            // blank reply simply prompts again; a null defaultVal makes the loop test throw
            // NullPointerException.
            if (response.equals("")) response = defaultVal;
        } while (!response.equalsIgnoreCase(affirmative) && !response.equalsIgnoreCase(negative));
        return response;
    }

    /**
     * Creates a threadPoolFactory
     *
     * @param prefix
     * @return threadPoolFactory
     */
    public static ThreadFactory threadPoolFactory(String prefix) {
        // Each call creates a new factory with its own counter, so threads from prefix app are
        // named app-0, app-1 and so on, and a second factory with the same prefix starts again at
        // app-0.
        class PrefixedThreadFactory implements ThreadFactory {
            private final String prefix;
            private int counter = 0;

            PrefixedThreadFactory(String prefix) {
                this.prefix = prefix + "-";
            }

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, prefix + (counter++));
            }
        }
        return new PrefixedThreadFactory(prefix);
    }

    /**
     * @param src
     * @param target
     * @throws UpgException
     */
    public static void copyFile(String src, String target) throws UpgException {
        String msgeng = null;
        String msgloc = null;
        boolean bIsValidSrc = true, bIsValidTarget = true;
        String errSrc = src, errTarget = target;
        // Null or empty paths are rejected before any file is touched, and the bad argument is
        // shown as blank in the message.
        if (src == null || src.equals("")) {
            errSrc = "";
            bIsValidSrc = false;
        }
        if (target == null || target.equals("")) {
            errTarget = "";
            bIsValidTarget = false;
        }

        if (!(bIsValidSrc && bIsValidTarget)) {
            msgeng = AppContext.lang.entxt("COPY_FILE_FAILED", errSrc, errTarget);
            msgloc = AppContext.lang.txt("COPY_FILE_FAILED", errSrc, errTarget);
            // The COPY_INVALID text is appended to both the English and the localized message.
            msgeng += AppContext.lang.entxt("COPY_INVALID");
            msgloc += AppContext.lang.txt("COPY_INVALID");
            throw new UpgException(msgloc + " " + msgeng);
        }

        File s = new File(src);
        File t = new File(target);
        InputStream inputSrc = null;
        OutputStream outputTgt = null;
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int length = 0;
        try {
            inputSrc = new FileInputStream(s);
            // FileOutputStream creates or truncates the target, so an existing target is
            // overwritten; a missing source fails on the line before, so the target is not opened
            // in that case.
            outputTgt = new FileOutputStream(t);
            // Copies in 1024-byte blocks; FileInputStream.read returns -1 at end of file, which
            // ends the loop.
            while ((length = inputSrc.read(buffer, 0, bufferSize)) > 0) {
                outputTgt.write(buffer, 0, length);
            }
        } catch (IOException e) {
            msgeng = AppContext.lang.entxt("COPY_FILE_FAILED", src, target) + e.getMessage();
            msgloc = AppContext.lang.txt("COPY_FILE_FAILED", src, target);
            throw new UpgException(msgloc + " " + msgeng);
        } finally {
            // Each stream is closed in its own try, so a failure closing the source still lets the
            // target be closed.
            try {
                if (inputSrc != null) {
                    inputSrc.close();
                }
            } catch (IOException e) {
            }
            try {
                if (outputTgt != null) {
                    outputTgt.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Method to return the contents of a file
     *
     * @param path
     * @return
     */
    public static String readFile(String path) throws UpgException {
        // Each line is followed by Constants.NEW_LINE, so whatever line endings the file used are
        // replaced and a non-empty result always ends with that separator.
        StringBuilder content = new StringBuilder();
        try (FileReader fileReader = new FileReader(path);
             BufferedReader bufReader = new BufferedReader(fileReader)) {
            String sCurrentLine;
            while ((sCurrentLine = bufReader.readLine()) != null) {
                content.append(sCurrentLine).append(Constants.NEW_LINE);
            }
        } catch (IOException e) {
            // The appended message is discarded because the exception is thrown right after;
            // callers only see an UpgException carrying the IOException message.
            content.append(e.getMessage());
            throw new UpgException(e.getMessage());
        }
        return content.toString();
    }

    /**
     * Return usable space in bytes
     *
     * @param path
     * @param logger
     * @return usable space in bytes
     */
    public static long getUsableSpace(String path, UpgLogger logger) throws IOException {
        // Runs an external command against the directory and reads one number from its output:
        // fsutil volume diskfree on Windows, df -P elsewhere. A bad path before the command runs,
        // or any text on standard error, is logged and raised as IOException.
        Runtime runtime = Runtime.getRuntime();
        String stdOutput = "";
        String errorOutput = "";
        String[] command;
        int valueIndex;
        int kb = 1;
        File file = null;
        String msgeng = null;
        // A null or blank path fails before new File is attempted; a path that is not an existing
        // directory fails next.
        if (path == null || path.trim().isEmpty()) {
            msgeng = AppContext.lang.entxt("INVDIR", "");
            logger.error(AppContext.lang.entxt("USABLE_SPACE_UNAVAILABLE", ""));
            throw new IOException(msgeng);
        }
        file = new File(path);
        if (!file.isDirectory()) {
            logger.error(AppContext.lang.entxt("USABLE_SPACE_UNAVAILABLE", path));
            throw new IOException(AppContext.lang.entxt("USABLE_SPACE_UNAVAILABLE", path));
        }

        if (Constants.IS_WINDOWS) {
            command = new String[]{"fsutil", "volume", "diskfree", path};
            // valueIndex selects one token of the whitespace-split output; on Windows kb stays 1,
            // so that token is used as is.
            valueIndex = 18;
        } else {
            command = new String[]{"df", "-P", path};
            valueIndex = 9;
            // df -P reports sizes in 1024-byte units, so the value is multiplied by 1024 to give
            // bytes.
            kb = 1024;
        }
        Process process = runtime.exec(command);
        BufferedReader stdInput = new BufferedReader(new
                InputStreamReader(process.getInputStream()));
        BufferedReader stdError = new BufferedReader(new
                InputStreamReader(process.getErrorStream()));
        String line;
        while ((line = stdInput.readLine()) != null) {
            // Lines are concatenated with no separator, so the last word of one line and the first
            // word of the next join into a single token; valueIndex counts tokens of this joined
            // text.
            stdOutput += line;
        }

        while ((line = stdError.readLine()) != null) {
            errorOutput += line;
        }
        stdInput.close();
        stdError.close();
        process.getOutputStream().close();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Any standard error text counts as failure even when standard output was produced; empty
        // output on both streams returns 0.
        if (!errorOutput.equals("")) {
            logger.error(AppContext.lang.entxt("USABLE_SPACE_UNAVAILABLE", path));
            throw new IOException(AppContext.lang.entxt("USABLE_SPACE_UNAVAILABLE", path));
        } else if (!stdOutput.equals("")) {
            String[] values = stdOutput.split("\\s+");
            // Long.parseLong throws NumberFormatException if the chosen token is not numeric, and
            // output with too few tokens throws ArrayIndexOutOfBoundsException.
            return Long.parseLong(values[valueIndex].trim()) * kb;
        } else {
            return 0;
        }
    }

    /**
     * method to return the date
     *
     * @return current date.
     */
    public static String getLocalCurrentDate() {
        // Formats today in the default time zone as eight digits, year then month then day with no
        // separators; a fresh SimpleDateFormat per call avoids sharing that non-thread-safe class
        // between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(new Date());
    }

    /**
     * return the current date and time in the default time zone
     */
    public static String getUtcDate() {
        // HH gives a 24-hour clock, and every field is zero-padded to the pattern's width.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(new Date());
    }

    /**
     * @param findStr
     * @param searchStr
     * @return
     */
    public static int countMatches(String findStr, String searchStr) {
        // Counts non-overlapping occurrences from left to right: after each hit the search resumes
        // at the end of the match, so aa in aaaa counts 2, not 3.
        int lastIndex = 0;
        int findStrLen = findStr == null ? 0 : findStr.length();
        int retCount = 0;

        // An empty findStr returns 0; otherwise indexOf would keep finding it at the same index
        // and the loop, advancing by zero, would never end.
        if (findStr == null || searchStr == null || findStr.isEmpty())
            return retCount;

        do {
            lastIndex = searchStr.indexOf(findStr, lastIndex);

            if (lastIndex != -1) {
                retCount++;
                lastIndex += findStrLen;
            }
        } while (lastIndex != -1);

        return retCount;
    }

    /**
     * run one of the oracle utilities
     *
     * @param env
     * @param executeProcess
     * @param utilityName
     * @param additionalCmd
     * @return
     * @throws UpgException
     */
    private static ExecuteProcess.ProcessResult runOracleUtility(ExecutionEnv env, ExecuteProcess executeProcess,
                                                                 String utilityName, String additionalCmd) throws UpgException {
        // Resolves the utility under the Oracle home bin directory, checks that the file exists,
        // runs it through executeProcess.doCmds and returns the ProcessResult; each caller decides
        // what a non-zero errorCode means.
        String msgeng;
        String msgloc;
        // Verify the executable exists under ORACLE_HOME/bin
        String targetBin = env.getOracleHome() + Constants.FILE_SEP + "bin";
        String imageName = targetBin + Constants.FILE_SEP + utilityName;
        List<String> runCommand = new ArrayList<String>();
        File file = null;
        if (Constants.IS_WINDOWS)
            imageName += ".exe";

        file = new File(imageName);
        if (!file.exists()) {
            msgeng = AppContext.lang.entxt("FILE_DOES_NOT_EXIST", imageName);
            msgloc = AppContext.lang.txt("FILE_DOES_NOT_EXIST", imageName);
            throw new UpgException(msgeng + " " + msgloc);
        }

        runCommand.add(imageName);
        // additionalCmd goes in as one list element, not split on spaces here; a null or blank
        // value adds nothing, so the utility runs with no argument.
        if (additionalCmd != null && !additionalCmd.trim().equals(""))
            runCommand.add(additionalCmd);

        ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommand, null, null);

        if (pResult.errorCode == 0 && pResult.outputStr != null &&
                pResult.outputStr.length() > 0) {
            // On success every Constants.NEW_LINE match is removed and the text trimmed, so a
            // one-line value comes back with no line break; replaceAll treats NEW_LINE as a
            // regular expression.
            pResult.outputStr = pResult.outputStr.replaceAll(Constants.NEW_LINE, "").trim();
        }
        return pResult;
    }

    /**
     * return the value of the runtime oracle base
     *
     * @param env
     * @param executeProcess
     * @return the oracle base
     * @throws UpgException when the oracle base is unknown
     */
    public static String getOracleBase(ExecutionEnv env, ExecuteProcess executeProcess) throws UpgException {
        String msgeng;
        String msgloc;
        String imageName = "orabase";
        // Exit code 0 with any non-null output counts as success, even if the output is empty
        // after trimming; every other outcome becomes ORABASE_UNKNOWN.
        ExecuteProcess.ProcessResult pResult = runOracleUtility(env, executeProcess, "orabase", null);

        if (pResult.errorCode == 0 && pResult.outputStr != null) {
            return pResult.outputStr;
        }
        msgeng = AppContext.lang.entxt("ORABASE_UNKNOWN");
        msgloc = AppContext.lang.txt("ORABASE_UNKNOWN");
        throw new UpgException(msgeng + " " + msgloc);
    }

    /**
     * return the value of oracle base configuration
     *
     * @param env
     * @param logger
     * @param dbName
     * @return the oracle base configuration
     * @throws UpgException when the oracle base configuration is unknown
     */
    public static String getOracleConfigBase(ExecutionEnv env, ExecuteProcess executeProcess,
                                             UpgLogger logger, String dbName) throws UpgException {
        String msgeng;
        String msgloc;
        String imageName = "orabaseconfig";
        msgeng = "";
        msgloc = "";
        // A success is logged with dbName for context. On failure the UNKNOWN message is logged,
        // and when the utility printed anything, that output is logged too and becomes the
        // exception text in place of the UNKNOWN message.
        ExecuteProcess.ProcessResult pResult = runOracleUtility(env, executeProcess, "orabaseconfig", null);
        if (pResult.errorCode == 0 && pResult.outputStr != null) {
            msgeng = AppContext.lang.entxt("ORABASECFG_VALUE", dbName, pResult.outputStr);
            logger.info(msgeng);
            return pResult.outputStr;
        }
        msgeng = AppContext.lang.entxt("ORABASECFG_UNKNOWN");
        msgloc = AppContext.lang.txt("ORABASECFG_UNKNOWN");
        logger.error(msgeng, msgloc);
        if (pResult.outputStr != null) {
            msgeng = AppContext.lang.entxt("ORABASECFG_VALUE", dbName, pResult.outputStr);
            msgloc = AppContext.lang.txt("ORABASECFG_VALUE", dbName, pResult.outputStr);
            logger.error(msgeng, msgloc);
        }
        throw new UpgException(msgeng + " " + msgloc);
    }

    /**
     * @param env
     * @param oraVersionOption
     * @param executeProcess
     * @return the oracle version
     * @throws UpgException when the oracle version is unknown
     */
    public static String getOracleVersion(ExecutionEnv env, String oraVersionOption,
                                          ExecuteProcess executeProcess) throws UpgException {
        String msgeng;
        String msgloc;
        String imageName = "oraversion";
        // oraVersionOption reaches the utility only when it is non-blank; success follows the same
        // rule as getOracleBase, exit code 0 with non-null output.
        ExecuteProcess.ProcessResult pResult = runOracleUtility(env, executeProcess, "oraversion", oraVersionOption);
        if (pResult.errorCode == 0 && pResult.outputStr != null) {
            return pResult.outputStr;
        }
        msgeng = AppContext.lang.entxt("ORAVERSION_UNKNOWN");
        msgloc = AppContext.lang.txt("ORAVERSION_UNKNOWN");
        throw new UpgException(msgeng + " " + msgloc);
    }

    /**
     * return the container id
     *
     * @param uc
     * @param logger
     * @param sql
     * @param conName
     * @return con_id
     * @throws UpgException
     */
    public static String getConID(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql, String conName) throws UpgException {
        // A non-CDB configuration short-circuits to 0 without running SQL; otherwise the query
        // runs in CDB$ROOT and the first returned value is the id, kept as a string.
        if (!uc.isCdb()) {
            return "0";
        }
        String con_id = "";
        // Escape quotes so the name stays inside the string literal
        String query = "select CON_ID from v$containers where NAME='" + String.valueOf(conName).replace("'", "''") + "';";
        try {
            List<String> con_id_list = sql.quickSQL("CDB$ROOT", query);
            // An empty result makes get(0) throw IndexOutOfBoundsException, which the catch below
            // logs and wraps like any query error.
            con_id = con_id_list.get(0);
        } catch (Exception e) {
            logger.error(AppContext.lang.entxt("CON_ID_QUERY_ERR"), e, AppContext.lang.txt("CON_ID_QUERY_ERR"));
            throw new UpgException(e.getMessage());
        }
        return con_id;
    }

    /**
     * @param uc
     * @param logger
     * @param sql
     * @param conName
     * @return db_tz_version
     * @throws UpgException
     */
    public static String getTimeZone(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql, String conName) throws UpgException {
        String db_tz_version = null;
        String query = "SELECT version from v$timezone_file;";
        try {
            // Runs in the named container, unlike the log-mode and edition lookups, which always
            // use CDB$ROOT; the first returned value is the version.
            List<String> db_tz_list = sql.quickSQL(conName, query);
            db_tz_version = db_tz_list.get(0);
        } catch (Exception e) {
            logger.error(AppContext.lang.entxt("TZ_VERSION_QUERY_ERR"), e, AppContext.lang.txt("TZ_VERSION_QUERY_ERR"));
            throw new UpgException(e.getMessage());
        }
        return db_tz_version;
    }

    /**
     * @param uc
     * @param logger
     * @param sql
     * @return db_log_mode
     * @throws UpgException
     */
    public static String getDBLogMode(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql) throws UpgException {
        String db_log_mode = null;
        String query = "SELECT LOG_MODE from v$database;";
        try {
            // Log mode is read in CDB$ROOT and the first value is returned unchanged.
            List<String> db_log_mode_list = sql.quickSQL("CDB$ROOT", query);
            db_log_mode = db_log_mode_list.get(0);
        } catch (Exception e) {
            logger.error(AppContext.lang.entxt("LOG_MODE_QUERY_ERR"), e, AppContext.lang.txt("LOG_MODE_QUERY_ERR"));
            throw new UpgException(e.getMessage());
        }
        return db_log_mode;
    }

    /**
     * @param uc
     * @param logger
     * @param sql
     * @param conName
     * @return db_is_readonly
     * @throws UpgException
     */
    public static String getDB_is_readonly(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql, String conName) throws UpgException {
        String db_is_readonly = null;
        String query = "SELECT open_mode FROM sys.v$database;";
        try {
            List<String> db_is_readonly_list = sql.quickSQL(conName, query);
            db_is_readonly = db_is_readonly_list.get(0);
            // The open mode is reduced to the strings TRUE or FALSE: any value beginning with READ
            // ONLY after trimming gives TRUE, and every other mode gives FALSE.
            if (db_is_readonly.trim().startsWith("READ ONLY")) {
                db_is_readonly = "TRUE";
            } else {
                db_is_readonly = "FALSE";
            }
        } catch (Exception e) {
            logger.error(AppContext.lang.entxt("OPEN_MODE_QUERY_ERR"), e, AppContext.lang.txt("OPEN_MODE_QUERY_ERR"));
            throw new UpgException(e.getMessage());
        }
        return db_is_readonly;
    }

    /**
     * returns the db edition
     */
    public static String getDB_edition(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql) throws UpgException {
        // The PL/SQL block takes the first letter of the fourth and of the fifth space-separated
        // words of the v$version banner that matches Oracle Database, ignoring case, joins the two
        // letters and prints them with DBMS_OUTPUT.
        String query = "DECLARE\n" +
                "db_edition  VARCHAR2(500);\n" +
                "BEGIN\n" +
                "  BEGIN\n" +
                "  EXECUTE IMMEDIATE \n" +
                "      'select substr(regexp_substr(banner, ''[^ ]+'', 1, 4),1,1) || \n" +
                "      substr(regexp_substr(banner, ''[^ ]+'', 1, 5),1,1)\n" +
                "        from v$version\n" +
                "        where regexp_like(banner, ''Oracle Database.*'', ''i'')' \n" +
                "       INTO db_edition;\n" +
                "  EXCEPTION\n" +
                "      WHEN OTHERS THEN\n" +
                "          db_edition := '';\n" +
                "  END;\n" +
                "  DBMS_OUTPUT.PUT_LINE(db_edition);\n" +
                "END;\n" +
                "/\n";

        try {

            // Runs in CDB$ROOT and takes the first returned line as the edition; inside the block
            // any error, such as no matching banner row, sets the value to empty instead of
            // raising.
            List<String> dbEditionList = sql.quickSQL("CDB$ROOT", query);
            return dbEditionList.get(0);
        } catch (Exception e) {
            logger.error(AppContext.lang.entxt("EDITION_QUERY_ERR"), e, AppContext.lang.txt("EDITION_QUERY_ERR"));
            throw new UpgException(e.getMessage());
        }
    }

    /**
     * Get flash back space information
     */
    public static String getFlashbackSpaceInfo(UpgradeConfig uc, UpgLogger logger, ExecutionEnv.SelectDB selectDB) throws SQLException, UpgException {
        //returns a string with 2 items concatenated and separated by # delimiter
        String query = "SELECT SPACE_LIMIT||'#'||SPACE_USED FROM V$RECOVERY_FILE_DEST;";
        long timeout = 60000L;
        String flashback = null;

        try {
            // Opens its own ExecuteSql for the database chosen by selectDB rather than taking one
            // from the caller; the null container, the timeout and the two false flags go to
            // quickSQL as given.
            ExecuteSql sql = ExecuteSql.execFromWhich(logger, uc, selectDB);
            List<String> queryResult = sql.quickSQL(null, query, timeout, false, false);

            // A null or empty result raises SQLException, which the first catch rethrows
            // unchanged; every other exception is wrapped in an UpgException with its message, so
            // callers can tell query failures from other errors.
            if (queryResult != null && queryResult.size() > 0) {
                flashback = queryResult.get(0);
            } else
                throw new SQLException(AppContext.lang.txt("FLASHBACK_INFO_QUERY_ERR"));
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new UpgException(e.getMessage());
        }

        return flashback;
    }

    public static <T> String getClassName(Class<T> c) {
        // Keeps the text after the last dot of Class.getName: a.b.Outer$Inner gives Outer$Inner,
        // and a class in the default package, having no dot, gives its full name because
        // lastIndexOf returns -1.
        String classNameFull = c.getName();
        return classNameFull.substring(classNameFull.lastIndexOf(".") + 1);
    }

    /**
     * Parse targetVersion string for outputfile names
     */
    public static String getFileSuffix(String targetVersion) {
        String suffix;
        if (targetVersion.startsWith("12")) {
            suffix = targetVersion.substring(0, targetVersion.indexOf(".") + 2).replace(".", "");
        } else if (targetVersion.contains(".")) {
            suffix = targetVersion.substring(0, targetVersion.indexOf("."));
        } else {
            suffix = targetVersion;
        }
        return suffix;
    }

    /**
     * check if the file is readable
     *
     * @param fileName       -- input filename to check for read permissions
     * @param configParmName -- config parameter name associated to the filename
     * @param logger         -- upgrade logger
     */
    public static boolean checkFile(String fileName, String configParmName, UpgLogger logger) {
        // A null name or the literal N/A means the setting is not in use and passes. Otherwise the
        // file must exist and be readable; a failure is logged, also printed to standard error,
        // and false is returned.
        if (fileName == null || fileName.equals("N/A"))
            return true;
        File file = new File(fileName);
        if (file.exists() && file.canRead()) {
            return true;
        } else {
            logger.error(AppContext.lang.entxt("FILE_NOT_READABLE", configParmName + " " + fileName),
                    AppContext.lang.txt("FILE_NOT_READABLE", configParmName + " " + fileName));
            System.err.println(AppContext.lang.txt("FILE_NOT_READABLE", configParmName + " " + fileName));
            return false;
        }
    }

    /**
     * Validate a directory
     *
     * @param filePath  -- Path to be validated
     * @param reference -- configuration variable name associated to the path
     * @param logger    -- logger object used to log/print the error
     * @return -- false in case path is incorrect or null
     */
    public static boolean validateDirectory(String filePath, String reference, UpgLogger logger) {
        // Delegates with logError true, so invalid paths are always reported.
        return validateDirectory(filePath, reference, logger, true);
    }

    /**
     * Validate a directory
     */
    public static boolean validateDirectory(String filePath, String reference, UpgLogger logger, boolean logError) {
        try {
            // new File throws NullPointerException for a null path; that case is caught below and
            // is always logged and printed, even when logError is false.
            File file = new File(filePath);
            if (file.exists() && file.isDirectory()) {
                return true;
            } else {
                // logError only silences the report for a path that is not an existing directory;
                // the return value is false either way.
                if (logError) {
                    logger.error(AppContext.lang.entxt("INVALID_VALUE", reference, filePath),
                            AppContext.lang.txt("INVALID_VALUE", reference, filePath));
                    System.err.println(AppContext.lang.txt("INVALID_VALUE", reference, filePath));
                }
                return false;
            }
        } catch (NullPointerException no) {
            logger.error(AppContext.lang.entxt("INVALID_VALUE", reference, filePath),
                    AppContext.lang.txt("INVALID_VALUE", reference, filePath));
            System.err.println(AppContext.lang.txt("INVALID_VALUE", reference, filePath));
            return false;
        }
    }

    /**
     * SHA-256 checksum using DigestInputStream,
     * this technique avoids loading whole file into memory.
     *
     * @param filePath
     * @param logger
     * @return hex checksum, or "N/A" on failure
     */
    public static String fileCheckSum(String filePath, UpgLogger logger) {
        try {
            //process with a 4 KB buffer
            final int BUFFER_SIZE = 4096;
            // The DigestInputStream feeds every byte it reads into md, so draining the stream in 4
            // KB reads hashes the whole file while holding only the buffer in memory.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[BUFFER_SIZE];
            long chunks = 0;
            logger.info(AppContext.lang.entxt("UTL_1", filePath));
            try (DigestInputStream dis = new DigestInputStream(new BufferedInputStream(new FileInputStream(filePath)), md)) {
                while (dis.read(buffer) != -1) {
                    chunks++;
                }
                // The logged size is the number of reads times 4096, an upper bound: a read may
                // return fewer bytes, so it is not an exact file length.
                logger.info(AppContext.lang.entxt("UTL_2", chunks * BUFFER_SIZE, filePath));
                // printHexBinary renders the 32-byte SHA-256 digest as 64 upper-case hex
                // characters.
                String sha256 = DatatypeConverter.printHexBinary(dis.getMessageDigest().digest());
                logger.info(AppContext.lang.entxt("UTL_3", filePath, sha256));
                return sha256;
            }

        } catch (Exception e) {
            // Any failure, including a missing algorithm or an unreadable file, is logged as a
            // warning and turned into N/A rather than thrown, so callers must check for that
            // value.
            logger.warn(AppContext.lang.entxt("UTL_4", filePath), e);
            return "N/A";
        }
    }

    /**
     * Validate Supported version for the upgrade scenario
     *
     * @param uc     Upgrade config instance to retrieve information about the upgrade scenario
     * @param logger Global logger instance
     */
    public static void validateSupportedVersionForTheUpgradeScenario(UpgradeConfig uc, UpgLogger logger) {
        // Two checks run in order: the target version must match the pattern built from the
        // bundled supported list, then the source version without its last component must equal
        // one entry of the release's upgradable list under cmpVersions. Each failure is an
        // IllegalArgumentException whose message is an error code, a # and localized text.
        String targetVersion = uc.getTargetVersion();
        String sourceVersion = uc.getSourceVersion();
        logger.info(AppContext.lang.entxt("UTL_7", targetVersion));
        Matcher matcher = getTargetVersionPattern().matcher(targetVersion);
        if (!matcher.find()) {
            throw new IllegalArgumentException(Constants.ERROR1607 + "#" + AppContext.lang.txt("UTL_8", targetVersion));
        }
        //Drop the last component of sourceVersion
        String sourceVersionDot = sourceVersion.substring(0, uc.getSourceVersion().lastIndexOf("."));
        //Comma-separated list of source versions upgradable to the target release
        String upgradeVersions = (String) new ReleaseConstants(uc.getTargetVersion()).getReleaseConstants().get("C_UPGRADABLE_VERSIONS");
        logger.info(AppContext.lang.entxt("UTL_5", sourceVersionDot, upgradeVersions));
        boolean invalidSource = true;
        // cmpVersions pads the shorter side with zeros, so 12.2.0 matches a listed 12.2; the loop
        // does not stop at the first match, which leaves the outcome unchanged.
        for (String version : upgradeVersions.split(",")) {
            if (Utilities.cmpVersions(sourceVersionDot, version) == 0) {
                invalidSource = false;
            }
        }
        if (invalidSource) {
            throw new IllegalArgumentException(Constants.ERROR1606 +
                    "#" + AppContext.lang.txt("UTL_9", sourceVersionDot, targetVersion));
        }
        logger.info(AppContext.lang.entxt("UTL_6", sourceVersionDot, upgradeVersions));
    }

    /**
     * Builds a pattern matching any of the supported target versions listed in the autoupgrade bundle.
     * Each listed version may be followed by further numeric components, up to four dots in total.
     *
     * @return regular expression Pattern that is used to validate the target version
     */
    private static Pattern getTargetVersionPattern() {
        // Reads the comma-separated supported list and makes one alternative per entry: the entry
        // with escaped dots, followed by up to 4 minus its own dot count extra numeric components.
        // For a single entry 19 the pattern is ^(?:(19(\.\d+){0,4}))$, which accepts 19 and 19.3.0.0.0
        // but not 19.3.0.0.0.0.
        ResourceBundle buildInfo = ResourceBundle.getBundle("resources.common.autoupgrade");
        String targetVersionStr = buildInfo.getString("autoupgrade.supported_target_versions");
        StringBuilder patternStr = new StringBuilder("^(?:");
        for (String targetVersion : targetVersionStr.split(",")) {
            int numberDots = occurs(targetVersion, '.');
            // An entry with more than four dots leaves no room for extra components and is treated
            // as an internal error.
            if (numberDots > 4) throw new IllegalStateException(AppContext.lang.txt("INTERNAL_ERROR"));
            patternStr.append("(").append(targetVersion.replace(".", "\\."))
                    .append("(\\.\\d+){0,").append(4 - numberDots).append("})|");
        }
        // Removes the trailing | left by the loop before closing the pattern with $.
        patternStr.deleteCharAt(patternStr.lastIndexOf("|")).append(")$");
        return Pattern.compile(patternStr.toString());
    }
}
