/*
 * Lets the user pick a registered clustering algorithm and edit its parameters in a table. Edits
 * go into a clone of the selected algorithm's model, and only apply hands that clone to the
 * algorithm; switching the combo changes the registry selection at once and replaces the clone
 * with a fresh one. setSettings instead shows a given name and model read-only.
 */
package bd.nexus.cluster;

import app.bratetix.ui.PlotPanel;
import app.ui.ButtonBar;
import app.ui.table.PropertyModel;
import app.ui.table.StyledTable;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class ClusteringSettingsPanel extends PlotPanel {
	
	private JComboBox algorithmCombo;
	
	private ClusteringRegistry registry;
	private JTable table;
	private PropertyModel paramModel;
	
	public ClusteringSettingsPanel() {
		
		setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		registry = ClusteringRegistry.getInstance();
		String[] options = registry.getNames();
		
		algorithmCombo = new JComboBox<String>(options);
		// Requires the registry to already have a selected algorithm.
		algorithmCombo.setSelectedItem(registry.getSelectedAlgorithm().getName());
		algorithmCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				onAlgorithmChanged();
			}
		});
		add(ButtonBar.labeled("Clustering", algorithmCombo));
		add(Box.createVerticalStrut(4));
		
		paramModel = registry.getSelectedAlgorithm().getParameters().clone();
		
		add(Box.createVerticalStrut(20));
		
		table = new StyledTable(paramModel);
		add(table);
		
		add(Box.createVerticalGlue());
	}
	
	private void onAlgorithmChanged() {
		registry.setSelectedName((String) algorithmCombo.getSelectedItem());
		paramModel = registry.getSelectedAlgorithm().getParameters().clone();
		table.setModel(paramModel);
	}
	
	/** Gives the selected algorithm the edited parameters. */
	public boolean apply() {
		ClusterAlgorithm algorithm = registry.getSelectedAlgorithm();
		algorithm.setParameters(paramModel);
		return true;
	}

	/**
	 * The combo is set before the table model because a change of selection runs
	 * onAlgorithmChanged, which would otherwise replace the table's model with a fresh clone.
	 */
	public void setSettings(String name, PropertyModel parameters) {
		algorithmCombo.setSelectedItem(name);
		algorithmCombo.setEnabled(false);
		table.setModel(parameters);
		table.setEnabled(false);
	}
	
	@Override
	public String getLabel() {
		return "Clustering Settings";
	}

}
