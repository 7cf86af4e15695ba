package nexus.ui.options;

class FilterOptions$33 extends FilterOptions.Filter2 {
	FilterOptions$33(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext ctxt) {
		// accepts never returns true for any context.
		return false;
	}
}
