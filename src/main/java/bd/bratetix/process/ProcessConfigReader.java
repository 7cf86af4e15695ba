/*
 * Reads file paths out of config rows, which are maps from column name to value, and collects
 * error messages in a per-instance list. The static helpers look up a column (by default "File")
 * and hand its value to FileDialogs.requireFile. Subclasses record problems through addError and
 * addErrors, and callers read them back with getErrors.
 */
package bd.bratetix.process;

import app.ui.FileDialogs;
import app.util.AppException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ProcessConfigReader
  { public static String BAD_CONFIG_MESSAGE = "Bad config specification.";
    public static String FILE_COLUMN        = "File";

    public static File readFile(Map<String,String> configRow)
      { return readFileColumn(FILE_COLUMN, configRow);
      }

    public static File readFileColumn(String columnName, Map<String,String> configRow)
      { String file = configRow.get(columnName);
        // Only a missing column is reported here. An empty value still goes to
        // FileDialogs.requireFile.
        if (file == null)
            throw new AppException(BAD_CONFIG_MESSAGE + "  Expected " + columnName + " column but didn't find one");
        return FileDialogs.requireFile(file);
      }

    /** Returns an error message stating that the descriptor lacks the given field.
      */
    public static String descriptorError(String fileName, String configRecord, String propertyName)
      { return configRecord + ": Descriptor doesn't specify " + propertyName + " field of type " + fileName;
      }

    /**
     * getErrors returns this same list, not a copy, so callers see later additions and can change
     * it.
     */
    List<String> errors = new ArrayList<String>();

    public List<String> getErrors()
      { return errors;
      }

    protected void addError(String error)
      { errors.add(error);
      }

    protected void addErrors(List<String> moreErrors)
      { errors.addAll(moreErrors);
      }
  }
