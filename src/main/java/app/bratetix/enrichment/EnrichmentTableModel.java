/*
 * Presents a list of enrichment results as a read-only Swing table with one row per result and
 * seven columns. Each column index picks a header from columnNames, a value type in getColumnClass
 * and a field in getValueAt, and all three must stay aligned. The list is kept as given, not
 * copied.
 */
package app.bratetix.enrichment;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class EnrichmentTableModel extends AbstractTableModel
{
	/**
	 * Each constant is a position in columnNames; reorder one only together with the other.
	 */
	private static final int COL_FACTOR = 0;
	private static final int COL_FACTOR_VALUE = 1;
	private static final int COL_COUNT_IN_GROUP = 2;
	private static final int COL_COUNT_SELECTED = 3;
	private static final int COL_PERCENT_IN_GROUP = 4;
	private static final int COL_PERCENT_SELECTED = 5;	
	private static final int COL_P_VALUE = 6;
	
	public static final String P_VALUE_TITLE = "P-Value";
	
	/**
	 * This array's length sets the column count.
	 */
	private static final String [] columnNames = { "Factor", "Factor Value", "No. in Factor Group", "No. in Selected Samples", "% in Factor Group", "% in Selected Samples", P_VALUE_TITLE };

	private List<EnrichmentResult> results;
	
	public EnrichmentTableModel(List<EnrichmentResult> results)
	{
		this.results = results;
	}
	
	@Override
	public int getRowCount()
	{
		return results.size();
	}

	@Override
	public int getColumnCount()
	{
		return columnNames.length;
	}

	@Override	
	public String getColumnName(int column)
	{
		return columnNames[column];
	}
	
	@Override
	public Class getColumnClass(int column)
	{
		// These classes must match the boxed types getValueAt returns, so the table can render and
		// sort counts as integers and percentages as decimals.
		switch (column)
		{
			case COL_FACTOR:
			case COL_FACTOR_VALUE:
				return String.class;
				
			case COL_COUNT_IN_GROUP:
			case COL_COUNT_SELECTED:
				return Integer.class;
				
			case COL_PERCENT_IN_GROUP:
			case COL_PERCENT_SELECTED:
			case COL_P_VALUE:
				return Double.class;
				
			// Any index outside 0 to 6 throws.
			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		EnrichmentResult r = results.get(row);
		
		switch (column)
		{
			case COL_FACTOR: return r.factor;
			case COL_FACTOR_VALUE: return r.factorValue;
			// The int counts are autoboxed to Integer, matching the class reported above.
			case COL_COUNT_IN_GROUP: return r.countInGroup;
			case COL_COUNT_SELECTED: return r.countSelected;
			case COL_PERCENT_IN_GROUP: return r.getPercentInGroup();
			case COL_PERCENT_SELECTED: return r.getPercentSelected();
			case COL_P_VALUE: return r.pValue;
			
			default:
				throw new IllegalArgumentException();
		}
	}
}
