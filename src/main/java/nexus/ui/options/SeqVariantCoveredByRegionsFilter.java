/*
 * Filters sequence variants against regionBases using the inherited mode, deciding each criterion
 * in accepts. Unlike the allelic and copy number versions, it has no map-level apply step.
 */
package nexus.ui.options;

class SeqVariantCoveredByRegionsFilter extends FilterOptions.SequenceVariantFilter {
	SeqVariantCoveredByRegionsFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Mode 2 gets no exception here: mode 0 accepts matches, every other mode accepts
		// non-matches.
		return (regionBases.matches(context.criterion) == (mode == 0));
	}
}
