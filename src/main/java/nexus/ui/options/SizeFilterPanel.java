package nexus.ui.options;

import javax.swing.Box;

/**
 * Filters samples based on their size or probe count
 */
public class SizeFilterPanel extends FilterOptionsPanel {
	
	// ///////////////////////////////
	// ///// Public Methods /////////
	// //////////////////////////////

	public SizeFilterPanel(boolean includeLegacy, FilterSettings settings) {
		super(settings, includeLegacy, true, false, false, false, 
				false);
	}
	
	// ////////////////////////////////////
	// ////// FilterOptionsPanel Methods ///
	// ////////////////////////////////////
	
	@Override
	protected void buildLayout(Box layout) {
		// This panel shows a single row built from the length filters.
		layout.add(createFilterRow("Size / No. of Probes", getSettings().getLengthFilters()));
	}
}
