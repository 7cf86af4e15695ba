/*
 * Selects criteria whose kind is the literal 3, compared directly rather than through a named
 * constant.
 */
package nexus.ui.options;

class DeletionFilter extends FilterOptions.Filter {
	DeletionFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts only criteria of kind 3; every other kind is rejected.
		return context.criterion.getKind() == 3;
	}
}
