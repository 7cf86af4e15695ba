/*
 * A read-only table with one row per comparison name. Each row shows the overlap size, how many
 * overlapping ids that comparison's dataset matches, and a p-value or q-bound. Every figure is
 * computed once in the constructor, so later changes to the source or datasets do not show until a
 * new model is built. The three-argument constructor computes the p-values itself and labels the
 * last column "P-Value".
 */
package nexus.externaldata;

import genome.model.RegionList;
import javax.swing.table.AbstractTableModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ComparisonTableModel
	extends AbstractTableModel
{
	private final String[] columnNames;
	private List<String> comparisonNames;
	private int overlapCount;
	private Map<String, Double> pValues;
	private Map<String, Integer> diffRegCounts;

	public ComparisonTableModel(ExternalDataSource source, List<String> comparisonNames,
			RegionList<String> regions, Map<String, Double> pvalues, boolean oneTailed)
	{
		String name = source.getDescription();
		// The count headers carry the source's description. The last header reads "Q-Bound" only
		// when oneTailed is true.
		this.columnNames = new String [] {"Comparison", "Total " + name, "Diff. Reg. " + name, oneTailed ? "Q-Bound" : "P-Value"};
		this.comparisonNames = comparisonNames;
		Set<String> ids = regions.keySet();
		// The number of distinct keys in regions; every row shows this same value in column 1.
		this.overlapCount = ids.size();
		this.diffRegCounts = new HashMap<String, Integer>();
		for (String comparisonName : this.comparisonNames) {
			// Every listed comparison name must resolve to an entry, since the result is
			// dereferenced straight away.
			ExternalDataSet dataSet = source.getEntry(comparisonName);
			this.diffRegCounts.put(comparisonName, dataSet.countMatches(ids));
		}
		// The map is copied, so later changes to the caller's map do not reach the table. Names
		// missing from it give a null cell.
		this.pValues = new HashMap<String, Double>(pvalues);
	}

	public ComparisonTableModel(ExternalDataSource source, List<String> list,
			RegionList<String> regions)
	{
		this(source, list, regions, pValuesFor(source, list, regions), false);
	}

	private static Map<String, Double> pValuesFor(ExternalDataSource source, List<String> list,
			RegionList<String> regions)
	{
		Map<String, Double> map = new HashMap<String, Double>();
		Set<String> ids = regions.keySet();
		// The count of all regions in the source's symbol map is passed, along with the overlap
		// ids, to each dataset's p-value computation.
		final int variantSource = source.getSymbols().allRegions().size();
		for (String id : list)
			map.put(id, source.getEntry(id).getPValue(ids, variantSource));
		return map;
	}

	@Override
	public int getRowCount()
	{
		return this.comparisonNames.size();
	}


	@Override
	public int getColumnCount()
	{
		return this.columnNames.length;
	}


	@Override
	public String getColumnName(int col)
	{
		return this.columnNames[col];
	}


	@Override
	public Class<?> getColumnClass(int col)
	{
		// The declared classes match the values getValueAt returns for each column; any index
		// outside 0–3 throws.
		switch (col) {
		case 0: return String.class;
		case 1: return Integer.class;
		case 2: return Integer.class;
		case 3: return Double.class;
		}
		throw new IllegalArgumentException();
	}


	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		String name = this.comparisonNames.get(rowIndex);
		switch (columnIndex) {
		case 0: return name;
		case 1: return this.overlapCount;
		case 2: return this.diffRegCounts.get(name);
		case 3: return this.pValues.get(name);
		}
		throw new IllegalArgumentException();
	}
}
