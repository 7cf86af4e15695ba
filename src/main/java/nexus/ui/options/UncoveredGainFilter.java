/*
 * Selects criteria that are poorly covered by context.regions. SegmentStats.coveragePercent is
 * computed over the regions of the criterion's chromosome between its min and max, and coverage of
 * exactly 50 still passes.
 */
package nexus.ui.options;

import genome.model.SegmentStats;

class UncoveredGainFilter extends FilterOptions.Filter {
	UncoveredGainFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Negative kinds are rejected first; the rest pass when region coverage of min..max on
		// their chromosome is at most 50 percent.
		if (context.criterion.getKind() < 0) return false;
		return SegmentStats.coveragePercent(context.regions.regionsOf(context.criterion.getChromosomeIndex()),
				context.criterion.getMin(), context.criterion.getMax()) <= 50;
	}

}
