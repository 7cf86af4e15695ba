/*
 * Selects criteria whose kind is the literal 4, compared directly rather than through a named
 * constant.
 */
package nexus.ui.options;

class InversionFilter extends FilterOptions.Filter {
	InversionFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts only criteria of kind 4; every other kind is rejected.
		return context.criterion.getKind() == 4;
	}
}
