package nexus.ui.options;

/**
 * Accepts only criteria whose kind is exactly 1; every other kind is rejected.
 */
class FilterOptions$1 extends FilterOptions.Filter2 {
	FilterOptions$1(FilterOptions this$0, String aTitleName, int aTitleIndex) {
		this$0.super(aTitleName, aTitleIndex);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		return context.criterion.getKind() == 1;
	}
}
