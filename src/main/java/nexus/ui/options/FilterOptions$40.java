package nexus.ui.options;

class FilterOptions$40 extends FilterOptions.ParentsRequiredFilter {
	FilterOptions$40(FilterOptions this$0, String aTitleName, int aTitleIndex) {
		this$0.super(aTitleName, aTitleIndex);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Never accepts per criterion; apply adds the father and mother sample names before
		// calling applyParents.
		return false;
	}

	@Override
	public void apply(FilterOptions.FilterContext context) {
		context.sampleNames.add("Father Sample Name");
		context.sampleNames.add("Mother Sample Name");
		applyParents(context);
	}
}
