/*
 * Filters allelic criteria against regionBases using the inherited mode. In modes 0 and 1 the
 * decision is made per criterion in accepts, while mode 2 skips that and instead narrows
 * context.regions as a whole in apply.
 */
package nexus.ui.options;

import genome.valregs.RegionMap;

class AllelicCoveredByRegionsFilter extends FilterOptions.SequenceVariantFilter {
	AllelicCoveredByRegionsFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Mode 0 accepts matching criteria, mode 2 accepts none, and any other mode accepts
		// non-matching ones.
		return (mode != 2) &&
			(regionBases.matches(context.criterion) == (mode == 0));
	}

	@Override
	public void apply(FilterOptions.FilterContext context) {
		// Only mode 2 filters the regions as a whole and wraps the result in a new map.
		if (mode == 2) {	
			// The filtered result is stored back on the context as the new regions.
			context.regions = new RegionMap<Integer>(regionBases.filter(context.regions));
		}
	}
}
