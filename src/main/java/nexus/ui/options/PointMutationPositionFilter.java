/*
 * Selects point mutations at chosen positions. The kind must be the literal 1, and then the
 * inherited matchesPosition decides for the criterion.
 */
package nexus.ui.options;

class PointMutationPositionFilter extends FilterOptions.ValueFilter {

	PointMutationPositionFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// The kind check comes first, so matchesPosition runs only for kind-1 criteria.
		return (context.criterion.getKind() == 1)
					&& matchesPosition(context.criterion);
	}
}
