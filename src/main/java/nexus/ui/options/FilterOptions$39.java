package nexus.ui.options;

class FilterOptions$39 extends FilterOptions.ValueFilter {

	FilterOptions$39(FilterOptions this$0, String aTitleName, int aTitleIndex) {
		this$0.super(aTitleName, aTitleIndex);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// The kind check comes first, so matchesParents runs only for kind-1 criteria.
		return (context.criterion.getKind() == 1)
					&& matchesParents(context.criterion);
	}
}
