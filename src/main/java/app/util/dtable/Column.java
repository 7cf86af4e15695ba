/*
 * Declares typed get and set calls by row index, plus calls that append a missing value, release
 * capacity and make the column read-only; Table forwards every cell access to these.
 */
package app.util.dtable;

/**
 * A named column of a Table. Values are read and written by row index through typed accessors;
 * IndexMappedTable wraps an instance to remap those indexes.
 */
public interface Column extends ValueReader {
  /**
   * size, getString, getObject and setObject repeat the declarations inherited from ValueReader,
   * with the same signatures.
   */
  int size();

  String getName();

  int getInt(int row);

  void setInt(int row, int value);

  float getFloat(int row);

  void setFloat(int row, float value);

  double getDouble(int row);

  void setDouble(int row, double value);

  String getString(int row);

  void setString(int row, String value);

  Object getObject(int row);

  void setObject(int row, Object value);

  /**
   * Makes the column read-only.
   */
  void freeze();

  /**
   * Appends one missing value.
   */
  void appendNull();

  /**
   * Releases unused capacity.
   */
  void trimToSize();

  Class getType();
}
