/*
 * Selects copy number criteria through one equality with CnvStates.HIGH_GAIN_CODE, so other gain
 * kinds are not included.
 */
package nexus.ui.options;

import nexus.data.CnvStates;

class HighCopyGainFilter extends FilterOptions.Filter {
	HighCopyGainFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts only criteria of kind 2; every other kind is rejected.
		return context.criterion.getKind() == CnvStates.HIGH_GAIN_CODE;
	}
}
