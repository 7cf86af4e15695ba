/*
 * Selects criteria with weak region coverage. The percentage of min..max covered by regions on the
 * criterion's chromosome is computed, and any value up to and including 50 passes.
 */
package nexus.ui.options;

import genome.model.SegmentStats;

class UncoveredLossFilter extends FilterOptions.Filter {
	UncoveredLossFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Positive kinds are rejected first; zero and negative kinds pass when region coverage of
		// min..max is at most 50 percent.
		if (context.criterion.getKind() > 0) return false;
		return SegmentStats.coveragePercent(context.regions.regionsOf(context.criterion.getChromosomeIndex()),
				context.criterion.getMin(), context.criterion.getMax()) <= 50;
	}

}
