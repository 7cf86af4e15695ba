/*
 * Selects sequence variants whose kind is the literal 1, compared directly rather than through a
 * named constant.
 */
package nexus.ui.options;

class PointMutationFilter extends FilterOptions.Filter {
	PointMutationFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts only criteria of kind 1; every other kind is rejected.
		return context.criterion.getKind() == 1;
	}

}
