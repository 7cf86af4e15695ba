package app.util.dtable;

/**
 * A view over another DataTable. Every typed get and set passes its index through mapIndex, and
 * writes go straight into the wrapped table.
 */
public abstract class IndexMappedTable implements DataTable {
  protected final DataTable table;

  public IndexMappedTable(DataTable table) {
    this.table = table;
  }

  /**
   * The result reaches the wrapped table unchecked, so it must be a valid column there.
   */
  protected abstract int mapIndex(int index);

  @Override
  public abstract int getColumnCount();

  @Override
  public String getTitle() {
    return table.getTitle();
  }

  @Override
  public int getInt(int index) {
    return table.getInt(mapIndex(index));
  }

  @Override
  public void setInt(int index, int value) {
    table.setInt(mapIndex(index), value);
  }

  @Override
  public float getFloat(int index) {
    return table.getFloat(mapIndex(index));
  }

  @Override
  public void setFloat(int index, float value) {
    table.setFloat(mapIndex(index), value);
  }

  @Override
  public double getDouble(int index) {
    return table.getDouble(mapIndex(index));
  }

  @Override
  public void setDouble(int index, double value) {
    table.setDouble(mapIndex(index), value);
  }

  @Override
  public String getString(int index) {
    return table.getString(mapIndex(index));
  }

  @Override
  public void setString(int index, String value) {
    table.setString(mapIndex(index), value);
  }

  @Override
  public Object getObject(int index) {
    return table.getObject(mapIndex(index));
  }

  @Override
  public void setObject(int index, Object value) {
    table.setObject(mapIndex(index), value);
  }

  /**
   * Not index-mapped: this clears the whole wrapped table, including columns outside this view.
   */
  @Override
  public void clear() {
    table.clear();
  }

  @Override
  public void flush() {
    table.flush();
  }

  @Override
  public void appendRow() {
    // Rows cannot be added through the view.
    throw new UnsupportedOperationException();
  }

  @Override
  public Class getValueClass() {
    return table.getValueClass();
  }
}
