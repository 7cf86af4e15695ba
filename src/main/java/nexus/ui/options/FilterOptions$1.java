package nexus.ui.options;

/**
 * Accepts only criteria whose kind is exactly 1; every other kind is rejected.
 */
class FilterOptions$1 extends FilterOptions.Filter2 {
	FilterOptions$1(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		return context.criterion.getKind() == 1;
	}
}
