package app.util.dtable;

/**
 * Typed access by column index. IndexMappedTable wraps an instance to remap those indexes.
 */
public interface DataTable {
  int getColumnCount();

  String getTitle();

  int getInt(int column);

  void setInt(int column, int value);

  float getFloat(int column);

  void setFloat(int column, float value);

  double getDouble(int column);

  void setDouble(int column, double value);

  String getString(int column);

  void setString(int column, String value);

  Object getObject(int column);

  void setObject(int column, Object value);

  void clear();

  void flush();

  void appendRow();

  Class getValueClass();
}
