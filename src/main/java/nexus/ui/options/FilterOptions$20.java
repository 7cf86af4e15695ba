package nexus.ui.options;

class FilterOptions$20 extends FilterOptions.AttributeFilter {
	final FilterOptions owner;
	
	FilterOptions$20(FilterOptions this$0, String aTitleName, int aTitleIndex, String aDefaultThreshold) {
		this$0.super(aTitleName, aTitleIndex, aDefaultThreshold);
		this.owner = this$0;
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts kind 1 with fewer matching calls than the threshold; a non-integer threshold
		// throws NumberFormatException.
		return (context.criterion.getKind() == 1) 
				&& (FilterOptions.countMatchingCalls(context, context.criterion.getSegment()) < Integer.parseInt(threshold)); 
	}
}
