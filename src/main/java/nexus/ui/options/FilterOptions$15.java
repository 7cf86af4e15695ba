package nexus.ui.options;

class FilterOptions$15 extends FilterOptions.AttributeFilter {
	FilterOptions$15(FilterOptions this$0, String aTitleName, int aTitleIndex, String aDefaultThreshold) {
		this$0.super(aTitleName, aTitleIndex, aDefaultThreshold);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// The threshold is scaled by 1000, so "50" accepts kind-3 segments shorter than 50000.
		return (context.criterion.getKind() == 3)
			&& (context.criterion.getSegment().getLength() < (1000 * Integer.parseInt(threshold)));
	}
	
}
