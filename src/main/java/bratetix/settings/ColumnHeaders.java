/*
 * Interface fields are implicitly public static final, so code can use these header strings as
 * constants.
 */
package bratetix.settings;

/**
 * Shared header name constants; each value is the literal header text.
 */
public interface ColumnHeaders {
  String MEAN_F635 = "F635 Mean";
  String MEAN_B635 = "B635 Mean";
  String MEAN_F532 = "F532 Mean";
  String MEAN_B532 = "B532 Mean";
  String ID = "ID";
  String FLAGS = "Flags";
  String NAME = "Name";
}
