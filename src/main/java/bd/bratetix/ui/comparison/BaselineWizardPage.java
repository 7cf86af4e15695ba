/*
 * Wizard page where the user picks how comparisons are built from the factor-value combinations
 * that the previous page stored under "Combined factor values". Each of five radio options has a
 * Details button whose action command is the option label. Pressing it either builds the
 * comparisons at once (average of others) or opens a modal BaselineDialog subclass, and the
 * strategy confirmed in that dialog builds them. The resulting comparisons are listed by name in a
 * one-column table and, on finish, stored as "Comparisons" wizard data; switching options or
 * coming back with different factors clears the table.
 */
package bd.bratetix.ui.comparison;

import app.bratetix.data.Comparison;
import app.bratetix.data.FactorValues;
import app.ui.ApplicationUi;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

@SuppressWarnings("serial")
public class BaselineWizardPage extends WizardPage implements ActionListener
{
	/**
	 * Keeps only one option selected at a time; switching options also fires DetailsToggleListener
	 * on the option being deselected.
	 */
	private ButtonGroup baselineGroup;
	
	/**
	 * Each label is both the radio text and its Details button's action command, so
	 * actionPerformed matches on these exact strings.
	 */
	private static final String AVG_OTHERS_LABEL = "Avg. of others";
	private static final String SEQUENTIAL_LABEL = "Sequential";
	private static final String PAIRED_LABEL = "Paired";
	private static final String SELECTED_LABEL = "Selected";
	private static final String CUSTOM_LABEL = "Custom";
	
	private JXTable comparisonTable;
	private ComparisonTableModel comparisonModel;

	/**
	 * Fetched again on every Details press, so it reflects the latest factor selection from the
	 * previous page.
	 */
	private List<FactorValues> combinedValues;
	
	/**
	 * Null until a strategy has run, and set back to null when a dialog is cancelled; allowFinish
	 * stores whatever it holds.
	 */
	private List<Comparison> comparisons;
	/**
	 * Factor names seen on the previous rendering; an empty list marks the first visit.
	 */
	private List<String> lastFactors = new ArrayList<String> ();
	
	
	public BaselineWizardPage (String name, String desc)
	{
		super(name, desc);
		buildLayout();
	}
	
