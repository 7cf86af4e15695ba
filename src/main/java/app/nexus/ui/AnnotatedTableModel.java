/*
 * Shows an annotation table as a Swing table model. Each row is one entry of a region list, each
 * column is one of the annotation table's column names, and every column is declared as String.
 * Column count and names are read from the annotation table on every call.
 */
package app.nexus.ui;

import genome.model.RegionList;
import bd.bratetix.annotations.AnnotationTable;
import javax.swing.table.AbstractTableModel;

public class AnnotatedTableModel  extends AbstractTableModel  {

	RegionList<String> rows;
	AnnotationTable<String> columns;
	
	public AnnotatedTableModel(AnnotationTable<String> annotations, RegionList<String> rows)  {
		this.columns = annotations;
		this.rows  = rows;
	}

	
	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return columns.getColumnNames().length;
	}

	@Override
	public String getColumnName(int column) {
		return columns.getColumnNames()[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return String.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		
		// The cell is looked up by the row's value and the column's name, not by position.
		String id = rows.get(row).getValue();
		// Because the cell is found by key and name rather than by index, the row list and the
		// annotation table need not share an order.
		return columns.getValue(id, getColumnName(column));
	}

	
}
