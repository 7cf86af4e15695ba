/*
 * Shows an editable two-column table of default factors as name and value pairs. The table model
 * reads and writes the panel's factors list directly. onLoad replaces that list with the one held
 * in the session options, and isActive drops rows with a blank name before handing the list back
 * to the session options. The add and remove buttons change the list and then refresh the table.
 */
package nexus.ui.options;

import app.bratetix.ui.PlotPanel;
import app.ui.ButtonBar;
import app.ui.table.SortableTableModel;
import app.util.Pair;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Options panel for editing the default factors
 * 
 */
public class FactorOptionsPanel extends PlotPanel {
	// /////// Data Variables ///////////
	private ArrayList<Pair<String, String>> factors = new ArrayList<Pair<String, String>>();

	// ///////// UI Variables /////////////
	private JXTable factorTable;
	private SortableTableModel factorTableModel;
	/**
	 * The base model is wrapped by factorTableModel, so selected view rows must be mapped back
	 * through the wrapper before indexing into factors.
	 */
	private FactorTableModel model;
	private JButton removeButton;

	// ///////////////////////////////
	// ///// Public Methods /////////
	// //////////////////////////////

	public FactorOptionsPanel() {
		// The layout is built first because onLoad fires a change event on the model that
		// buildLayout creates.
		buildLayout();

		onLoad();
	}

	// ///////////////////////////////
	// ///// PlotPanel Methods ///////
	// //////////////////////////////

	@Override
	public void onLoad() {
		// do external loading, first
		factors = OptionsManager.getInstance().getSessionOptions().getFactors();

		// update the models with the new data
		model.fireTableDataChanged();
	}

	/**
	 * Save the configuration
	 */
	@Override
	public boolean isActive() {
		// drop factors without a name
		for (Iterator<Pair<String, String>> i = factors.iterator(); i.hasNext();) {
			// A null name or one made only of spaces counts as blank, so an added row left
			// unfilled is dropped here.
			String name = i.next().first;
			if (name == null || "".equals(name.trim()))
				i.remove();
		}
		
		// save it out
		OptionsManager.getInstance().setSessionOptions(factors);
		// Always accepts the input; invalid rows are removed rather than rejected.
		return true;
	}

	@Override
	public String getLabel() {
		return "Factor Options";
	}

	private void buildLayout() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		{
			Box line = Box.createHorizontalBox();
			line.add(add(new JLabel("Default Factors")));
			line.add(Box.createHorizontalGlue());

			add(line);
		}

		add(Box.createRigidArea(new Dimension(1, 10)));

		{
			JButton addButton = new JButton(new AbstractAction("Add Factor") {
				@Override
				public void actionPerformed(ActionEvent e) {
					addEmptyFactor();
				}
			});
			removeButton = new JButton(new AbstractAction("Remove Factor") {
				@Override
				public void actionPerformed(ActionEvent e) {
					removeSelectedFactors();
				}
			});
			// Starts disabled because nothing is selected yet; the selection listener below turns
			// it on and off.
			removeButton.setEnabled(false);

			add(ButtonBar.create(new JButton[] { addButton, removeButton }, false, 5));
		}

		add(Box.createRigidArea(new Dimension(1, 10)));

		{
			model = new FactorTableModel();
			factorTableModel = new SortableTableModel(model);
			factorTable = new JXTable(factorTableModel);
			// Sorting is turned off on the table itself; column sorting is handled by the wrapping
			// model through the header it installs.
			factorTable.setSortable(false);
			factorTable.addHighlighter(HighlighterFactory
					.createSimpleStriping(HighlighterFactory.QUICKSILVER));
			factorTableModel.installHeader(factorTable.getTableHeader());

			factorTable.getSelectionModel().addListSelectionListener(
					new ListSelectionListener() {
						@Override
						public void valueChanged(ListSelectionEvent e) {
							ListSelectionModel model = (ListSelectionModel) e
									.getSource();
							removeButton.setEnabled(!model.isSelectionEmpty());
						}
					});

			add(new JScrollPane(factorTable));
		}
	}

	/**
	 * Passing a row index equal to the row count makes setValueAt append a pair with an empty
	 * value; for example with 3 factors, row 3 is added, and the second call then sets the value
	 * at row 3, which is now the last row.
	 */
	private void addEmptyFactor() {
		model.setValueAt("", model.getRowCount(), 0);
		model.setValueAt("", model.getRowCount() - 1, 1);
	}

	/**
	 * Selected view rows are mapped to model rows, and the matching pairs are collected before
	 * anything is removed, so removing does not shift the indexes still to be read.
	 */
	private void removeSelectedFactors() {
		int[] rows = factorTable.getSelectedRows();
		ArrayList<Pair<String, String>> selectedFactors = new ArrayList<Pair<String, String>>();
		for (int i = 0; i < rows.length; i++) {
			selectedFactors.add(factors.get(factorTableModel.toModelRow(rows[i])));
		}
		
		factors.removeAll(selectedFactors);
		
		// A full refresh is needed because rows may have been removed anywhere in the list.
		model.fireTableDataChanged();
	}
	
	// ///////////////////////////////
	// ////// Data Model ///////////
	// //////////////////////////////

	/**
	 * The model that stores the user's possible factors
	 */
	private class FactorTableModel extends AbstractTableModel {
		static final String COLUMN_NAME = "Name";
		static final String COLUMN_VALUE = "Value";

		@Override
		public int getRowCount() {
			return factors.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int index) {
			return index == 0 ? COLUMN_NAME : COLUMN_VALUE;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				return factors.get(rowIndex).first;
			case 1:
				return factors.get(rowIndex).second;
			}
			return null;
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			// A null edit is ignored and leaves the row unchanged.
			if (value == null)
				return;
			
			if (columnIndex == 0) {
				// Only the name column can append: a row index past the end adds a new pair, while
				// the value column needs an existing row.
				if (rowIndex < factors.size())
					factors.set(rowIndex, Pair.of((String) value,
							factors.get(rowIndex).second));
				else
					factors.add(Pair.of((String) value, ""));
			} else {
				// Pairs are replaced with a new pair rather than changed in place, keeping the
				// other half of the row.
				factors.set(rowIndex, Pair.of(factors.get(rowIndex).first,
						(String) value));
			}
			
			fireTableDataChanged();
		}
	}
}
