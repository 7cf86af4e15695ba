package nexus.ui.options;

/**
 * Accepts only criteria whose kind is exactly 1; every other kind is rejected.
 */
class OneCopyGainFilter extends FilterOptions.Filter2 {
	OneCopyGainFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		return context.criterion.getKind() == 1;
	}
}
