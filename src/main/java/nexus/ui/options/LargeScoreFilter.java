/*
 * Compares the absolute result of the Score's getValue with a threshold that is parsed as a double
 * on every call. A target value that is not a Score throws ClassCastException.
 */
package nexus.ui.options;

import genome.valregs.Score;

class LargeScoreFilter extends FilterOptions.AttributeFilter {
	LargeScoreFilter(FilterOptions options, String name, int filterType, String unit) {
		options.super(name, filterType, unit);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts when the magnitude of the Score's value exceeds the threshold; equal values are
		// rejected.
		return Math.abs(((Score) context.targetValue.getValue()).getValue()) > Double.parseDouble(threshold);
	}
}
