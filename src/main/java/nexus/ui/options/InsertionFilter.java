/*
 * Selects criteria whose kind is the literal 2, compared directly rather than through a named
 * constant.
 */
package nexus.ui.options;

class InsertionFilter extends FilterOptions.Filter {
	InsertionFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts only criteria of kind 2; every other kind is rejected.
		return context.criterion.getKind() == 2;
	}

}
