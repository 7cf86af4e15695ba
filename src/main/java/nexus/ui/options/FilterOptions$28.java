package nexus.ui.options;

class FilterOptions$28 extends FilterOptions.Filter2 {
	FilterOptions$28(FilterOptions this$0, String aTitleName, int aTitleIndex) {
		this$0.super(aTitleName, aTitleIndex);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts only criteria of kind 4; every other kind is rejected.
		return context.criterion.getKind() == 4;
	}
}
