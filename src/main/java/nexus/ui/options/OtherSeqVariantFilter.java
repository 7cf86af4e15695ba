/*
 * Selects sequence variants whose kind is the literal 5, compared directly rather than through a
 * named constant.
 */
package nexus.ui.options;

class OtherSeqVariantFilter extends FilterOptions.Filter {
	OtherSeqVariantFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Accepts only criteria of kind 5; every other kind is rejected.
		return context.criterion.getKind() == 5;
	}
}
