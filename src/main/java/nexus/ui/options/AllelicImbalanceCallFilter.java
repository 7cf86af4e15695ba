/*
 * Selects allelic criteria through one equality between the criterion kind and
 * AllelicState.IMBALANCE_CODE, with no length, count or region test.
 */
package nexus.ui.options;

import genome.model.AllelicState;

class AllelicImbalanceCallFilter extends FilterOptions.Filter {
	AllelicImbalanceCallFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts only criteria of kind 3; every other kind is rejected.
		return context.criterion.getKind() == AllelicState.IMBALANCE_CODE;
	}

}
