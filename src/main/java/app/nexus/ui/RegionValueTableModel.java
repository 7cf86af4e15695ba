/*
 * Shows a list of string-valued regions as a five-column Swing table. The columns are the value
 * under a caller-chosen header, then the chromosome name, start, end and length. Positions are
 * cast to long, and the length counts both ends.
 */
package app.nexus.ui;

import genome.model.RegionList;
import genome.valregs.Region;

import javax.swing.table.AbstractTableModel;

public class RegionValueTableModel extends AbstractTableModel {

	private RegionList<String> data;

	/**
	 * Index 0 is replaced by the constructor's valueName; the other four headers stay fixed.
	 */
	private String[] columnNames = new String[] {"Value", "Chromosome", "Start", "End", "Length"};

	public RegionValueTableModel(RegionList<String> regions, String valueName) {
		this.data = regions;
		// Only this instance's first header changes, because columnNames is created per instance.
		columnNames[0]=valueName;
	}
	
	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public Object getValueAt(int r, int c) {
		// With the raw Region type, getValue returns Object here, while getColumnClass still
		// declares column 0 as String.
		Region region= data.get(r);
		switch (c) {
		case 0: return region.getValue();
		case 1: return region.getLocation().getChromosomeName();
		// The cast truncates toward zero, so a start of 100.7 shows as 100.
		case 2: return (long) region.getStart();
		case 3: return (long) region.getEnd();
		// Both ends are counted. For example, start 100 and end 199 give 100.
		case 4: return (long) (region.getEnd() - region.getStart() + 1);
		// Any index past the five columns is rejected.
		default: throw new IllegalArgumentException("c:" + c);
		}
	}
	
	@Override
	public String getColumnName(int i) {
		return columnNames[i];
	}

	@Override
	public Class getColumnClass(int i) {
		switch (i) {
		// Must match the Long values that getValueAt returns for columns 2–4.
		case 2: case 3: case 4: return Long.class;
		default: return String.class;
		}
	}
}
