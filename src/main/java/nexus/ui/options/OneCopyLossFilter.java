/*
 * Selects copy number criteria through one equality with CnvStates.CN_LOSS_CODE, so deeper loss
 * kinds are not included.
 */
package nexus.ui.options;

import nexus.data.CnvStates;

class OneCopyLossFilter extends FilterOptions.Filter {
	OneCopyLossFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts only criteria of kind -1; every other kind is rejected.
		return context.criterion.getKind() == CnvStates.CN_LOSS_CODE;
	}
}
