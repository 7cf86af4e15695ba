/*
 * Acts only through apply, which replaces context.regions with the result of
 * FilterOptions.restrictRegions. context.segments must already be set before apply runs, because a
 * new RegionMap is built from it there.
 */
package nexus.ui.options;

import genome.valregs.RegionMap;

class LohInLossFilter extends FilterOptions.Filter {
	LohInLossFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Never accepts per criterion; apply narrows context.regions against a map built from the
		// current segments.
		return false;
	}

	@Override
	public void apply(FilterOptions.FilterContext context) {
		context.regions = FilterOptions.restrictRegions(context.regions, new RegionMap<Integer>(context.segments));
	}
}
