package app.ui.table;

public class FilteredObjectTableModel<T> extends FilteredTableModel implements ObjectTableModel<T> {

  public FilteredObjectTableModel(ObjectTableModel<T> source) {
    super(source);
  }

  @SuppressWarnings("unchecked")
  @Override
  public T getObjectAt(int row) {
    // The row is an index in the filtered view and is mapped to the source row before the lookup.
    return ((ObjectTableModel<T>) getSource()).getObjectAt(convertRowIndex(row));
  }

}
