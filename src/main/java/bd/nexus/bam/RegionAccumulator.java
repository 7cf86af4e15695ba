/*
 * Averages one parameter over a Bin. The constructor clips the parameter's span of the bin to
 * 1..chrSize and wraps it as start and end EdgePoints, and accumulate adds numerator and
 * denominator counts. finish stores sumNum / length in the bin's paramIndex slot when sumDen /
 * length is below 0.4, otherwise NaN.
 */
package bd.nexus.bam;

class RegionAccumulator {
	
	//
	// Public Methods
	//
	
	RegionAccumulator(
			final Bin region, final int paramIndex,
			final Word parameter, final int chrSize) {
		this.region = region;
		this.paramIndex = paramIndex;
		int s = parameter.startOf(region);
		int e = parameter.endOf(region);
		if (s < 1) s = 1;
		if (e > chrSize) e = chrSize;
		// A span lying wholly outside 1..chrSize ends with start after end and is rejected.
		if (s > e) {
			throw new IllegalStateException("start > end: " + s + " > " + e);
		}
		start = new EdgePoint(true, s);
		end = new EdgePoint(false, e);
	}
	
	
	void accumulate(final int num, final int den) {
		sumNum += num;
		sumDen += den;
	}
	
	
	void finish() {
		// Because start is stored one lower, this is the inclusive length: span 101..200 gives 200
		// - 100 = 100.
		final double range = (double) (end.position - start.position);
		final double percentMappability = sumDen / range;
		final double mappability =
				(percentMappability < 0.4) ? sumNum / range :
				Double.NaN;
		region.setValue(paramIndex, mappability);
	}
	
	
	//
	// Inner Classes
	//
	
	class EdgePoint implements Comparable<EdgePoint> {
		private EdgePoint(final boolean isStart, final int position) {
			this.isStart = isStart;
			this.position = isStart ? position - 1 : position;
		}
		
		/**
		 * Lets code holding only an EdgePoint reach the accumulator it belongs to.
		 */
		RegionAccumulator getOwner() { return RegionAccumulator.this; }
		
		@Override
		public int compareTo(final EdgePoint that) {
			int result = this.position - that.position;
			// At equal positions an end sorts before a start; with starts stored one lower, a span
			// ending at 100 precedes one starting at 101.
			if (result == 0 && this.isStart != that.isStart) {
				result = this.isStart ? 1 : -1;
			}
			return result;
		}
		
		final boolean isStart;
		final int position;
	}
	
	
	//
	// Private Members
	//
	
	private final Bin region;
	private final int paramIndex;
	
	final EdgePoint start;
	final EdgePoint end;
	
	private int sumNum = 0;
	private int sumDen = 0;
}
