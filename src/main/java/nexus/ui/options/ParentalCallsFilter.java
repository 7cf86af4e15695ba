/*
 * Works only through apply. It adds the two parent sample name factors to
 * context.parentFactorNames and then calls the inherited applyParents, so both names are present
 * when applyParents runs.
 */
package nexus.ui.options;

class ParentalCallsFilter extends FilterOptions.ParentsRequiredFilter {
	ParentalCallsFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Never accepts per criterion; apply adds the father and mother sample names before
		// calling applyParents.
		return false;
	}

	@Override
	public void apply(FilterOptions.FilterContext context) {
		context.parentFactorNames.add("Father Sample Name");
		context.parentFactorNames.add("Mother Sample Name");
		applyParents(context);
	}
}
