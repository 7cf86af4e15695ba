/*
 * Accepts allelic criteria whose segment lies on the X or Y chromosome, read from the criterion's
 * segment; a null chromosome name throws NullPointerException.
 */
package nexus.ui.options;

class AllelicSexChromosomeFilter extends FilterOptions.Filter {
	AllelicSexChromosomeFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext ctxt) {
		String chr = ctxt.criterion.getSegment().getChromosome();
		// Only the exact names "chrX" and "chrY" match; the comparison is case-sensitive.
		return chr.equals("chrX") || chr.equals("chrY");
	}
}
