/*
 * Holds an in-memory copy of a sqlnet.ora file, split into parameter definitions, and writes it
 * back on request. The constructor parses the file once into an ordered list of definition texts
 * plus a case-insensitive map from name to index. Lookups and edits all go through that map.
 * updateSqlnet and addParameter only change memory and set a dirty flag. writeUpdatedFile is the
 * only step that touches disk, and only when the flag is set, so callers must call it after
 * editing.
 */
package oracle.upgrade.autoupgrade.utils.wallet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * sqlnet.ora file
 */
public class SqlNetFile {
  private final Path sqlnetFilePath;
  private final UpgLogger logger;

  /**
   * Keys compare case-insensitively, so "wallet_location" and "WALLET_LOCATION" find the same
   * entry; values are indexes into paramList.
   */
  private final Map<String, Integer> paramIdxMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  /**
   * Each element is the raw text of one parameter, from its name up to, but not including, the
   * line break before the next parameter.
   */
  private final List<String> paramList = new ArrayList<String>();

  /**
   * Set by updateSqlnet and addParameter, cleared only after a successful write.
   */
  private boolean isUpdated = false;

  /**
   * Constructor, to create this object one must supply full path to the sqlnet.ora file.
   * @param sqlnetFilePath - full path to the sqlnet.ora file
   * @param logger - logger
   */
  public SqlNetFile(Path sqlnetFilePath, UpgLogger logger) {
    this.sqlnetFilePath = sqlnetFilePath;
    this.logger = logger;

    // A null or missing path leaves both collections empty, so every lookup returns null and
    // addParameter builds the file from nothing; a read failure surfaces as IllegalStateException
    // from this constructor.
    if (sqlnetFilePath != null && Files.exists(sqlnetFilePath)) {
      readParseSqlNet();
    }
  }

  /**
   * Update one parameter of sqlnet.ora file.
   * @param newValue - new value
   * @param parameter - parameter name to update
   * @param property - property name to update
   * @return true if updated, false if no update is performed
   */
  public boolean updateSqlnet(String newValue, String parameter, String property) {
    logger.info(AppContext.lang.entxt("SQLNET_UPDATE", sqlnetFilePath.toString(), parameter, property, newValue));

    final String paramDefinition = getDefinition(parameter);
    final String oldValue = getPropertyValue(parameter, property);

    // Do we find the value and actually need to update?
    if (oldValue == null || oldValue.equals(newValue) || paramDefinition == null) {
      logger.info(AppContext.lang.entxt("SQLNET_MOD_NO_ACTION", sqlnetFilePath.toString()));
      return false;
    }

    // update the in-memory representation of sqlnet file
    // this method doesn't perform any IO operation on the actual file
    paramList.set(paramIdxMap.get(parameter), replaceValue(paramDefinition, parameter, property, newValue));
    isUpdated = true;
    logger.info(AppContext.lang.entxt("SQLNET_MOD_SUCCESS", sqlnetFilePath.toString()));
    return true;
  }

  /**
   * Add one parameter to sqlnet.ora file.
   * @param newValue - new value
   * @param parameter - parameter name to add
   * @param property - property name to add
   * @return true if added, false if no update is performed
   */
  public boolean addParameter(String newValue, String parameter, String property) {
    final String paramDefinition = getDefinition(parameter);

    // if parameter exists, do not add
    if (paramDefinition != null) {
      logger.info(AppContext.lang.entxt("SQLNET_MOD_NO_ACTION", sqlnetFilePath.toString()));
      return false;
    }

    // Add parameter to the in-memory representation of the sqlnet.ora file
    if (property != null) {
      // Example: addParameter("/w", "WALLET_LOCATION", "DIRECTORY") appends a line break,
      // "WALLET_LOCATION=", a line break, "     (DIRECTORY = /w)" and a closing line break as one
      // new entry.
      paramList.add(Constants.NEW_LINE + parameter + "=" + Constants.NEW_LINE +
          "     (" + property + " = " + newValue + ")" + Constants.NEW_LINE);
    } else {
      paramList.add(Constants.NEW_LINE + parameter + "=" + newValue + Constants.NEW_LINE);
    }

    // The new entry is last in the list, so its index is size minus one; a later lookup in any
    // letter case finds it.
    paramIdxMap.put(parameter, paramList.size() - 1);

    isUpdated = true;
    logger.info(AppContext.lang.entxt("SQLNET_MOD_SUCCESS", sqlnetFilePath.toString()));
    return true;
  }

