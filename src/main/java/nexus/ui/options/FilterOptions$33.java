package nexus.ui.options;

class FilterOptions$33 extends FilterOptions.Filter2 {
	FilterOptions$33(FilterOptions this$0, String aTitleName, int aTitleIndex) {
		this$0.super(aTitleName, aTitleIndex);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext ctxt) {
		// accepts never returns true for any context.
		return false;
	}
}
