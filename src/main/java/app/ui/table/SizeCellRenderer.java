/*
 * Renders a cell as the length of its value's string form, formatted by ButtonBar.formatLength,
 * instead of as the value itself.
 */
package app.ui.table;

import app.ui.ButtonBar;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class SizeCellRenderer extends DefaultTableCellRenderer {

  @Override
  public Component getTableCellRendererComponent(JTable table, Object object, boolean selected, boolean focus, int row, int col) {
    setText(ButtonBar.formatLength(object.toString().length()));
    return this;
  }
}
