package nexus.ui.options;

import genome.valregs.Score;

class FilterOptions$31 extends FilterOptions.AttributeFilter {
	FilterOptions$31(FilterOptions options, String name, int filterType, String unit) {
		options.super(name, filterType, unit);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts when the magnitude of the Score's value exceeds the threshold; equal values are
		// rejected.
		return Math.abs(((Score) context.targetValue.getValue()).getValue()) > Double.parseDouble(threshold);
	}
}
