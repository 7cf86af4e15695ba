/*
 * Fixes the FilterOptionsPanel section flags for the simple edition; callers choose only whether
 * the save buttons are shown.
 */
package nexus.ui.options;

/**
 * The filter panel of the simple edition: only the copy number filters, without the allelic,
 * sequence variant and gene regulation sections.
 */
public class SimpleFilterOptionsPanel extends FilterOptionsPanel {

	public SimpleFilterOptionsPanel(boolean showSaveButtons, FilterOptions options) {
		super(options, showSaveButtons, true, false, false, false, false);
	}
}
