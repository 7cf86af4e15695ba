/*
 * Flags imbalance calls that have too few supporting calls. The kind must equal
 * AllelicState.IMBALANCE_CODE before FilterOptions.countMatchingCalls runs over the segment, and
 * because && short-circuits, other kinds never trigger the count.
 */
package nexus.ui.options;

import genome.model.AllelicState;

class ImbalanceProbeCountFilter extends FilterOptions.AttributeFilter {
	ImbalanceProbeCountFilter(FilterOptions options, String name, int filterType, String unit) {
		options.super(name, filterType, unit);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts kind 3 with fewer matching calls than the threshold; a non-integer threshold
		// throws NumberFormatException.
		return (context.criterion.getKind() == AllelicState.IMBALANCE_CODE) 
			&& (FilterOptions.countMatchingCalls(context, context.criterion.getSegment()) < Integer.parseInt(threshold)); 
	}
	
}
