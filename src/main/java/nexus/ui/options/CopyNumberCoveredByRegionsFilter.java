/*
 * Filters copy number criteria against regionBases using the inherited mode. Modes 0 and 1 decide
 * per criterion in accepts, while mode 2 leaves accepts false and filters context.segments as a
 * whole in apply.
 */
package nexus.ui.options;

import genome.valregs.RegionMap;

class CopyNumberCoveredByRegionsFilter extends FilterOptions.SequenceVariantFilter {
	CopyNumberCoveredByRegionsFilter(FilterOptions options, String name, int filterType) {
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
		// Only mode 2 filters the segments as a whole, instead of per criterion.
		if (mode == 2) {
			// The segments are wrapped in a RegionMap before filtering, and the filtered result
			// replaces the segments.
			context.segments = regionBases.filter(new RegionMap<Integer>(context.segments));
		}
	}
}
