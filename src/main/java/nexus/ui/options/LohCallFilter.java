/*
 * Selects allelic criteria through one equality between the criterion kind and
 * AllelicState.LOH_CODE, with no length, count or region test involved.
 */
package nexus.ui.options;

import genome.model.AllelicState;

class LohCallFilter extends FilterOptions.Filter {
	LohCallFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts only criteria of kind 1; every other kind is rejected.
		return context.criterion.getKind() == AllelicState.LOH_CODE;
	}

}