	private void buildLayout ()
	{
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		Box topBox = Box.createHorizontalBox();
		
		JLabel label = new JLabel("Comparison Baseline");
		topBox.add(label);
		topBox.add(Box.createHorizontalGlue());
		this.add(topBox);

		baselineGroup = new ButtonGroup();
		addBaselineOption(AVG_OTHERS_LABEL);
		addBaselineOption(SEQUENTIAL_LABEL);
		addBaselineOption(PAIRED_LABEL);
		addBaselineOption(SELECTED_LABEL);
		addBaselineOption(CUSTOM_LABEL);

		comparisonModel = new ComparisonTableModel();
		comparisonTable = new JXTable(comparisonModel);
		comparisonTable.setRowSelectionAllowed(false);
		comparisonTable.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);
		// Auto-resize is off, so this width is what gives long comparison names room before they
		// are cut.
		comparisonTable.getColumnModel().getColumn(0).setPreferredWidth(500);
		comparisonTable.getTableHeader().setBackground(Color.white);
		this.add(Box.createVerticalStrut(5));
		this.add(new JScrollPane(comparisonTable));

	}
	
    /**
     * Adds one row holding a radio button and a Details button that starts disabled and is enabled
     * only while its radio is selected.
     */
    private void addBaselineOption (String name)
    {
		Box box = Box.createHorizontalBox();
		JRadioButton button = new JRadioButton(name);
		baselineGroup.add(button);
		JButton detailsButton = new JButton("Details");
		detailsButton.setActionCommand(name);
		detailsButton.addActionListener(this);
		detailsButton.setEnabled(false);
		button.addItemListener(new DetailsToggleListener(detailsButton));
		
		button.setPreferredSize(new Dimension(100, 25));
		box.add(button);
		box.add(Box.createRigidArea(new Dimension(10, 0)));
		
		detailsButton.setPreferredSize(new Dimension(84, 25));
		box.add(detailsButton);
		box.add(Box.createHorizontalGlue());

		this.add(box);
    }

	@Override
	public void actionPerformed (ActionEvent evt)
	{
		BaselineDialog dlg = null;
		// Read here rather than once at construction because the previous page may store a new
		// list each time the user goes back and changes factors.
		combinedValues = (List<FactorValues>)getWizardData("Combined factor values");
		String command = evt.getActionCommand();
		System.out.println(command);
		// Average-of-others needs no dialog: each combination is set against all the rest, so
		// three combinations give three comparisons.
		if (AVG_OTHERS_LABEL.equals(command))
		{
			ComparisonStrategy builder = new OthersBaselineBuilder();
			comparisons = builder.createComparisons(combinedValues);
		}
		else if (SEQUENTIAL_LABEL.equals(command))
		{
			// The cast assumes the wizard is hosted in a Dialog; any other top-level ancestor
			// would throw ClassCastException.
			dlg = new SequentialBaselineDialog((Dialog)getTopLevelAncestor(), combinedValues);
			runBaselineDialog(dlg);
		}
		else if (PAIRED_LABEL.equals(command))
		{
			dlg = new PairedBaselineDialog((Dialog)getTopLevelAncestor(), combinedValues);
			runBaselineDialog(dlg);
		}
		else if (SELECTED_LABEL.equals(command))
		{
			dlg = new BaselineSelectionDialog((Dialog)getTopLevelAncestor(), combinedValues);
			runBaselineDialog(dlg);
		}
		else if (CUSTOM_LABEL.equals(command))
		{
			dlg = new CustomBaselineDialog((Dialog)getTopLevelAncestor(), combinedValues);
			runBaselineDialog(dlg);
		}
		// After a cancelled dialog comparisons is null and the table has been cleared.
		if (comparisons != null)
			updateComparisonNames();
	}

	/**
	 * Because the dialog is made modal first, setVisible blocks until the dialog hides itself;
	 * Done hides it only once its strategy validates.
	 */
	private void runBaselineDialog(BaselineDialog dlg)
	{
		dlg.setModal(true);
		dlg.setVisible(true);
    	boolean confirmed = dlg.isConfirmed();
    	dlg.dispose();
    	
    	// Passes null rather than combinedValues; the strategy the dialog configured is asked to
    	// build the list.
    	if (confirmed)
    		comparisons = dlg.getBaselineStrategy().createComparisons(null);
    	else
    	{
    		comparisons = null;
    		comparisonModel.clearComparisonNames();
    	}
	}

	/**
	 * Finishing needs at least one row in the table; an empty or cleared table keeps the user on
	 * this page with a message.
	 */
	public WizardPanelNavResult allowFinish(String step, Map settings, Wizard wizard)
	{
		if (comparisonModel.getRowCount() <= 0)
		{
			ApplicationUi.getInstance().showMessage("Please specify comparisons.");
			return WizardPanelNavResult.REMAIN_ON_PAGE;
		}

		putWizardData("Comparisons", comparisons);

		return WizardPanelNavResult.PROCEED;
	}

	/**
	 * Rebuilds the table rows from the current comparisons, one name per comparison in list order.
	 */
	private void updateComparisonNames()
	{
		StringBuffer[] names = new StringBuffer[comparisons.size()];
		for (int idx = 0; idx < comparisons.size(); idx++)
		{
			Comparison comp = comparisons.get(idx);
			names[idx] = new StringBuffer(comp.getName());
		}
		comparisonModel.setComparisonNames(names);
	}
	
	@Override
	protected void renderingPage ()
	{
		super.renderingPage();
		// The wizard data list is copied before sorting so the list shared with the previous page
		// is not reordered.
		ArrayList<String> selectedFactors = new ArrayList<String>((List<String>)getWizardData("Selected Factors"));
		// On the first visit there is nothing to compare against, so the factors are only
		// remembered and the table is left as it is.
		if (lastFactors.isEmpty())
		{
			lastFactors.addAll(selectedFactors);
			return;
		}

		// Sorting both lists means the same factors picked in another order do not count as a
		// change; [B, A] then [A, B] keeps the table.
		Collections.sort(selectedFactors);
		Collections.sort(lastFactors);
		if (! lastFactors.equals(selectedFactors))
		{
			comparisonModel.clearComparisonNames ();
			lastFactors.clear();
			lastFactors.addAll(selectedFactors);
		}
	}

	/**
	 * Single-column model over an array of names; a never-set null array and an empty array both
	 * give zero rows.
	 */
	private class ComparisonTableModel extends AbstractTableModel
	{
		private String columnTitle;
		private String[] columnTitles;
		private StringBuffer[] comparisonNames;

		ComparisonTableModel()
		{
			columnTitle = "Comparisons";
			columnTitles = new String[] {columnTitle};
		}

		@Override
		public int getRowCount()
		{
			return comparisonNames == null ? 0 : comparisonNames.length;
		}

		@Override
		public int getColumnCount()
		{
			return columnTitles.length;
		}

		@Override
		public String getColumnName(int col)
		{
			return columnTitles[col];
		}

		@Override
		public Object getValueAt(int rowIndex, int colIndex)
		{
			StringBuffer name = comparisonNames[rowIndex];
			return name.toString();
		}

		public void setComparisonNames(StringBuffer[] names)
		{
			comparisonNames = names;
			fireTableDataChanged();
		}

		public void clearComparisonNames()
		{
			comparisonNames = new StringBuffer[0];
			fireTableDataChanged();
		}
	}

	/**
	 * The <code>ItemListener</code> implementation used to toggle between 
	 * whether the button is labeled Details or Select based on whether the 
	 * radio button is chosen.
	 */
	private class DetailsToggleListener implements ItemListener
	{
		private JButton detailsButton;

		/**
		 * Constructs a <code>DetailsToggleListener</code> object
		 * using the given button.
		 * 
		 * @param button The button to manage.
		 */
		public DetailsToggleListener (JButton button)
		{
			detailsButton = button;
		}

		/**
		 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
		 */
		@Override
		public void itemStateChanged (ItemEvent evt)
		{
			// Any option change, including the deselection half of a switch, empties the table so
			// it never shows comparisons from another baseline type.
			comparisonModel.clearComparisonNames();
			boolean selected = ((JRadioButton) evt.getSource ()).isSelected ();
			detailsButton.setEnabled (selected);
			if (selected)
			{
				// The selected option's button reads Select; the one just deselected goes back to
				// Details and is disabled.
				detailsButton.setText ("Select");
			}
			else
			{
				detailsButton.setText ("Details");
			} 
		}
	}
}
