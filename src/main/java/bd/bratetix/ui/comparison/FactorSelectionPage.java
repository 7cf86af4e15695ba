/*
 * Wizard page where the user chooses which item attributes (factors) to cross, then sees every
 * level combination matched by at least one item, with its item count. At construction it indexes
 * each item's values map from factor to level to the items having that level. Only factors with
 * two or more levels get a checkbox. Each toggle updates the ordered list of selected factors and
 * recomputes the combinations, and moving on stores the surviving combinations and the selected
 * factors as wizard data for the baseline page.
 */
package bd.bratetix.ui.comparison;

import app.bratetix.Attributes;
import app.bratetix.data.FactorValue;
import app.bratetix.data.FactorValues;
import app.ui.ApplicationUi;
import app.util.Pair;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

@SuppressWarnings("serial")
public class FactorSelectionPage<T extends Attributes> extends WizardPage

{
	private JPanel factorPanel;
	private JXTable combinationTable;
	private List<T> items;
	private Map<String, Set<String>> factorLevels;
	/**
	 * Kept in the order the boxes were ticked; this order fixes where each factor's level sits in
	 * every combination list.
	 */
	private List<String> selectedFactors;
	private FactorCombinationTableModel combinationModel;
	
	/**
	 * Maps factor name to level to the set of items carrying that level; filled in buildLayout,
	 * which must run before buildFactorLevels.
	 */
	private Map<String, Map<String, Set<T>>> levelIndex;
	/**
	 * Parallel to the table rows, one FactorValues per combination that matched at least one item;
	 * null until a box is first toggled.
	 */
	private List<FactorValues> combinedValues;
	
	public FactorSelectionPage (String name, String desc, List<T> items)
	{
		super (name, desc);
		this.items = items;
		selectedFactors = new ArrayList<String>();
		buildLayout();
		buildFactorLevels();
	}
	
	private void buildLayout ()
	{
		this.setLayout (new BoxLayout(this, BoxLayout.Y_AXIS));
		
		factorPanel = new JPanel();
		factorPanel.setLayout(new BoxLayout(factorPanel, BoxLayout.Y_AXIS));
		factorPanel.setBackground(Color.white);
		
		JCheckBox box = null;
		
		levelIndex = new HashMap<String, Map<String, Set<T>>>();
		for (T item : items)
		{
			Map<String, String> values = item.getValues ();
			for (String factor : values.keySet ())
			{
				Map<String, Set<T>> map = levelIndex.get (factor);
				if (map == null)
				{
					map = new HashMap<String, Set<T>> ();
				}
				
				String level = values.get (factor);
				// Null or blank levels are skipped, but the factor is still put in the index,
				// possibly with an empty level map.
				if (level != null && !"".equals (level.trim ()))
				{
					Set<T> set = map.get (level);
					if (set == null)
						set = new HashSet<T> ();
					
					set.add (item);
					map.put (level, set);
				}
				
				levelIndex.put (factor, map);
			}
		}

		List<String> factors = new ArrayList<String>(levelIndex.keySet());
		Collections.<String>sort(factors);
		for (String factor : factors)
		{
			// A factor with zero or one level cannot be compared, so it gets no checkbox; a factor
			// where every item holds the same value is hidden.
			if (levelIndex.get(factor).size() <= 1)
				continue;
			
			box = new JCheckBox(factor);
			box.setName(factor);
			box.setBackground(Color.white);
			box.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			box.addItemListener(new ItemListener(){

				@Override
				public void itemStateChanged (ItemEvent e)
				{
					JCheckBox box = (JCheckBox)e.getSource();
					if (box.isSelected())
						selectedFactors.add(box.getName());
					else
						selectedFactors.remove(box.getName());
					
					updateCombinations();
				}});
			
			factorPanel.add(box);
		}
		
		combinationModel = new FactorCombinationTableModel();
		combinationTable = new JXTable(combinationModel);
		combinationTable.setRowSelectionAllowed(false);
		
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(factorPanel), new JScrollPane(combinationTable));
		split.setDividerLocation(100);
		
