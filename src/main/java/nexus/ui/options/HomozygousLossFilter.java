/*
 * Selects copy number criteria through one equality with CnvStates.HOMOZYGOUS_LOSS_CODE, so other
 * loss kinds are not included.
 */
package nexus.ui.options;

import nexus.data.CnvStates;

class HomozygousLossFilter extends FilterOptions.Filter {
	HomozygousLossFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts only criteria of kind -2; every other kind is rejected.
		return context.criterion.getKind() == CnvStates.HOMOZYGOUS_LOSS_CODE;
	}
}
