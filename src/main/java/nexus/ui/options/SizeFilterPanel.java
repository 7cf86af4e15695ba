package nexus.ui.options;

import javax.swing.Box;

/**
 * Filters samples based on their size or probe count
 */
public class SizeFilterPanel extends FilterOptionsPanel {
	
	// ///////////////////////////////
	// ///// Public Methods /////////
	// //////////////////////////////

	public SizeFilterPanel(boolean includeLegacy, FilterOptions settings) {
		super(settings, includeLegacy, true, false, false, false, 
				false);
	}
	
	// ////////////////////////////////////
	// ////// FilterOptionsPanel Methods ///
	// ////////////////////////////////////
	
	@Override
	protected void addCopyNumberRows(Box layout) {
		// This panel shows a single row built from the length filters.
		layout.add(createGroup("Size / No. of Probes", getFilterOptions().copyNumberLengthFilters()));
	}
}