		this.add (split);
	}
	
	public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard)
	{
		if (selectedFactors.isEmpty())
		{
			ApplicationUi.getInstance().showMessage("Atleast one factor must be selected.");
			return WizardPanelNavResult.REMAIN_ON_PAGE;
		}

		// Stores the live selectedFactors list, not a copy, so later toggles on this page change
		// what the next page reads.
		putWizardData("Combined factor values", combinedValues);
		putWizardData("Selected Factors", selectedFactors);
		return WizardPanelNavResult.PROCEED;
	}
	
	private void buildFactorLevels ()
	{
		Iterator<String> it = levelIndex.keySet().iterator();
		factorLevels = new HashMap<String, Set<String>>();
		while (it.hasNext())
		{
			String factor = it.next();
			// Stores the key set view of each level map, so it follows that map rather than being
			// a separate copy.
			factorLevels.put(factor, levelIndex.get(factor).keySet());
		}
		
	}
	
	/**
	 * For factors A {a1,a2} and B {b1,b2} there are four candidate combinations; if items only
	 * carry (a1,b1) and (a2,b2), just those two rows survive.
	 */
	private void updateCombinations ()
	{
		Iterator<String> it = selectedFactors.iterator();
		// Starting empty makes the first crossProduct call seed one single-level list per level.
		Set<List<String>> cross = new HashSet<List<String>>();
		while (it.hasNext())
		{
			String factor = it.next();
			cross = crossProduct(cross, factorLevels.get(factor));
		}
		
		List<Pair<List<String>, Integer>> rows = new ArrayList<Pair<List<String>,Integer>> ();
		Iterator<List<String>> iter = cross.iterator();
		combinedValues = new ArrayList<FactorValues>();
		while (iter.hasNext())
		{
			List<String> combination = iter.next();
			int idx = 0;
			Set<T> intersect = new HashSet<T>();
			FactorValues factorValues = new FactorValues(selectedFactors.toArray(new String[0]));
			for (String combo : combination)
			{
				// The first level seeds the candidate items and each later level narrows them;
				// position idx in the combination matches selectedFactors because crossProduct
				// appends levels in selection order.
				if (idx == 0)
				{
					intersect.addAll(levelIndex.get(selectedFactors.get(idx)).get(combo));
				}
				else
				{
					intersect.retainAll(levelIndex.get(selectedFactors.get(idx)).get(combo));
				}
				factorValues.addValue(new FactorValue(selectedFactors.get(idx++), combo));
			}
			// Empty intersections are dropped from both rows and combinedValues, keeping the two
			// aligned.
			if (intersect.size() > 0)
			{
				rows.add (Pair.of (combination, intersect.size()));
				combinedValues.add(factorValues);
			}
		}
		
		combinationModel.setRows(rows.toArray (new Pair[0]));
	}
	
	/**
	 * Extends every list in input by each level, giving input size times level count lists; an
	 * empty level set leaves input unchanged and an empty input yields one list per level.
	 */
	private Set<List<String>> crossProduct (Set<List<String>> input, Set<String> levels)
	{
		if (input.isEmpty() && levels.isEmpty())
		{
			return input;
		} else if (! input.isEmpty() && levels.isEmpty()) {
			return input;
		} else if (input.isEmpty() && ! levels.isEmpty()) {
			Set<List<String>> ret = new HashSet<List<String>>();
			Iterator<String> it = levels.iterator();
			while (it.hasNext())
			{
				ArrayList<String> temp = new ArrayList<String>();
				String level = it.next();
				temp.add(level);
				ret.add(temp);
			}
			return ret;
		} else {
			Set<List<String>> ret = new HashSet<List<String>>();
			Iterator<List<String>> it = input.iterator();
			while (it.hasNext())
			{
				List<String> item = it.next();
				Iterator<String> iter = levels.iterator();
				while (iter.hasNext())
				{
					String level = iter.next();
					List<String> temp = new ArrayList<String>(item.size() + 1);
					temp.addAll(item);
					temp.add(level);
					ret.add(temp);
				}
			}
			return ret;
		}
	}

	
	/**
	 * Two columns: the combination's levels as a list and the number of matching items; rows is
	 * null until setRows is first called.
	 */
	private class FactorCombinationTableModel extends AbstractTableModel
	{
		String factorHeader = "Factor Values";
		String sampleHeader = "No. Samples";
		String[] columnNames = {factorHeader, sampleHeader};
 		Pair<List<String>, Integer>[] rows;
		
 		public FactorCombinationTableModel()
 		{}

		@Override
		public int getRowCount ()
		{
			return rows == null ? 0 : rows.length;
		}

		@Override
		public int getColumnCount ()
		{
			return columnNames.length;
		}

		@Override
		public String getColumnName (int col)
		{
			return columnNames[col];
		}
		
		@Override
		public Object getValueAt(int rowIndex, int colIndex)
		{
			if (colIndex == 0)
				return rows[rowIndex].first;
			else if (colIndex == 1)
				return rows[rowIndex].second;
			
			return null;
		}
		
		public void setRows(Pair<List<String>, Integer>[] rows)
		{
			this.rows = rows;
			fireTableDataChanged();
		}

	}
}
