/*
 * Reads the Score's getScore and parses the threshold as a double on every call. A magnitude
 * exactly at the threshold is rejected, and a non-Score value throws ClassCastException.
 */
package nexus.ui.options;

import genome.valregs.Score;

class SmallScoreFilter extends FilterOptions.AttributeFilter {
	SmallScoreFilter(FilterOptions options, String name, int filterType, String unit) {
		options.super(name, filterType, unit);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts when the score's magnitude is below the threshold, so "0.3" accepts both -0.2
		// and 0.2.
		return Math.abs(((Score) context.targetValue.getValue()).getScore()) < Double.parseDouble(threshold);
	}

	
}
