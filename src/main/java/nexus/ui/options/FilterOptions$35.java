package nexus.ui.options;

class FilterOptions$35 extends FilterOptions.Filter2 {
	FilterOptions$35(FilterOptions this$0, String aTitleName, int aTitleIndex) {
		this$0.super(aTitleName, aTitleIndex);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext ctxt) {
		String chr = ctxt.criterion.getSegment().getChromosome();
		// Only the exact names "chrX" and "chrY" match; the comparison is case-sensitive.
		return chr.equals("chrX") || chr.equals("chrY");
	}
}
