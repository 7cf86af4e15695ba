/*
 * Presents a list of string-valued regions as a Swing table, one row per region. getValueAt reads
 * the region's value and its genomic range, and rounds start, end and length to whole numbers.
 */
package app.nexus.ui;

import genome.model.RegionList;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import javax.swing.table.AbstractTableModel;

/**
 * One row per region of a list: its name under the given column title, then its chromosome,
 * start, end and length.
 */
public class ListTableModel extends AbstractTableModel {

	private static final String[] LOCATION_COLUMNS = {"Chromosome", "Start", "End", "Length"};

	private final RegionList<String> rows;
	private final String column;

	public ListTableModel(RegionList<String> rows, String column) {
		this.rows = rows;
		this.column = column;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return 1 + LOCATION_COLUMNS.length;
	}

	@Override
	public String getColumnName(int col) {
		// Column 0 takes the caller's title. The other columns take the fixed location titles,
		// shifted by one.
		return col == 0 ? column : LOCATION_COLUMNS[col - 1];
	}

	@Override
	public Class<?> getColumnClass(int col) {
		// Columns 0 and 1 hold text, the value and the chromosome name. Columns 2 to 4 hold the
		// rounded numbers: Math.round of a double returns long, which is boxed to Long.
		return col < 2 ? String.class : Long.class;
	}

	@Override
	public Object getValueAt(int row, int col) {
		Region<String> region = rows.get(row);
		GenomicRange range = region.getRange();
		switch (col) {
		case 0:
			return region.getValue();
		case 1:
			return range.getChromosomeName();
		case 2:
			return Math.round(range.getStart());
		case 3:
			return Math.round(range.getEnd());
		default:
			// Column 4, and any higher index, falls through to the rounded length.
			return Math.round(range.getLength());
		}
	}
}
