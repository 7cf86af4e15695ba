package nexus.ui.options;

class FilterOptions$27 extends FilterOptions.Filter2 {
	FilterOptions$27(FilterOptions this$0, String aTitleName, int aTitleIndex) {
		this$0.super(aTitleName, aTitleIndex);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts only criteria of kind 3; every other kind is rejected.
		return context.criterion.getKind() == 3;
	}
}
