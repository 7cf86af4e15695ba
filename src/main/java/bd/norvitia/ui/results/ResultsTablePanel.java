/*
 * Shows a single chosen row of a backing table model as a one-row table limited to the requested
 * columns. setSelectedRow and clearSelectedRow change the shared selectedRow and fire a data
 * change, and the inner model then reads that row's cells through visibleColumns. Cells are drawn
 * as word-wrapped text areas.
 */
package bd.norvitia.ui.results;

import app.util.ListUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

public class ResultsTablePanel extends JPanel {
	/**
	 * Model column indices, in the order the names were requested; names the model lacks are
	 * skipped.
	 */
	private int[] visibleColumns;
	private JXTable table;
	private TableModel model;
	private int selectedRow;
	private ResultsTableModel tableModel;

	public ResultsTablePanel(TableModel model, String[] columnNames) {
		this.model = model;
		visibleColumns = computeColumnIndices(model, columnNames);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		// -1 means no row is selected, and the table then shows zero rows.
		selectedRow = -1;
		tableModel = new ResultsTableModel();
		table = new JXTable(tableModel);

		table.setRowHeight(400);
		table.setDefaultRenderer(String.class, new WrapTextRenderer());
		table.setRowHeight(500);
		table.setPreferredScrollableViewportSize(new Dimension(100, 100));
		table.setColumnControlVisible(false);
		table.setSortable(false);

		JScrollPane scrollPane = new JScrollPane(table);
		add(scrollPane);
	}

	/**
	 * For example, if the model columns are [id, name, score] and the requested names are [score,
	 * x, id], the result is [2, 0], since x is not found.
	 */
	private static int[] computeColumnIndices(TableModel model, String[] columnNames) {
		ArrayList<Integer> indices = new ArrayList<Integer>();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < model.getColumnCount(); i++)
			names.add(model.getColumnName(i));
		for (String s : columnNames) {
			int index = names.indexOf(s);
			if (index >= 0) indices.add(index);
		}
		return ListUtil.toInts(indices);
	}

	public void setSelectedRow(int row) {
		selectedRow = row;
		tableModel.fireTableDataChanged();
	}

	public void clearSelectedRow() {
		selectedRow = -1;
		tableModel.fireTableDataChanged();
	}

	/**
	 * Unknown column names are ignored; otherwise the column's visibility is flipped.
	 */
	public void toggleColumn(String columnName) {
		TableColumnExt columnExt = table.getColumnExt(columnName);
		if (columnExt == null) return;
		columnExt.setVisible(!columnExt.isVisible());
	}

	private class WrapTextRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JTextArea txtArea = new JTextArea();
			txtArea.setText((String) value);
			txtArea.setWrapStyleWord(true);
			txtArea.setLineWrap(true);
			return txtArea;
		}
	}

	private class ResultsTableModel extends AbstractTableModel {

		@Override
		public int getRowCount() {
			// At most one row exists: the selected row of the backing model.
			return selectedRow == -1 ? 0 : 1;
		}

		@Override
		public int getColumnCount() {
			return visibleColumns.length;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return model.getColumnName(visibleColumns[columnIndex]);
		}

		@Override
		public Class getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// rowIndex is ignored because the only row shown is always selectedRow.
			return model.getValueAt(selectedRow, visibleColumns[columnIndex]);
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
	}
}
