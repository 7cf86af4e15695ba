/*
 * Static helpers that build table cell renderers and editors, and that wrap a table's Double
 * renderer. The editor and the formatting renderer both ask an EditableTableModel for per-cell
 * options first, so a cell with options is shown and edited as a combo box. Without options, both
 * choose a component by the exact class of the cell value: a checkbox for Boolean, a read-only
 * field with a file chooser for File, and text otherwise, aligned right for Double and Integer.
 */
package app.ui.table;

import app.ui.FileDialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.Formatter;
import java.util.Locale;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class TableCellSupport {
	
	public static TableCellRenderer newRenderer(){
		return new FormattedCellRenderer();
	}
	
	public static TableCellRenderer newFormattedRenderer(String format){
		return new FormattedCellRenderer(format);
	}

	public static TableCellEditor newEditor(){
		return new TypedCellEditor(new JTextField());
	}
	
	/**
	 * Keeps the table's existing Double renderer as the delegate and only replaces its output when
	 * a nonzero value comes out as "0".
	 */
	public static void installDoubleRenderer(JTable table){
		TableCellRenderer dc = table.getDefaultRenderer(Double.class);
		ZeroHighlightRenderer zhr = new ZeroHighlightRenderer(dc);
		table.setDefaultRenderer(Double.class, zhr);
	}

	// calls stop editing when focus is lost
	private static class CellEditorStopper extends FocusAdapter {
		JTable table;
		int row;
		int column;
		public CellEditorStopper(JTable table,int row,int column){
			this.table=table;
			this.row=row;
			this.column=column;
		}
		public void focusLost(FocusEvent event){
			// Asks the editor for the stored cell to commit its value.
			table.getCellEditor(row,column).stopCellEditing();
		}
	}

	/**
	 * Each edit sets at most one of the component fields, plus file for File cells.
	 * getCellEditorValue returns whichever is set and then clears it.
	 */
	private static class TypedCellEditor extends DefaultCellEditor {
		private JTextField textField;
		private JCheckBox checkBox;
		private JComboBox comboBox;
		// the file editor opens a file chooser.
		//   If it is cancelled, no change occurs.
		// If a file is chosen, it immediately calls
		//   fireEditingStopped()
		//   and does not wait until focus is lost.
		private File file;
		public TypedCellEditor(JTextField tf){
			super(tf);
			// A single click starts editing, instead of the default double click for text fields.
			setClickCountToStart(1);
		}
		public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, int row, int column) {
			// comboBox if possible
			TableModel tableModel=table.getModel();
			// Clears the previous edit's state so its value cannot be returned for this cell.
			file=null;
			textField=null;
			checkBox=null;
			comboBox=null;
			Object[] options=null;
			if(tableModel instanceof EditableTableModel) {
				EditableTableModel editableTableModel=(EditableTableModel) tableModel;
				options=editableTableModel.getOptions(row,column);
			}
			// Choices from the model take precedence over the value's type.
			if(options!=null) {
				comboBox=new JComboBox(options);
				comboBox.setSelectedItem(value);
				return comboBox;
			}
			// A null value, shown as N/A, is edited as empty text; the editor is picked by the
			// value's exact class.
			if(value==null)
				value="";
			Class c=value.getClass();
			// checkbox
			if(c.equals(Boolean.class)){
				checkBox=new JCheckBox();
				checkBox.setBackground(Color.white);
				checkBox.setSelected((Boolean)value);
				return checkBox;
			}
			// default is text field
			textField = new JTextField();
			if (c.equals(Double.class) || c.equals(Integer.class))
				textField.setHorizontalAlignment(SwingConstants.RIGHT);
			else
				textField.setHorizontalAlignment(SwingConstants.LEFT);
			// The chooser opens in a later event-queue task, after the editor component is
			// installed. Choosing a file stops editing with that file, and cancelling discards the
			// edit, leaving the cell unchanged.
			if(File.class.isAssignableFrom(c)){
					file=(File)value;
					textField.setEditable(false);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							File f = FileDialogs.chooseOpenFile(table,file);
							if(f!=null){
								file=f;
								fireEditingStopped();
							}else{
								fireEditingCanceled();
							}
						}
					});
			}else {
				textField.setText(value.toString());
				textField.setEditable(true);
			}
			return textField;
		}
		/**
		 * Checks in the order file, text, checkbox, combo. A text edit returns a String even for
		 * number cells, so editing Integer 5 hands "5" to the model.
		 */
		public Object getCellEditorValue() {
			if(file!=null) {
				File file=this.file;
				this.file=null;
				this.textField=null;
				return file;
			}
			if(textField!=null){
				String string=textField.getText();
				textField=null;
				return string;
			}
			if(checkBox!=null){
				Boolean b=checkBox.isSelected();
				checkBox=null;
				return b;
			}
			if(comboBox!=null) {
				Object object=comboBox.getSelectedItem();
				comboBox=null;
				return object;
			}
			// Reached when no component is set, for example on a second call after the value was
			// already taken.
			throw new IllegalStateException();
		}
	}

	// formats doubles with the given format, shows booleans
	//   as checkboxes, files by name and the rest as text
	private static class FormattedCellRenderer extends DefaultTableCellRenderer {

		String format;

		public FormattedCellRenderer() {
		}

		private FormattedCellRenderer(String format) {
			this.format = format;
		}

		/**
		 * Text cells reuse this label, but each combo box or checkbox is a new component built on
		 * every call.
		 */
		public Component getTableCellRendererComponent(JTable table,Object value, boolean selected, boolean focused, int row, int column) {
			// value is an object directly from table (beware!!!).
			setHorizontalAlignment(LEFT);
			if(selected){
				setBackground(table.getSelectionBackground());
				setForeground(table.getSelectionForeground());
			}else{
				setBackground(table.getBackground());
				setForeground(table.getForeground());
			}
			// A null value shows "N/A" before the options check, so a null cell never renders as a
			// combo box.
			if(value==null)
				setText("N/A");
			else {
				TableModel tableModel=table.getModel();
				if(tableModel instanceof EditableTableModel) {
					EditableTableModel editableTableModel=(EditableTableModel) tableModel;
					Object[] options=editableTableModel.getOptions(row,column);
					if(options!=null) {
						JComboBox comboBox=new JComboBox(options);
						comboBox.setSelectedItem(value);
						return comboBox;
					}
				}
				Class c=value.getClass();
				if(c.equals(Double.class)){
					setHorizontalAlignment(RIGHT);
					if(format!=null){
						// Locale.US keeps '.' as the decimal separator, so the format "%.2f" turns
						// 3.14159 into "3.14".
						Formatter formatter = new Formatter(Locale.US);
						value=formatter.format(format,value).toString();
					}
				}else if(c.equals(Integer.class)){
					setHorizontalAlignment(RIGHT);
				}else if(c.equals(Boolean.class)){
					JCheckBox checkBox;
					checkBox=new JCheckBox();
					checkBox.setBackground(Color.white);
					checkBox.setSelected((Boolean)value);
					return checkBox;
				}else if(c.equals(File.class)) {
					// Only the file's name is shown, not its path.
					setText((((File)value)).getName());
					return this;
				}
				// Integers and unformatted doubles use toString, so 0.00001 shows as "1.0E-5".
				setText(value.toString());
			}
			return this;
		}
	}

	// shows a non-zero double in scientific notation
	//   when the delegate renders it as "0".
	private static class ZeroHighlightRenderer extends DefaultTableCellRenderer {

		private TableCellRenderer delegate;

		public ZeroHighlightRenderer(TableCellRenderer delegate) {
			this.delegate = delegate;
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus, int row, int column) {
			Component component = delegate.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
			boolean large;
			large = false;
			// Values other than Double keep the delegate's output.
			if (!(value instanceof Double)) {
				large = false;
			} else if (component instanceof JLabel) {
				JLabel label = (JLabel) component;
				// Catches values that are nonzero but rounded to "0" by the delegate. For example,
				// 1e-7 shown as "0" is redrawn by the format below as "1.00E-07".
				large = ((Double) value).doubleValue() != 0
						&& label.getText().equals("0");
			}
			if (large) {
				if(isSelected){
					setBackground(table.getSelectionBackground());
					setForeground(table.getSelectionForeground());
				}else{
					setBackground(table.getBackground());
					setForeground(table.getForeground());
				}
				Formatter formatter = new Formatter(Locale.US);
				setValue(formatter.format("%3.2E", value).toString());
				setHorizontalAlignment(RIGHT);
				return this;
			}else{
				// Otherwise the delegate's component is returned as it is.
				return component;
			}
		}
	}
}
