/*
 * Drains a process output stream on its own thread, line by line. Each line is copied to a file
 * opened for append, or to a shared StringBuffer when no file name is given. Lines carrying a
 * marker of the form DONE PROCESSING SCRIPT[name] are intercepted instead of copied. The static
 * asynchronousRead builds and starts the reader. Another thread can then call waitForScriptToEnd
 * on the same instance, which writes a marker request to the process's stdin and polls lastScript,
 * the one field both threads use.
 */
package oracle.upgrade.commons.processes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;

public class ReadInputStream extends Thread {
  private final InputStream inputStream;
  private final StringBuffer outputBuffer;
  private final String fileName;
  private final UpgLogger logger;
  /**
   * Holds the name inside the most recent marker seen by run. The reader thread writes it and
   * waitForScriptToEnd polls it; it stays null until the first marker arrives.
   */
  private volatile String lastScript = null;
  /** Set by run once it has stopped reading, so waitForScriptToEnd stops polling. */
  private volatile boolean finished = false;

  private static final String SCRIPT_PROCESSING = "DONE PROCESSING SCRIPT";
  /**
   * find() lets the marker start anywhere in the line, but $ requires it to end the line. Because
   * .* is greedy, inner brackets are kept: "SQL> DONE PROCESSING SCRIPT[b[1]]" gives group 1 =
   * "b[1]".
   */
  private static final Pattern SCRIPT_PROCESSING_PATTERN = Pattern.compile(SCRIPT_PROCESSING + "\\[(.*)\\]$");

  private ReadInputStream(InputStream inputStream, StringBuffer outputBuffer,
      String fileName, UpgLogger logger) {
    this.logger = logger;
    this.inputStream = inputStream;
    this.outputBuffer = outputBuffer;
    this.fileName = fileName;
    this.setName("async_read");

  }

  /**
   * This public form takes a thread name and leaves outputBuffer null, so lines go to the file or,
   * when fileName is null, are dropped.
   */
  public ReadInputStream(InputStream inputStream, String fileName,
      String threadId, UpgLogger logger) {
    this.setName(threadId);
    this.logger = logger;
    this.inputStream = inputStream;
    this.outputBuffer = null;
    this.fileName = fileName;
  }

  public void run() {
    String line = null;

    BufferedReader bufferedReader = null;
    InputStreamReader inputStreamReader = null;
    FileWriter fstream = null;
    BufferedWriter out = null;

    logger.info(AppContext.lang.entxt("START"));

    try {
      logger.info(AppContext.lang.entxt("BEGIN")
          + AppContext.lang.entxt("SETUP_READER"));

      inputStreamReader = new InputStreamReader(inputStream);
      bufferedReader = new BufferedReader(inputStreamReader);

      logger.info(AppContext.lang.entxt("END")
          + AppContext.lang.entxt("SETUP_READER"));

      if (fileName != null) {
        logger.info(AppContext.lang.entxt("BEGIN")
            + AppContext.lang.entxt("SETUP_WRITER"));

        // The second argument opens the file in append mode, so text already in the file at that
        // path is kept.
        fstream = new FileWriter(fileName, true);
        out = new BufferedWriter(fstream);

        logger.info(AppContext.lang.entxt("END")
            + AppContext.lang.entxt("SETUP_WRITER"));
      }
      logger.info(AppContext.lang.entxt("BEGIN")
          + AppContext.lang.entxt("READING_OUTPUT"));

      while ((line = bufferedReader.readLine()) != null) {
        Matcher m = SCRIPT_PROCESSING_PATTERN.matcher(line);
        // Marker lines are consumed here and never reach the file or the buffer.
        if (m.find()) {
          lastScript = m.group(1);
        } else if (out != null) {
          out.write(line);
          out.newLine();
          out.flush();
        } else if (outputBuffer != null) {
          outputBuffer.append(line).append(Constants.NEW_LINE);
        }
      }

      logger.info(AppContext.lang.entxt("END")
          + AppContext.lang.entxt("READING_OUTPUT"));

      if (out != null) {
        logger.info(AppContext.lang.entxt("BEGIN")
            + AppContext.lang.entxt("CLOSE_FILE", fileName));
        out.close();
      }

      logger.info(AppContext.lang.entxt("END")
          + AppContext.lang.entxt("CLOSE_FILE", fileName));

      bufferedReader.close();

      logger.info(AppContext.lang.entxt("STOP"));

    } catch (IOException e) {
      String msgeng = AppContext.lang.entxt("IOEXCEPTION_ERROR") + " "
          + e.getMessage();
      String msgloc = AppContext.lang.txt("IOEXCEPTION_ERROR");

      logger.error(msgeng, e, msgloc);
    } catch (NullPointerException e) {
      String msgeng = AppContext.lang.entxt("NULLPOINTER_ERROR") + " "
          + e.getMessage();
      String msgloc = AppContext.lang.txt("NULLPOINTER_ERROR");

      logger.error(msgeng, e, msgloc);
    } finally {
      try {
        if (out != null) {
          out.close();
        } else if (fstream != null) {
          fstream.close();
        }
      } catch (IOException e) {
        logger.error(AppContext.lang.entxt("IOEXCEPTION_ERROR") + " " + e.getMessage(), e,
            AppContext.lang.txt("IOEXCEPTION_ERROR"));
      }
      try {
        if (bufferedReader != null) {
          bufferedReader.close();
        } else if (inputStreamReader != null) {
          inputStreamReader.close();
        }
      } catch (IOException e) {
        logger.error(AppContext.lang.entxt("IOEXCEPTION_ERROR") + " " + e.getMessage(), e,
            AppContext.lang.txt("IOEXCEPTION_ERROR"));
      }
      finished = true;
    }
  }

  /**
   * Returns the started thread so the caller can join it. The buffer is filled concurrently and is
   * complete only after the stream ends and the thread finishes.
   */
  public static Thread asynchronousRead(InputStream inputStream,
      StringBuffer outputBuffer, String fileName, UpgLogger logger) {

    logger.info(AppContext.lang.entxt("START"));

    ReadInputStream readInputStream = new ReadInputStream(inputStream,
        outputBuffer, fileName, logger);
    readInputStream.start();

    logger.info(AppContext.lang.entxt("START"));

    return readInputStream;
  }

  public void waitForScriptToEnd(OutputStream stdin, String scriptName)
      throws IOException, InterruptedException {
    if (stdin == null) {
      return;
    }
    // Sends a prompt command carrying the marker. Once the process prints that text back on the
    // stream being read, run stores scriptName in lastScript.
    stdin.write(("prompt " + SCRIPT_PROCESSING + "[" + scriptName + "]\n")
        .getBytes());
    stdin.flush();

    // Polls every 500 ms until the reader has recorded exactly this name or has stopped reading. A
    // marker for a different script does not end the wait.
    while ((lastScript == null || !lastScript.equals(scriptName)) && !finished) {
      sleep(500);
    }
    // The output ended before the marker came back, so the script did not run to its end.
    if (!scriptName.equals(lastScript)) {
      throw new IOException(SCRIPT_PROCESSING + "[" + scriptName + "]");
    }
  }

}