  /**
   * Search for parameter/property in the sqlnet.ora file and return a value.
   * @param parameter - parameter name
   * @param property - property name
   * @return String if found, null otherwise
   */
  String getPropertyValue(String parameter, String property) {
    logger.info(AppContext.lang.entxt("SQLNET_SEARCH", sqlnetFilePath.toString(), parameter, property));

    String entry = getDefinition(parameter);

    if (entry == null) {
      logger.info(AppContext.lang.entxt("SQLNET_SEARCH_RESULT", sqlnetFilePath.toString(),
          parameter, property, null));
      return null;
    }

    // Line breaks become spaces so a definition spread over several lines can be matched as one
    // string.
    entry = entry.replaceAll(Constants.NEW_LINE, " ");

    Pattern p;

    if (property != null) {
      // The lazy match stops at the first closing parenthesis after "PROPERTY =". Example:
      // "X=(SOURCE=(METHOD=FILE)(METHOD_DATA=(DIRECTORY=/u01/w)))" with property DIRECTORY gives
      // "/u01/w".
      p = Pattern.compile("\\(\\s*" + property + "\\s*=(.+?)\\)", Pattern.CASE_INSENSITIVE);
    } else {
      // Without a property, the value is everything after the first "=" that follows the name, up
      // to the end of the definition, trimmed; "NAMES.X = 10" gives "10".
      p = Pattern.compile(parameter + "\\s*=(.+)", Pattern.CASE_INSENSITIVE);
    }

    Matcher m = p.matcher(entry);
    String value = null;

    if (m.find()) {
      // Only the first match is used; with no match the result stays null.
      value = m.group(1).trim();
    }

    logger.info(AppContext.lang.entxt("SQLNET_SEARCH_RESULT", sqlnetFilePath.toString(),
        parameter, property, value));

    return value;
  }

  /**
   * Replace only the value matched for parameter/property in the raw definition text.
   */
  private String replaceValue(String definition, String parameter, String property, String newValue) {
    Pattern p = property != null
        ? Pattern.compile("\\(\\s*" + property + "\\s*=\\s*(.+?)\\s*\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
        : Pattern.compile(parameter + "\\s*=\\s*(.+?)\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    Matcher m = p.matcher(definition);
    if (!m.find()) {
      return definition;
    }
    return definition.substring(0, m.start(1)) + newValue + definition.substring(m.end(1));
  }

  /**
   * Return the entire parameter definition.
   * @param parameter - sqlnet.ora parameter
   * @return definition / parameter definition line
   */
  String getDefinition(String parameter) {
    if (paramIdxMap.get(parameter) != null) {
      return paramList.get(paramIdxMap.get(parameter));
    }

    return null;
  }

  /**
   * Read sqlnet.ora file into memory (paramList)
   */
  private void readParseSqlNet() {
    logger.info(AppContext.lang.entxt("START"));
    logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("SQLNET_FILE_READ",
        sqlnetFilePath.toString()));

    String sqlnetString;

    try {
      // Lines are rejoined with line breaks so the multiline pattern below can see where each line
      // starts.
      sqlnetString = String.join(Constants.NEW_LINE, Utilities.readFileToAry(sqlnetFilePath.toString()));
    } catch (UpgException e) {
      logger.warn(AppContext.lang.entxt("SQLNET_FILE_READ_ERROR",
          sqlnetFilePath.toString()));
      // Read failures are rethrown unchecked so the constructor can fail without declaring a
      // checked exception; Wallet catches this case.
      throw new IllegalStateException(AppContext.lang.txt("SQLNET_FILE_READ_ERROR",
          sqlnetFilePath.toString()));
    }

    // Pattern to match PARAMETER = Value string - most common sqlnet.ora entry
    Pattern p = Pattern.compile("^([A-Za-z0-9_.]+)\\s*=", Pattern.MULTILINE | Pattern.DOTALL);
    Matcher m = p.matcher(sqlnetString);

    // "#" names the text before the first parameter: leading comments are stored under "#", and a
    // file with no parameter at all is stored whole under "#".
    String oldParameter = "#";
    int oldStartPos = 0;

    while (m.find()) {
      // If this is not a first match, let's add the previous parameter definition
      if (m.start() > 0) {
        paramList.add(sqlnetString.substring(oldStartPos, m.start() - 1));
        paramIdxMap.put(oldParameter, paramList.size() - 1);
      }

      oldParameter = m.group(1);
      oldStartPos = m.start();
    }

    // Remember to add last entry into paramList
    if (oldParameter != null) {
      paramList.add(sqlnetString.substring(oldStartPos));
      paramIdxMap.put(oldParameter, paramList.size() - 1);
    }

    logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("SQLNET_FILE_READ",
        sqlnetFilePath.toString()));
    logger.info(AppContext.lang.entxt("STOP"));
  }

  /**
   * Write updated file to the disk.
   * @return true if nothing to write or written successfully, false if writing failed
   */
  public boolean writeUpdatedFile() {
    if (isUpdated) {
      try {
        logger.info(AppContext.lang.entxt("SQLNET_WRITE",
            sqlnetFilePath.toString()));
        Utilities.writeAryToFile(paramList, sqlnetFilePath.toString());
      } catch (UpgException e) {
        logger.warn(AppContext.lang.entxt("SQLNET_WRITE_ERR", sqlnetFilePath.toString()));
        return false;
      }

      // Cleared only after a successful write, so a failed write leaves the flag set and a later
      // call tries again.
      isUpdated = false;
    }

    // Also true when nothing was changed and no write was attempted.
    return true;
  }

  /**
   * toString
   */
  @Override
  public String toString() {
    return sqlnetFilePath.toString();
  }
}
