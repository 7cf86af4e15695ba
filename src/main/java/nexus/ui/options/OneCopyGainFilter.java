/*
 * Selects copy number criteria through one equality between the criterion kind and
 * CnvStates.CN_GAIN_CODE, with no length or count threshold.
 */
package nexus.ui.options;

import nexus.data.CnvStates;

/**
 * Accepts only criteria whose kind is exactly 1; every other kind is rejected.
 */
class OneCopyGainFilter extends FilterOptions.Filter {
	OneCopyGainFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		return context.criterion.getKind() == CnvStates.CN_GAIN_CODE;
	}
}
