package bd.bratetix.ui.comparison;

import app.bratetix.data.FactorValues;
import app.ui.table.Sortable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * This class implements a <code>TableModel</code>, which stores a list of
 * <code>FactorValues</code> objects.  This table model supports single column tables.
 */
@SuppressWarnings("serial")
public class ValueSetTableModel extends AbstractTableModel implements Sortable
{
	/** Sets the table to show values from the experiment side. */ 
	public static final int EXPERIMENT = 1;
	
	/** Sets the table to show values from the baseline side. */ 
	public static final int BASELINE = 2;
	
	/** The list of factor values. */
	private ArrayList<FactorValues> valueSets;
	
	private Sortable.SwapListener listener;
	/**
	 * Stays 0 with the one-argument constructor, so the column header is plain "Value Sets".
	 */
	private int mode;

	/**
	 * Constructs a <code>ValueSetTableModel</code> object using the given
	 * set of <code>FactorValues</code> objects.
	 * 
	 * @param valueSets A list of <code>FactorValues</code> objects to store.
	 */
	public ValueSetTableModel (ArrayList<FactorValues> valueSets)
	{
		// ArrayList.clone is shallow. Adding or removing rows here leaves the caller's list alone,
		// but the FactorValues objects are shared.
		this.valueSets = (ArrayList<FactorValues>) valueSets.clone();
	}
	
	/**
	 * Constructs a <code>ValueSetTableModel</code> object using the given
	 * set of <code>FactorValues</code> objects as well as the view type.
	 * 
	 * @param valueSets A list of <code>FactorValues</code> objects to store.
	 * @param mode Sets the table as the experiment or baseline view.
	 */
	public ValueSetTableModel (ArrayList<FactorValues> valueSets, int mode)
	{
		this (valueSets);
		this.mode = mode;
	}
	
	/**
	 * Gets the list of stored <code>FactorValues</code> objects.
	 * 
	 * @return The stored value sets.
	 */
	public List<FactorValues> getValueSets ()
	{
		// Returns the live list, not a copy. sortByColumn replaces the list, so a reference taken
		// before sorting no longer tracks this model.
		return valueSets;
	}
	
	/**
	 * @see app.ui.table.Sortable#addSwapListener(app.ui.table.Sortable.SwapListener)
	 */
	@Override
	public void addSwapListener (SwapListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount ()
	{
		return valueSets.size();
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount ()
	{
		return 1;
	}

	/**
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt (int rowIndex, int colIndex)
	{
		return valueSets.get (rowIndex);
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName (int colIndex)
	{
		String retVal = "Value Sets";
		switch (mode)
		{
			case EXPERIMENT :
				retVal += ": Experiment";
				break;
			case BASELINE :
				retVal += ": Baseline";
				break;
		}
		
		return retVal;
	}

	/**
	 * @see app.ui.table.Sortable#sortByColumn(int, int)
	 */
	@Override
	public int sortByColumn (int col, int order)
	{
		// With fewer than two rows nothing is sorted, and 0 is returned instead of order.
		if (valueSets.size() < 2)
			return 0;

		FactorValues[] tmp = valueSets.toArray (new FactorValues [0]);
		// Uses the natural ordering of FactorValues. Order 1 keeps it ascending; any other value
		// inserts each element at the front, so sorted [a,b,c] becomes [c,b,a].
		Arrays.sort (tmp);
		valueSets = new ArrayList<FactorValues> (tmp.length);
		
		for (FactorValues current : tmp)
		{
			if (order == 1)
				valueSets.add (current);
			else
				valueSets.add (0, current);
		}
		
		return order;
	}
	
	/**
	 * Moves the factor values down one row in the table.
	 * 
	 * @param firstRow The index of the first row.
	 * @param lastRow The index of the last row.
	 */
	public void moveRowDown (int firstRow, int lastRow)
	{
		// Takes the row at firstRow - 1 and reinserts it at lastRow. For [a,b,c,d,e] with firstRow
		// 2 and lastRow 3 the result is [a,c,d,b,e]. firstRow must be at least 1.
		FactorValues fv = valueSets.remove (firstRow - 1);
		valueSets.add (lastRow, fv);
		fireChangeEvent (true);
	}

	/**
	 * Moves the factor values up one row in the table.
	 * 
	 * @param firstRow The index of the first row.
	 * @param lastRow The index of the last row.
	 */
	public void moveRowUp (int firstRow, int lastRow)
	{
		// Takes the row at lastRow + 1 and reinserts it at firstRow. For [a,b,c,d,e] with firstRow
		// 1 and lastRow 2 the result is [a,d,b,c,e]. lastRow + 1 must be a valid row.
		FactorValues term = valueSets.remove (lastRow + 1);
		valueSets.add (firstRow, term);
		fireChangeEvent (true);
	}
	
	private void fireChangeEvent (boolean swap)
	{
		// Always a full data refresh. The swap listener gets (0, 0) whatever rows moved.
		fireTableDataChanged();
		if (listener != null && swap)
			listener.onSwap (0, 0);
	}
	
	/**
	 * Removes the factor values within the given range from the table.
	 * 
	 * @param firstIndex The index of the first row to be removed.
	 * @param lastIndex The index of the last row to be removed.
	 * @return The removed value sets.
	 */
	public List<FactorValues> removeRange(int firstIndex, int lastIndex)
	{
		// The range is inclusive. Removing at firstIndex each time works because later rows shift
		// down; for example, 1..3 removes three rows. The swap listener is told only when fewer
		// than two rows remain.
		ArrayList<FactorValues> retVal = new ArrayList<FactorValues>(lastIndex - firstIndex + 1);
		for (int idx = firstIndex; idx <= lastIndex; idx++)
			retVal.add (valueSets.remove(firstIndex));
		fireChangeEvent(valueSets.size() < 2);
		
		return retVal;
	}

	/**
	 * Adds factor values to the table.
	 * 
	 * @param valueSets The value sets to add.
	 */
	public void addValueSets(List<FactorValues> valueSets)
	{
		// Appends in the given order without checking for rows already present.
		for (FactorValues values : valueSets)
			this.valueSets.add (values);
		
		fireChangeEvent(true);
	}
}
