/*
 * Selects criteria whose kind equals AllelicState.IMBALANCE_CODE and whose segment is strictly
 * shorter than the scaled threshold. Equal lengths fail, and a non-integer threshold throws
 * NumberFormatException.
 */
package nexus.ui.options;

import genome.model.AllelicState;

class SmallImbalanceFilter extends FilterOptions.AttributeFilter {
	SmallImbalanceFilter(FilterOptions options, String name, int filterType, String unit) {
		options.super(name, filterType, unit);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// The threshold is scaled by 1000, so "50" accepts kind-3 segments shorter than 50000.
		return (context.criterion.getKind() == AllelicState.IMBALANCE_CODE)
			&& (context.criterion.getSegment().getLength() < (1000 * Integer.parseInt(threshold)));
	}
	
}
