/*
 * Options panel with a single checkbox bound to the region-contents options. The checkbox starts
 * from the options' include-insertions flag, and isActive copies its current state back into the
 * options, so the options change only when isActive is called.
 */
package app.client.analysis.gain.ui;

import app.bratetix.ui.PlotPanel;
import nexus.ui.options.RegionContentsOptions;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;

public class RegionContentsOptionsPanel extends PlotPanel {

	private JCheckBox includePartialCheckBox;
	private JCheckBox spareCheckBox;
	private RegionContentsOptions options;

	public RegionContentsOptionsPanel(RegionContentsOptions options) {
		this.options = options;
		buildLayout();
	}

	private void buildLayout() {

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		Box includePartialTrackItemsBox = Box.createHorizontalBox();

		includePartialCheckBox = new JCheckBox(
				"Include genes, CNV's, probes etc. that are partially within a Gain region.");

		includePartialCheckBox.setSelected(options.getIncludeInsertions());

		includePartialTrackItemsBox.add(includePartialCheckBox);
		includePartialTrackItemsBox.add(Box.createHorizontalGlue());

		add(includePartialTrackItemsBox);

		// Vertical glue takes up the leftover height so the checkbox row stays at the top of the
		// panel.
		add(Box.createVerticalGlue());

	}

	@Override
	public boolean isActive() {
		// Writes the setting back as a side effect and always reports the panel as active.
		options.setIncludeInsertions(includePartialCheckBox.isSelected());
		return true;
	}

	@Override
	public String getLabel() {
		return "Region Contents";
	}

}
