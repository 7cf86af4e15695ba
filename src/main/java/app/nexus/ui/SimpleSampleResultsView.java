package app.nexus.ui;

import bd.nexus.ui.GenomeActionsPanel;
import bd.nexus.ui.loader.ProjectSampleTableModel;

import javax.swing.JPanel;

/**
 * Variant of {@link GenomeActionsPanel} with a hidden range panel.
 */
public class SimpleSampleResultsView extends GenomeActionsPanel {

	public SimpleSampleResultsView(ResultsViewController publishedData, ProjectSampleTableModel model) {
		super(publishedData, model);
	}

	/**
	 * No range display: returns an empty, hidden panel.
	 */
	@Override
	protected JPanel createRangePanel() {
		// A hidden panel is returned instead of null, so callers still get a component to add.
		JPanel panel = new JPanel();
		panel.setVisible(false);
		return panel;
	}

	/**
	 * Option and aggregate controls are also off in this variant.
	 */
	@Override
	protected boolean isOptionEnabled() {
		return false;
	}

	@Override
	protected boolean isAggregateEnabled() {
		return false;
	}

}
