/*
 * Supplies a cell editor that, after a single click, shows the cell's text in a new non-editable
 * text field with a selection highlighted in a brighter blue, so the text can be selected but not
 * changed.
 */
package app.ui.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

public class ReadOnlyCellEditor extends DefaultCellEditor {

  public ReadOnlyCellEditor() {
    super(new JTextField());
    setClickCountToStart(1);
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value,
                                               boolean isSelected, int row, int column) {
    String text = value.toString();
    JTextField c = new JTextField(text);
    c.setEditable(false);
    c.setSelectionColor(Color.blue.brighter());
    c.select(0, text.length() - 1);
    return c;
  }
}
