/*
 * Accepts expression values whose score has the opposite sign to the kind of the segment covering
 * the value's min..max span. Values that fall outside every segment are accepted as well.
 */
package nexus.ui.options;

import genome.valregs.Region;
import genome.valregs.Score;

class InconsistentExpressionFilter extends FilterOptions.Filter {
	InconsistentExpressionFilter(FilterOptions options, String name, int filterType) {
		options.super(name, filterType);
	}

	@Override
	public boolean accepts(FilterOptions.FilterContext context) {
		// Without segments there is nothing to compare against, so nothing is accepted.
		if (context.segments == null) return false;
		// findRegion searches the segments using the target value's bounds, and a null result
		// means no segment covers the value.
		Region<Integer> r = FilterOptions.findRegion(context.segments, context.targetValue.getMin(), context.targetValue.getMax());
		if (r != null) {
			// The region kind is unboxed from Integer, so a null kind throws NullPointerException.
			int segKind = r.getKind();
			// The value is cast to Score, so any other type throws ClassCastException; for
			// example, kind 1 with score -0.4 is accepted, but kind 1 with 0.4 is not.
			float val = ((Score) context.targetValue.getValue()).getScore();
			// A zero score or zero kind never counts as opposing signs.
			return (segKind > 0 && val < 0 || segKind < 0 && val > 0);
		}
		// no segment found at this position
		return true;
	}
}
