/*
 * Shows only the source rows whose value in one column equals a given value, and drops that column
 * from the view. Rows go through a fixed map built once in the constructor, and each accessor
 * shifts column indexes past the hidden one.
 */
package app.ui.table;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * This wraps a TableModel to provide filtering of the rows based on a particular
 * column, a filter is specified as a value for that column. The filtered
 * column itself is no longer displayed.
 */
public class RowFilteredTableModel extends AbstractTableModel {

  /**
   * The table model that this model adapts to hide rows for a particular column
   */
  private TableModel source;
  /**
   * This maps row indexes in this tableModel to row indexes in the source model
   */
  int[] rowMap;
  /**
   * This is the column that we selected on
   */
  int hiddenColumn;
  /**
   * This keeps track of the number of visible rows
   */
  int visibleRows;

  public RowFilteredTableModel(TableModel source, int hiddenColumn, Object value) {
    this.source = source;
    // Sized for every source row, but only the first visibleRows slots are filled.
    rowMap = new int[source.getRowCount()];
    this.hiddenColumn = hiddenColumn;
    // The filter runs once here, so later changes to the source are not reflected. Cells in the
    // hidden column must be non-null.
    for (int i = 0; i < source.getRowCount(); i++) {
      if (source.getValueAt(i, hiddenColumn).equals(value))
        rowMap[visibleRows++] = i;
    }
  }

  @Override
  public int getRowCount() {
    return visibleRows;
  }

  @Override
  public int getColumnCount() {
    // One column fewer, because the filtered column is not shown.
    return source.getColumnCount() - 1;
  }

  // convert the row index from the adapter to a row in the source model
  @Override
  public Object getValueAt(int row, int col) {
    // Skips over the hidden column. With hiddenColumn 1, view column 1 reads source column 2.
    if (col >= hiddenColumn)
      col++;
    // row must be below visibleRows; rowMap turns it into the source row.
    return source.getValueAt(rowMap[row], col);
  }

  @Override
  public Class getColumnClass(int col) {
    // The same shift as in getValueAt, so the class, the name and the values all describe one
    // source column.
    if (col >= hiddenColumn)
      col++;
    return source.getColumnClass(col);
  }

  @Override
  public String getColumnName(int col) {
    if (col >= hiddenColumn)
      col++;
    return source.getColumnName(col);
  }
}
