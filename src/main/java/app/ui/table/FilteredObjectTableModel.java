package app.ui.table;

public abstract class FilteredObjectTableModel<T> extends FilteredTableModel implements ObjectTableModel<T> {

  public FilteredObjectTableModel(ObjectTableModel<T> source) {
    super(source);
  }

  @SuppressWarnings("unchecked")
  @Override
  public T getTypedValue(int row) {
    // Only columns are filtered, so a row here is the same row of the source.
    return ((ObjectTableModel<T>) getSource()).getTypedValue(row);
  }

}
