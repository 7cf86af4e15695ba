/*
 * Selects negative-kind criteria whose segment is strictly longer than the scaled limit. Equal
 * lengths fail, and a non-integer threshold throws NumberFormatException.
 */
package nexus.ui.options;

class LargeLossFilter extends FilterOptions.AttributeFilter {
	LargeLossFilter(FilterOptions options, String name, int filterType, String unit) {
		options.super(name, filterType, unit);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// The threshold is scaled by 1000, so "50" accepts negative kinds longer than 50000.
		return (context.criterion.getKind() < 0)
			&& (context.criterion.getSegment().getLength() > (1000 * Integer.parseInt(threshold)));
	}
}
