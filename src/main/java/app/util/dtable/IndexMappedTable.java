package app.util.dtable;

/**
 * A view over another Column. Every typed get and set passes its index through mapIndex, and
 * writes go straight into the wrapped table.
 */
public abstract class IndexMappedTable implements Column {
  protected final Column table;

  public IndexMappedTable(Column table) {
    this.table = table;
  }

  /**
   * The result reaches the wrapped table unchecked, so it must be a valid column there.
   */
  protected abstract int mapIndex(int index);

  @Override
  public abstract int size();

  @Override
  public String getName() {
    return table.getName();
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
   * Not index-mapped: this freezes the whole wrapped column, including rows outside this view.
   */
  @Override
  public void freeze() {
    table.freeze();
  }

  @Override
  public void trimToSize() {
    table.trimToSize();
  }

  @Override
  public void appendNull() {
    // Rows cannot be added through the view.
    throw new UnsupportedOperationException();
  }

  @Override
  public Class getType() {
    return table.getType();
  }
}
