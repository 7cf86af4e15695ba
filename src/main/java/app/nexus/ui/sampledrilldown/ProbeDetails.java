/*
 * A table model of the probes overlapping one region, listing each probe's position and value. The
 * constructor picks the sample's copy-number results or its reference values according to the call
 * kind, and it copies the overlapping probes once; the table methods afterwards read only that
 * list.
 */
package app.nexus.ui.sampledrilldown;

import genome.valregs.ArrayValue;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import nexus.data.SampleData;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The probes lying in one call region of the drill-down, with their values: the copy-number probes
 * for a copy-number call, the SNP probes for any other call.
 */
public class ProbeDetails extends AbstractTableModel {
	private static final String[] COLUMN_NAMES = { "Probe Position", "Value" };

	private final List<Region<ArrayValue>> probes;

	public ProbeDetails(SampleData data, GenomicRange region, int probeCount, boolean copyNumberCall) {
		RegionMap<ArrayValue> values = copyNumberCall ? data.getResults() : data.getRefValues();
		// probeCount only sets the list's starting capacity; the row count is however many probes
		// actually overlap.
		probes = new ArrayList<Region<ArrayValue>>(probeCount);
		// A sample without probe values of that kind lists none.
		if (values != null) {
			for (Region<ArrayValue> probe : values.regionsOverlapping(region)) {
				probes.add(probe);
			}
		}
	}

	@Override
	public int getRowCount() {
		return probes.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return column == 0 ? GenomicRange.class : Double.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		Region<ArrayValue> probe = probes.get(row);
		// Column 1 returns the ArrayValue's value field, which getColumnClass reports as Double.
		return column == 0 ? probe.getRegion() : probe.getValue().value;
	}
}
