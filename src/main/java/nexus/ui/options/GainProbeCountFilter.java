/*
 * Flags positive-kind criteria that have too few calls. FilterOptions.countMatchingCalls counts
 * them over the criterion's segment, and the result is compared against the threshold text, which
 * is parsed on every call.
 */
package nexus.ui.options;

class GainProbeCountFilter extends FilterOptions.AttributeFilter {
	GainProbeCountFilter(FilterOptions options, String name, int filterType, String unit) {
		options.super(name, filterType, unit);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts positive kinds with fewer matching calls than the threshold; a non-integer
		// threshold throws NumberFormatException.
		return (context.criterion.getKind() > 0) 
			&& (FilterOptions.countMatchingCalls(context, context.criterion.getSegment()) < Integer.parseInt(threshold)); 
	}

}
