/*
 * Turns per-region ratio values into piecewise-constant depth levels with a hidden-state
 * segmentation. When segments are ready, it histograms differences between consecutive ratios and
 * fits a zero-mean two-component Gaussian mixture to them by repeated posterior and variance
 * updates. That fit gives the single-value noise model, a symmetric value range and a grid
 * spacing. For each chromosome it then reads candidate values from the SegmentCaller, builds a
 * state grid around them, gives each state a shifted noise model plus a small uniform background,
 * and caches the resulting StateTable by those values. Decoding runs the table's SegmentPrior over
 * a ValueSource and replaces each run of one state with the median of its raw values; until
 * onSegmentsReady has run, toValues returns zeros.
 */
package app.nexus.process;

import genome.model.RegionList;
import app.segmentation.MeanAggregator;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import bd.cgh.segment.SegmentPrior;
import bd.cgh.segment.ThresholdCurves;
import bd.cgh.segment.ViterbiSegmenter;
import app.math.MixtureFunction;
import app.math.Gaussian;
import app.math.ShiftedFunction;
import app.math.UniformDistribution;
import app.math.UnivariateFunction;
import app.util.ArrayUtils;
import app.util.DoubleList;
import app.util.Numbers;
import app.util.Pair;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DensityStateModel extends MeanAggregator {
	private final SegmentCaller		source;					// source of per-sample state values
	private final double			selfWeight;				// self: simple Markov weighting
	/**
	 * Null until onSegmentsReady sees a non-zero range; toValues checks the bounds, not this
	 * field, before it is used.
	 */
	private UnivariateFunction			model;					// current emission function
	/**
	 * Set to plus and minus the largest absolute ratio, so the range is symmetric about 0; both
	 * stay 0 until onSegmentsReady runs.
	 */
	private double					lowerBound;				// emission lower bound
	private double					upperBound;				// emission upper bound
	/**
	 * Square root of the narrow component's variance; buildGrid uses it as the largest allowed
	 * step between neighbouring states.
	 */
	private double					bandwidth;
	/**
	 * Keyed by the value list alone, so identical value sets share one table, and a cached table
	 * keeps the model and bandwidth in effect when it was built.
	 */
	private Map<List<Double>, StateTable> tableCache;		// cache of state transition tables

	public DensityStateModel (double scale, double selfWeight, int window, SegmentCaller caller) {
		super(scale, window);
		this.source = caller;
		this.selfWeight = selfWeight;
		tableCache = new HashMap<List<Double>, StateTable>();
	}

	@Override
	protected void onSegmentsReady (RegionMap<Double> ratio) {
		// Resolution 100 with a clamp of 10 gives 2000 bins of width 0.01.
		Pair<double[],double[]> params = smoothedHistogram(ratio, 100);
		Pair<Double,Double> range = range(ratio);
		// With no regions, range returns +inf and -inf, making both bounds infinite.
		upperBound = Math.max(Math.abs(range.first), Math.abs(range.second));
		lowerBound = -upperBound;
		// When every value is 0 the model is skipped and upperBound stays 0, so toValues returns
		// zeros.
		if (lowerBound < upperBound)
			model = toModel(params);
		// The state grid is spaced by the noise of a single value (the narrow component).
		bandwidth = Math.sqrt(params.second[0]);
	}
	
	/**
	 * Writes the matrix transposed: output line c holds column c of every row, tab-separated; each
	 * row needs at least matrix[0].length entries.
	 */
	private static void writeMatrix (File output, double[][] matrix) throws IOException {
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(output)));
		for (int c=0; c<matrix[0].length; c++) {
			out.print(matrix[0][c]);
			for (int n=1; n<matrix.length; n++) {
				out.print('\t');
				out.print(matrix[n][c]);
			}
			out.println();
		}
		out.close();
	}
	
	// Estimates a bimodal Gaussian mixture from the ratio measurements
	private static Pair<double[],double[]> smoothedHistogram (RegionMap<Double> ratio, int resolution) {
		// Differences beyond the clamp of 10 land in the two end bins rather than being dropped.
		return kernelSmooth(binCounts(ratio, 10, resolution), resolution);
	}
	
	// Derives mixture weights and variances from a two-component fit of the histogram
	public static Pair<double[],double[]> kernelSmooth (double[] histogram, int resolution) {
		// The component with the larger fitted weight is treated as the narrow one.
		Pair<double[],double[]> componentParams = histogram(histogram, resolution);
		double weight1, var1, var2;
		if (componentParams.first[0] >= componentParams.first[1]) {
			// The square root undoes a squared weight: a fitted pair weight of 0.81 gives 0.9.
			weight1 = Math.sqrt(componentParams.first[0]);	// mixing weight
			// Halving turns the variance of a difference of two independent equally noisy values
			// into that of one value.
			var1 = componentParams.second[0] / 2;
			var2 = componentParams.second[1];
		} else {
			weight1 = Math.sqrt(componentParams.first[1]);
			var1 = componentParams.second[1] / 2;
			var2 = componentParams.second[0];
		}
		// Example: var2 0.05, weight1 0.9, var1 0.01 give 0.0475 - 0.009 = 0.0385, which exceeds
		// var1, so the result is weights {0.9, 0.1} and variances {0.01, 0.0385}.
		double var3 = (var2 * (1 + weight1) / 2) - weight1 * var1;
		if (var3 > var1)
			return Pair.of(new double[] { weight1, 1 - weight1 }, new double[] { var1, var3 });
		else {	// not unimodal
			// The fallback variance is the weight-averaged difference variance and is not halved.
			double var = componentParams.first[0] * componentParams.second[0] + componentParams.first[1] * componentParams.second[1];
			return Pair.of(new double[] { 1 }, new double[] { var });
		}
	}
	
	private static Pair<double[],double[]> histogram (double[] histogram, int resolution) {
		double intervalWidth = 1 / (double)resolution;
		double var0 = 0;
		for (int i=0; i<histogram.length; i++) {
			// Bin centres are offset by half a bin: with 2000 bins and resolution 100, bin 1000 is
			// centred at 0.005.
			double x = (i - histogram.length / 2 + 0.5) * intervalWidth;
			// var0 is the second moment about 0; all components keep mean 0 throughout the fit.
			var0 += histogram[i] * (x * x);
		}
		// model comp[0] as close to 0, comp[1] asymmetrically large, comp[2] as a fictitious hypothetically more variable component
		double[] weight0 = { 0.9, 0.09, 0.01 };	// initial weights
		double[] var = { 0.9 * var0, 3 * var0, 10 * var0 };	// initial variances
		// calibrate 3-component model
		refine(histogram, intervalWidth, weight0, var);
		// The returned two-component fit starts from fixed fractions of var0.
		weight0 = new double[] { 0.9, 0.1 };
		var = new double[] { 0.9 * var0, 3 * var0 };
		return refine(histogram, intervalWidth, weight0, var);
	}
	
	// Calibrates a Gaussian mixture model from the histogram using EM-like algorithm
	private static Pair<double[],double[]> refine (double[] histogram, double intervalWidth, double[] weight, double[] var) {
		// Clones so the caller's starting arrays are left unchanged.
		weight = weight.clone();
		var = var.clone();
		double[][] posterior = new double[weight.length][histogram.length];
		// A fixed 300 rounds with no convergence test; each round recomputes posteriors, then
		// re-estimates weights and variances from them.
		for (int iter=0; iter<300; iter++) {
			updateWeights(weight, var, intervalWidth, histogram, posterior);
			updateCenters(posterior, intervalWidth, histogram, weight, var);
		}
		return Pair.of(weight, var);
	}
	
	/**
	 * Updates weights and variances only. Because the histogram sums to 1 and each bin's
	 * posteriors sum to 1, the new weights sum to 1; a component with no posterior mass gets
	 * weight 0 and a NaN variance from 0/0.
	 */
	private static void updateCenters (double[][] posterior, double intervalWidth, double[] histogram, double[] weight, double[] var) {
		// now re-calibrate weights and variances
		for (int n=0; n<weight.length; n++) {
			double vn = 0, wn = 0;
			for (int i=0; i<histogram.length; i++) {
				double x = (i - histogram.length / 2 + 0.5) * intervalWidth;
				double wni = histogram[i] * posterior[n][i];
				vn += wni * x * x;
				wn += wni;
			}
			weight[n] = wn;
			var[n] = vn / wn;
		}
	}

	/**
	 * Fills posterior[n][i] with component n's share of bin i's centre, in proportion to weight
	 * times zero-mean density; weight and var are only read.
	 */
	private static void updateWeights (double[] weight, double[] var, double intervalWidth, double[] histogram, double[][] posterior) {
		for (int i=0; i<histogram.length; i++) {
			double x = (i - histogram.length / 2 + 0.5) * intervalWidth;
			double sum = 0;
			for (int n=0; n<weight.length; n++) {
				posterior[n][i] = gaussian(x, var[n]) * weight[n];
				sum += posterior[n][i];
			}
			// Far in the tails every density can underflow to 0, e.g. x = 5 with variance 0.01
			// gives exp(-1250); the bin then goes wholly to the widest component instead of
			// dividing by zero.
			if (sum == 0) {
				int m = ArrayUtils.argMaxDouble(var);	// class with largest spread
				for (int n=0; n<weight.length; n++)
					posterior[n][i] = 0;
				posterior[m][i] = 1;
			} else {
				for (int n=0; n<weight.length; n++)
					posterior[n][i] /= sum;				// normalize posterior
			}
		}
	}
	
	/** Zero-mean Gaussian density with specified variance; for computing component posteriors. */
	private static double gaussian (double x, double variance) {
		return Math.exp(- x * x / (2 * variance)) / Math.sqrt(2 * Math.PI * variance);
	}
	
	/** Computes range of values */
	private static Pair<Double,Double> range (RegionMap<Double> ratio) {
		// An empty map returns these starting infinities; NaN values fail both comparisons and are
		// skipped.
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (Region region : ratio.allRegions()) {
			double x = (Double) region.getValue();
			if (x < min)
				min = x;
			if (x > max)
				max = x;
		}
		return Pair.of(min, max);
	}

	// Computes normalized histogram of differences between consecutive finite ratios, clamped to [-maxValue, maxValue].
	private static double[] binCounts (RegionMap<Double> ratio, int maxValue, int resolution) {
		// 2 × 10 × 100 = 2000 bins, with a zero difference falling in bin 1000.
		double[] histogram = new double[2 * maxValue * resolution];
		int totalCount = 0;
		for (Integer chrom : ratio.chromosomeIds()) {
			RegionList<Double> chromRatio = ratio.regionsOf(chrom);
			int dataStart = 0;
			// Skips leading non-finite values so the first difference starts from a finite value.
			while (dataStart < chromRatio.size() && !Numbers.isFinite(chromRatio.get(dataStart).getValue()))
				dataStart++;
			if (dataStart < chromRatio.size()) {
				double prevValue = chromRatio.get(dataStart).getValue();
				for (int t=dataStart+1; t<chromRatio.size(); t++) {
					double value = chromRatio.get(t).getValue();
					// Non-finite values are skipped without moving prevValue, so the next finite
					// value is compared across the gap.
					if (Numbers.isFinite(value)) {	// counting here assumes regions are all of the same length
						// Example: prevValue 0.5 and value 0.25 give floor(25) = 25, so bin 1025.
						int bin = histogram.length / 2 + (int)(Math.floor((prevValue - value) * resolution));
						if (bin < 0)
							++histogram[0];
						else if (bin >= histogram.length)
							++histogram[histogram.length - 1];
						else
							++histogram[bin];
						totalCount++;
						prevValue = value;
					}
				}
			}
		}
		// Dividing by the number of counted pairs makes the bins sum to 1; with no pairs, every
		// bin becomes NaN from 0/0.
		for (int i=0; i<histogram.length; i++)
			histogram[i] /= totalCount;
		return histogram;
	}
	
	// Converts mixture parameters into a mixture model of zero-centred components
	public static UnivariateFunction toModel (Pair<double[],double[]> componentParams) {
		double[] weight = componentParams.first;
		double[] var = componentParams.second;
		UnivariateFunction comp[] = new UnivariateFunction[weight.length];
		for (int i=0; i<weight.length; i++)
			comp[i] = new Gaussian(0, var[i]);
		return new MixtureFunction(weight, comp);
	}
	
	/**
	 * Each state's emission mixes the base model offset by the state value, with weight 1 -
	 * busyWeight, and a uniform over the bounds, with weight busyWeight, so values far from a
	 * state still score under it.
	 */
	public static List<UnivariateFunction> buildStates (UnivariateFunction model, double[] states, double lowerBound, double upperBound,
			double busyWeight, double busyError) {
		UnivariateFunction[] state = new UnivariateFunction[states.length];
		double[] noiseWeights = new double[] { 1 - busyWeight, busyWeight };
		UniformDistribution noiseModel = new UniformDistribution(lowerBound, upperBound);
		for (int i=0; i<states.length; i++)
			state[i] = new MixtureFunction(noiseWeights, new ShiftedFunction(model, states[i]), noiseModel);
		return Arrays.asList(state);
	}

	@Override
	/**
	 * Returns depth state along the genome as a function of the input ratios
	 */
	protected double[] toValues (RegionList<Double> data) {
		// The chromosome is taken from the first value, so all values must lie on one chromosome.
		if (data.size() > 0) {
			// Before onSegmentsReady, or when every value is 0, the bounds are both 0 and no model
			// exists, so the result is zeros of the input length.
			if (lowerBound >= upperBound)
				return new double[data.size()];
			// segment signal using the sample's state table
			StateTable transTable = lookup(data.get(0).getRegion().getChromosomeName());
			// No finite candidate values gives an empty array, not one value per input.
			if (transTable == null)
				return new double[0];
			return transTable.segment(data);
		} else
			return new double[0];
	}

	/** Returns a state transition table for the sample's state values */
	private StateTable lookup (String chromosome) {
		// Candidate values may include non-finite entries; sortedUnique discards them here and in
		// buildGrid.
		double[] ratios = source.readValues(chromosome);
		// No finite values count as no values, and the chromosome gets no segments.
		if (ratios == null || sortedUnique(ratios).length == 0)
			return null;
		// List equality makes reads with the same values in the same order hit the same entry.
		List<Double> lookupKey = new DoubleList(ratios);
		StateTable table = tableCache.get(lookupKey);
		if (table == null) {
			double[] states = buildGrid(ratios, bandwidth);
			List<UnivariateFunction> emissionModels = buildStates(model, states, lowerBound, upperBound, 1E-4, 0.30);
			table = new StateTable(states, selfWeight, emissionModels);
			tableCache.put(lookupKey, table);
		}
		return table;
	}

	/**
	 * First pass adds 0, points a quarter of the local gap either side of each distinct value,
	 * midpoints between neighbours, and half-gap extensions past both ends; the second pass fills
	 * any step wider than bandwidth. For {0, 1} with bandwidth 0.1 the first pass gives -0.5,
	 * -0.05, 0, 0.05, 0.5, 0.75, 1.25, 1.5.
	 */
	public static double[] buildGrid (double[] ratios, double bandwidth) {
		double[] breakPoints = sortedUnique(ratios);				// these are interval breakpoints
		if (breakPoints.length == 0)
			return new double[0];
		else if (breakPoints.length == 1)
			return new double[] { breakPoints[0] - 0.1, breakPoints[0] + 0.1 };
		DoubleList stateList = new DoubleList();
		stateList.appendValue(0);					// force the presence of the 0 value
		for (int i=0; i<breakPoints.length; i++) {
			// The first value's gap is capped at 2 × bandwidth; the last value uses its lower
			// neighbour's gap alone.
			double gap = 2 * bandwidth;
			if (i > 0)
				gap = breakPoints[i] - breakPoints[i-1];
			if (i < breakPoints.length - 1)
				gap = Math.min(gap, breakPoints[i+1] - breakPoints[i]);
			stateList.appendValue(breakPoints[i] - gap / 4);
			stateList.appendValue(breakPoints[i] + gap / 4);
		}
		stateList.appendValue(breakPoints[0] - (breakPoints[1] - breakPoints[0]) / 2);
		for (int i=1; i<breakPoints.length; i++)
			stateList.appendValue((breakPoints[i] + breakPoints[i-1]) / 2);
		stateList.appendValue(breakPoints[breakPoints.length-1] + (breakPoints[breakPoints.length-1] - breakPoints[breakPoints.length-2]) / 2);
		breakPoints = sortedUnique(stateList.copyData());			// now the new breakpoints
		stateList = new DoubleList();
		stateList.appendValue(breakPoints[0]);
		for (int i=1; i<breakPoints.length; i++) {
			double gap = breakPoints[i] - breakPoints[i-1];
			if (gap > bandwidth) {
				// ceil(gap / bandwidth - 1) keeps each step at most bandwidth: a gap of 0.45 with
				// bandwidth 0.1 gets 4 rungs 0.09 apart.
				int rungCount = (int)Math.ceil((breakPoints[i] - breakPoints[i-1]) / bandwidth - 1);
				double rungGap = gap / (rungCount + 1);
				for (int r=1; r<=rungCount; r++)
					stateList.appendValue(breakPoints[i-1] + rungGap * r);
			}
			stateList.appendValue(breakPoints[i]);
		}
		System.err.println("stateCount = " + stateList.size());
		return stateList.copyData();
	}

	/**
	 * Same first pass as buildGrid without rung filling; both end values use their one neighbour's
	 * gap because the start gap is infinite. The array holds 1 + 2n + 1 + (n - 1) + 1 = 3n + 2
	 * points before duplicates are removed.
	 */
	public static double[] edgePoints (double[] ratios) {
		double[] breakPoints = sortedUnique(ratios);
		if (breakPoints.length == 0)
			return new double[0];
		else if (breakPoints.length == 1)
			return new double[] { breakPoints[0] - 0.1, breakPoints[0] + 0.1 };
		// otherwise first get interval sizes
		double[] edges = new double[2 + 3 * breakPoints.length];
		int edgeCount = 0;
		edges[edgeCount++] = 0;					// force the presence of the 0 value
		for (int i=0; i<breakPoints.length; i++) {
			double gap = Double.POSITIVE_INFINITY;
			if (i > 0)
				gap = breakPoints[i] - breakPoints[i-1];
			if (i < breakPoints.length - 1)
				gap = Math.min(gap, breakPoints[i+1] - breakPoints[i]);
			edges[edgeCount++] = breakPoints[i] - gap / 4;
			edges[edgeCount++] = breakPoints[i] + gap / 4;
		}
		edges[edgeCount++] = breakPoints[0] - (breakPoints[1] - breakPoints[0]) / 2;
		for (int i=1; i<breakPoints.length; i++)
			edges[edgeCount++] = (breakPoints[i] + breakPoints[i-1]) / 2;
		edges[edgeCount++] = breakPoints[breakPoints.length-1] + (breakPoints[breakPoints.length-1] - breakPoints[breakPoints.length-2]) / 2;
		return sortedUnique(edges);
	}

	private static double[] sortedUnique (double[] values) {
		// Clones so the caller's array is not reordered.
		values = values.clone();
		Arrays.sort(values);
		double[] uniqueValues = new double[values.length];
		int uniqueCount = 0;
		// NaN is unequal to everything, so the first finite value is always kept; after sorting,
		// only adjacent equal values and non-finite values are dropped.
		double lastValue = Double.NaN;			// unlikely duplicated value
		for (int i=0; i<values.length; i++)
			if (Numbers.isFinite(values[i]) && values[i] != lastValue) {
				uniqueValues[uniqueCount++] = values[i];
				lastValue = values[i];
			}
		double[] returnValues = new double[uniqueCount];
		System.arraycopy(uniqueValues, 0, returnValues, 0, uniqueCount);
		return returnValues;
	}
	
	/**
	 * Holds the state grid with its transition prior and the emission lookup built from per-state
	 * models; one instance serves every chromosome with the same values.
	 */
	private static class StateTable {
		public final double[] states;
		public final SegmentPrior kernel;
		public final ThresholdCurves interpolator;
		
		StateTable (double[] states, double selfWeight, List<UnivariateFunction> emissionModels) {
			this.states = states;
			// Scales the self weight by the number of other states and maps it into [0, 1):
			// selfWeight 10 with 21 states gives 200, passed as 200/201, about 0.995.
			double weight = selfWeight * (states.length - 1);
			this.kernel = new SegmentPrior(states, weight / (weight + 1));
			// Spans the lowest to highest grid state, with the emission models given in grid
			// order.
			interpolator = new ThresholdCurves(states[0], states[states.length-1], 100, emissionModels);
		}
		
		/**
		 * Generates segmentation with median values over each segment of the Viterbi path
		 * @param values  vector of values to be segmented
		 */
		public double[] segment (RegionList<Double> values) {
			// The second element of decodeAuto's result supplies one state index per position.
			int[] states = kernel.decodeAuto(new ValueSource(interpolator, values)).second;
			double[] segmentValues = new double[states.length];
			int segStart = 0;
			while (segStart < states.length) {
				// A run continues while the decoded state index stays the same; each run becomes
				// one segment.
				int segEnd = segStart + 1;
				while (segEnd < states.length && states[segStart] == states[segEnd])
					segEnd++;
				double[] segmentResponses = new double[segEnd - segStart];
				for (int t=0; t<segmentResponses.length; t++)
					segmentResponses[t] = values.get(segStart + t).getValue();
				// The segment level is the median of the raw inputs, not the grid state's value.
				double segmentValue = ArrayUtils.median(segmentResponses);
				for (int t=0; t<segmentResponses.length; t++)
					segmentValues[segStart + t] = segmentValue;
				segStart = segEnd;
			}
			return segmentValues;
		}
	}

	// Emission model of a signal to log-ratio array
	protected static class ValueSource implements ViterbiSegmenter.EmissionModel {		
	    private final RegionList<Double> values;
	    private final ThresholdCurves table;
	    
	    ValueSource (ThresholdCurves table, RegionList<Double> values) {
	        this.values = values;
	        this.table = table;
	    }

	    @Override
	    public void emit(double[] result, int position) {
	    	// Adds onto result rather than overwriting it; result must be no longer than the
	    	// looked-up array.
	    	double[] resp = table.lookup(values.get(position).getValue());
	        for (int i=0; i<result.length; i++)
	            result[i] += resp[i];
	    }

	    @Override
	    public int length () {
	    	return values.size();
	    }
	}
}
