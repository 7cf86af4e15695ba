/*
 * Acts only at the map level. apply replaces context.regions with a LabelFilter.intersect of a
 * RegionMap built from the current segments and the regions, passing LabelFilter.ANY_LABEL and
 * AllelicState.LOH_CODE, so segments must be set first.
 */
package nexus.ui.options;

import genome.model.AllelicState;
import genome.valregs.RegionMap;
import bd.nexus.ui.options.filter.LabelFilter;

class UncoveredLohFilter extends FilterOptions.Filter {
	UncoveredLohFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Never accepts per criterion; apply replaces regions with LabelFilter.intersect of the
		// segment map and regions, passing 1.
		return false;
	}

	@Override
	public void apply(FilterOptions.FilterContext context) {
		context.regions = LabelFilter.intersect(new RegionMap<Integer>(context.segments), LabelFilter.ANY_LABEL, context.regions, AllelicState.LOH_CODE);
	}
	
}
