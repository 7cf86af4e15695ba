/*
 * Rejects every criterion it is asked about and adds no map-level step, so it never selects
 * anything.
 */
package nexus.ui.options;

class AggregateCoveredFilter extends FilterOptions.Filter {
	AggregateCoveredFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext ctxt) {
		// accepts never returns true for any context.
		return false;
	}
}
