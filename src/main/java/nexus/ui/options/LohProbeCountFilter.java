/*
 * Flags criteria of kind AllelicState.LOH_CODE that have too few supporting calls. Because &&
 * short-circuits, countMatchingCalls and the threshold parse run only for that kind.
 */
package nexus.ui.options;

import genome.model.AllelicState;

class LohProbeCountFilter extends FilterOptions.AttributeFilter {
	LohProbeCountFilter(FilterOptions options, String name, int filterType, String unit) {
		options.super(name, filterType, unit);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts kind 1 with fewer matching calls than the threshold; a non-integer threshold
		// throws NumberFormatException.
		return (context.criterion.getKind() == AllelicState.LOH_CODE) 
				&& (FilterOptions.countMatchingCalls(context, context.criterion.getSegment()) < Integer.parseInt(threshold)); 
	}
}
