/*
 * Shows a two-dimensional array of doubles as a Swing table, one row per inner array and one
 * column per name. The list constructor copies both lists into new arrays, while the array
 * constructor keeps the given arrays, so the table reads any later change made to them.
 */
package app.ui.table;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ArrayTableModel extends AbstractTableModel {

  private String[] columnNames;
  private double[][] data;

  public ArrayTableModel(List<String> columnNames, List<double[]> rows) {
    this.columnNames = columnNames.toArray(new String[0]);
    this.data = rows.toArray(new double[0][]);
  }

  public ArrayTableModel(String[] names, double[][] data) {
    this.columnNames = names;
    this.data = data;
  }

  @Override
  public int getRowCount() {
    return data.length;
  }

  @Override
  public int getColumnCount() {
    return columnNames.length;
  }

  @Override
  public String getColumnName(int col) {
    return columnNames[col];
  }

  @Override
  public Object getValueAt(int row, int col) {
    return data[row][col];
  }

  @Override
  public Class getColumnClass(int col) {
    return Double.TYPE;
  }
}
