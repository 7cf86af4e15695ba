/*
 * Builds row filters for tabular data keyed by column header, and converts string columns to
 * doubles for a Corrector. Both validators read the ID column chosen at construction (by default
 * "ID"). They test the foreground and background mean columns of the 635 and 532 channels with
 * TextUtil.isDouble.
 */
package bd.bratetix.process;

import bd.bratetix.operations.Corrector;
import bratetix.settings.ColumnHeaders;
import app.util.ArrayUtil;
import app.util.TextUtil;
import app.util.UnaryFunction;

import java.util.List;
import java.util.Map;

public class RowValidator implements ColumnHeaders
    { private String idColumn;

      public RowValidator()
        { idColumn = "ID";
        }

      public RowValidator(String idColumn)

    /** Constructs a RowValidator that will use the given idColumn when validating
        rows.
      */

          { this.idColumn = idColumn;
          }

      /**
       * Accepts a row only when its ID is non-empty and all four means parse as doubles. A row
       * without the ID column makes row.get return null, so the equals call throws
       * NullPointerException.
       */
      public UnaryFunction<Map<String,String>,Boolean> getAllMeansValidator()
        { return new UnaryFunction<Map<String,String>,Boolean>()
              { @Override
                public Boolean apply(Map<String,String> row)
                  { return ! row.get(idColumn).equals("")   && TextUtil.isDouble(row.get("F635 Mean")) && TextUtil
                      .isDouble(row.get("B635 Mean")) && TextUtil
                      .isDouble(row.get("F532 Mean")) && TextUtil
                      .isDouble(row.get("B532 Mean"));
                  }
              };
        }
 
      /**
       * Weaker than getAllMeansValidator: the ID must be non-empty and at least one channel must
       * have both its F and B means numeric. For example, numeric F635 and B635 with blank 532
       * values passes.
       */
      public UnaryFunction<Map<String,String>,Boolean> getAnyMeansValidator()
        { return new UnaryFunction<Map<String,String>,Boolean>()
              { @Override
                public Boolean apply(Map<String,String> row)
                  { return !row.get(idColumn).equals("") && ((TextUtil.isDouble(row.get("F635 Mean"))
                        && TextUtil.isDouble(row.get("B635 Mean")))|| (TextUtil.isDouble(row.get("F532 Mean")) 
                        && TextUtil.isDouble(row.get("B532 Mean"))));
                  }
              };
        }

      public double[] applyOperation(Corrector operation, List<String> values, List<String> signals)
        { return operation.correct(ArrayUtil.toDoublesFromStrings(values), ArrayUtil.toDoublesFromStrings(signals));
        }

  }
