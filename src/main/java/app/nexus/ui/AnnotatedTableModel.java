package app.nexus.ui;

import genome.model.AnnotationRows;
import bd.bratetix.annotations.AnnotationTable;
import app.ui.table.TableModelBase;

public class AnnotatedTableModel  extends TableModelBase  {

	AnnotationRows<String> rows;
	AnnotationTable<String> columns;
	
	public AnnotatedTableModel(AnnotationTable<String> annotations, AnnotationRows<String> rows)  {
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
		// Every column is reported as String, whatever the annotation holds.
		return String.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		
		// The cell is looked up by the row's key and the column's name, not by position.
		String id = rows.get(row).getKey();
		return columns.getValue(id, getColumnName(column));
	}

	
}
