/*
 * Segments paired-value region tracks, per chromosome, into runs with a smoothed first value and a
 * second-value level. Once the aggregator hands over every value region, onSegmentsReady fits
 * shared models: twelve second-value components over [0,1], a first-value range, and a density of
 * steps between neighbouring first values. segmentGroup then gets a SegmentSampler for the group's
 * chromosome, decodes a state path through a ChainPotential, and turns each run of equal states
 * into pairs. onSegmentsReady must run before segmentGroup, since samplerFor reads densityModel,
 * range and histogram. Samplers are cached by the chromosome's exact value array.
 */
package app.nexus.process;

import genome.model.RegionList;
import app.segmentation.PairAggregator;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.SegmentStats;
import bd.cgh.segment.ChainPotential;
import bd.cgh.segment.ThresholdCurves;
import bd.cgh.segment.ValuePair;
import app.math.MixtureFunction;
import app.math.Gaussian;
import app.math.UniformDistribution;
import app.math.UnivariateFunction;
import app.util.ArrayUtils;
import app.util.DoubleList;
import app.util.Numbers;
import app.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.floor;
import static java.lang.Math.max;
import static java.lang.Math.min;

public class ProfileScorer extends PairAggregator {
	
	final SegmentContext owner;
	/**
	 * Five second-value levels from buildGrid; they centre the mixture components and are the
	 * edges that decoded states map back to.
	 */
	final double[] gridPoints; 
	/**
	 * Keyed by the list of values read for a chromosome, so chromosomes with equal value arrays
	 * share one sampler.
	 */
	final Map<List<Double>, SegmentSampler> cache;
	
	/**
	 * Curves for the second values, shared by every sampler as gridB.
	 */
	ThresholdCurves histogram;
	// False while the B-allele values weigh nothing (see buildComponents).
	boolean allelic;
	UnivariateFunction densityModel;
	/**
	 * Bounds the first-value states to [-range, range]: at most 10, and 0.1 when no finite first
	 * value differs from zero.
	 */
	double range;
	
	public ProfileScorer(SegmentContext owner) {
		super(1000 * owner.region.frequency, owner.region.count);
		this.owner = owner;
		this.gridPoints = buildGrid(this.owner.region.minorFrequency);
		
		cache = new HashMap<List<Double>, SegmentSampler>();
	}
	
	/**
	 * Midpoints of n equal slices of [min, 0.5]; for min 0.1 the step is 0.08 and the grid is
	 * 0.14, 0.22, 0.30, 0.38, 0.46.
	 */
	private static double[] buildGrid(double min) {
		int n = 5;
		double step = (0.5-min)/n;
		double[] grid = new double[n];
		for (int i=0; i<n; i++) grid[i] = min + step*(i+.5);
		
		return grid;
	}
	
	/**
	 * Walks each chromosome's second values in order, folded to [0, 0.5], and sums squared
	 * differences between successive values that lie inside (min, 1-min).
	 */
	private static double meanSquaredStepInBand(RegionMap<ValuePair> regions, double min) {
		double sumMediumSE = 0, countMediumSE = 0;
		double max = 1-min;
		for (Integer chrId : regions.chromosomeIds()) {
			RegionList<ValuePair> chrRegions = regions.regionsOf(chrId);
			
			int i=0;
			while (i<chrRegions.size() && !(min < chrRegions.get(i).getValue().second && chrRegions.get(i).getValue().second < max)) i++;
			if (i < chrRegions.size()) {
				// Folding makes 0.8 and 0.2 both 0.2, so values either side of 0.5 are compared
				// alike.
				double last = .5-abs(.5-chrRegions.get(i).getValue().second);
				i++;
				while (i<chrRegions.size()) {
					double now = 0.5-abs(.5-chrRegions.get(i).getValue().second);
					// A folded value never exceeds 0.5, so for min below 0.5 this tests only min <
					// now; values outside the band are skipped without resetting last.
					if (min < now && now < max) {
						sumMediumSE += (last-now)*(last-now);
						countMediumSE++;
						last = now;
					}
					i++;
				}
			}
		}
		// Half the mean squared step between band values; NaN when no chromosome holds two of them.
		sumMediumSE /= 2*countMediumSE;
		
		return sumMediumSE;
	}
	
	/**
	 * Fraction of finite second values whose folded value is at most max; NaN when no second value
	 * is finite.
	 */
	private static double fractionBelow(RegionMap<ValuePair> regions, double max) {
		double sumMediumCount = 0, countMediumCount = 0;
		for (Region<ValuePair> r : regions.allRegions()) {
			double val = r.getValue().second;
			if (Numbers.isFinite(val)) {
				countMediumCount++;
				if (val > .5) val = 1-val;
				if (val <= max) sumMediumCount++; 
			}
		}
		double mediumCountBelow = sumMediumCount/countMediumCount;
		
		return mediumCountBelow;
	}

	@Override
	protected void onSegmentsReady(RegionMap<ValuePair> valueRegions) {
		double minImpureness = owner.region.minorFrequency; 
		
		List<UnivariateFunction> components = buildComponents(valueRegions, gridPoints, minImpureness);
		// Only a positive spread sets allelic; zero and NaN both leave it false.
		allelic = meanSquaredStepInBand(valueRegions, minImpureness) > 0;

		histogram = new ThresholdCurves(0, 1, 200, components);
		range = min(10, maxAbsValue(valueRegions));
		if (range == 0) range = 0.1;
		densityModel = buildHistogramDensity(valueRegions);
	}
	
	private static UnivariateFunction buildHistogramDensity(RegionMap<ValuePair> regions) {
		final int bins = 100;
		Pair<double[], double[]> fit = DensityStateModel.kernelSmooth(histogramOf(regions, 10, bins), bins);
		// The switch costs of newBinModel hold for emissions of half the fitted variance.
		for (int i = 0; i < fit.second.length; i++)
			fit.second[i] /= 2;
		return DensityStateModel.toModel(fit);
	}
	
	private static double maxAbsValue(RegionMap<ValuePair> regions) {
		double maxAbs = 0;
		for (Region<ValuePair> r : regions.allRegions()) {
			double val = r.getValue().first;
			if (Numbers.isFinite(val)) maxAbs = max(abs(val), maxAbs);
		}
		return maxAbs;
	}
	
	/**
	 * Returns 2*(interiorPoints.length+1) functions of the second value, in the order that
	 * SegmentSampler decodes states.
	 */
	private static List<UnivariateFunction> buildComponents(RegionMap<ValuePair> valueRegions, 
			double[] interiorPoints, double minImpureness) {

		double noiseMedium = meanSquaredStepInBand(valueRegions, minImpureness);
		// Without a spread of B-allele values in the band (no chromosome with two of them) every
		// component is 1, so the B-allele values weigh nothing, and the segments take none (see
		// summarizeRun), as in a sample without them.
		if (!(noiseMedium > 0)) return Collections.nCopies(2*(interiorPoints.length+1), x -> 1);
		double noiseLarge = fractionBelow(valueRegions, minImpureness);
		double back = .005;
		
		// Index 2i is the mixture around interiorPoints[i], index 2i+1 the background component,
		// and the last two the noise component.
		List<UnivariateFunction> components = new ArrayList<>(2*(interiorPoints.length+1));
		
		UnivariateFunction useComponent = buildBackgroundComponent(minImpureness, back);
			
		for (int i=0; i<interiorPoints.length; i++) {
			components.add(buildMixtureComponent(interiorPoints[i], noiseMedium, noiseLarge, minImpureness, back));
			components.add(useComponent);
		}
		
		useComponent = buildNoiseComponent(back);
		components.add(useComponent);
		components.add(useComponent);
		
		return components;
	}
	
	/**
	 * With noiseMedium 0.005 the weights are 0.98505 and 0.01495, summing to 1.
	 */
	private static UnivariateFunction buildNoiseComponent(double noiseMedium) {
		UnivariateFunction randomLow = new UniformDistribution(0.1, .5);
		UnivariateFunction randomHigh = new UniformDistribution(0, .5);
		
		return new MixtureFunction(new double[] {.99*(1-noiseMedium), .01*(1-noiseMedium)+noiseMedium}, randomLow, randomHigh);
	}
	
	/**
	 * Clamps penalty to 0.5. With n 120 and penalty 0.01: minSize is 50 and garbageBinValue is
	 * 0.01/(118+50+100), about 3.7e-5, giving a first value near 1.9e-3.
	 */
	private static ChainPotential newBinModel(int n, double penalty) {
		if (penalty >= .5) penalty = .5;
		
		double minSize = Math.min(.5/penalty, 100);
		double garbageBinValue = penalty/(n-2+minSize+1/penalty);
		ChainPotential segments = new ChainPotential(n, minSize*garbageBinValue, garbageBinValue);
		
		return segments;
	}
	
	private static UnivariateFunction buildMixtureComponent(double weightHighImpurity, 
			double noiseMedium, double noiseLarge, double noiseSmall, double back) {
		
		// Weights sum to 1: back is spread over [0, 0.5], and the rest is split by noiseLarge
		// between the low uniform and the Gaussian at the grid point.
		UnivariateFunction useImpurity = new Gaussian(weightHighImpurity, noiseMedium / 2);
		UnivariateFunction randomLow = new UniformDistribution(0, noiseSmall);
		UnivariateFunction randomHigh = new UniformDistribution(0, .5);
		
		UnivariateFunction useComponent = new MixtureFunction(
				new double[] {(1-back)*(1-noiseLarge), (1-back)*noiseLarge, back}, 
				useImpurity, randomLow, randomHigh);
		
		return useComponent;
	}
	
	private static UnivariateFunction buildBackgroundComponent(double noiseSmall, double noiseMedium) {
		UnivariateFunction randomLow = new UniformDistribution(0, noiseSmall);
		UnivariateFunction randomHigh = new UniformDistribution(0, .5);
		
		UnivariateFunction useComponent = new MixtureFunction(
				new double[] {1-noiseMedium, noiseMedium}, 
				randomLow, randomHigh);
		
		return useComponent;
	}
	
	@Override
	protected RegionList<ValuePair> segmentGroup(RegionList<ValuePair> regions,
			double lowerBound, double upperBound) {
		// The sampler is chosen by the chromosome of the group's first region, so the group must
		// hold at least one region.
		SegmentSampler sampler = samplerFor(regions.get(0).getRegion().getChromosomeName());
		if (sampler == null) return SegmentStats.newEmpty();
		
		List<ValuePair> segments = sampler.sample(regions);
		if (segments.size() > 0) return buildRegions(regions, segments, lowerBound, upperBound);
		return SegmentStats.newEmpty();
	}
	
	@Override
	protected ValuePair summarizeRun(RegionList<ValuePair> track, List<ValuePair> smoothed, int start, int end) {
		ValuePair run = super.summarizeRun(track, smoothed, start, end);
		// Without allelic spread the second value of each run is dropped to NaN.
		return allelic ? run : new ValuePair(run.first, Double.NaN);
	}
	
	private SegmentSampler samplerFor(String chrId) {
		double[] vals = owner.caller.readValues(chrId);
		// No finite values means no sampler, and the chromosome gets no segments.
		if (vals == null || DensityStateModel.edgePoints(vals).length == 0) return null;
		
		// Lists compare by their elements, so equal value arrays find the same cached sampler.
		DoubleList key = new DoubleList(vals);
		SegmentSampler sampler = cache.get(key);
		
		if (sampler != null) return sampler;
		
		double[] sortedVals = DensityStateModel.edgePoints(vals);
		List<UnivariateFunction> states = DensityStateModel.buildStates(
				densityModel, sortedVals, -range, range, 1e-4, 0.3);
		
		// The sampler uses ceil(range) as its first-value bound, so range 0.1 gives the interval
		// [-1, 1].
		sampler = new SegmentSampler(sortedVals, owner.region.rate, states, (int)ceil(range), gridPoints, histogram);
		cache.put(key, sampler);
		
		return sampler;
	}
	
	/**
	 * Builds a normalised histogram of differences prev-now between successive finite first
	 * values, with diffBins bins per unit over [-maxDiff, maxDiff).
	 */
	private static double[] histogramOf(RegionMap<ValuePair> avgs, int maxDiff, int diffBins) {
		// get diff signal density function
		double[] diffCounts = new double[2*maxDiff*diffBins];
		
		int diffNum = 0;
		for (Integer chrId : avgs.chromosomeIds()) {
			RegionList<ValuePair> chr = avgs.regionsOf(chrId);
			
			int j=0;
			while (j<chr.size() && !Numbers.isFinite(chr.get(j).getValue().first)) j++;
			if (j<chr.size()) {
				double prev = chr.get(j).getValue().first;
				j++;
				while (j<chr.size()) {
					double now = chr.get(j).getValue().first;
					if (Numbers.isFinite(now)) {
						// For prev 1.234, now 1.0 and 100 bins per unit: 1000 + floor(23.4) gives
						// bin 1023; differences beyond ±10 land in the end bins.
						int binIndex = diffCounts.length/2 + (int)floor((prev-now)*diffBins);
						if (binIndex < 0) diffCounts[0]++;
						else if (binIndex >= diffCounts.length) diffCounts[diffCounts.length-1]++;
						else diffCounts[binIndex]++;
						diffNum++;
						prev = now;
					}
					j++;
				}
			}
		}
		
		for (int i=0; i<diffCounts.length; i++) {
			// When no chromosome has two finite first values, diffNum is 0 and every bin becomes
			// NaN.
			diffCounts[i] /= diffNum;
		}
		return diffCounts;
	}
	
	/**
	 * Holds one chromosome's candidate first values and a chain over states that pair a value
	 * index with one of the second-value components.
	 */
	private static class SegmentSampler {
		final double[] values, edges;
		final ChainPotential table;
		final ThresholdCurves gridA, gridB;
		
		SegmentSampler(double[] points, double ratio, List<UnivariateFunction> states, 
				int range, double[] gridEdges, ThresholdCurves _gridB) {
			
			values = points;
			edges = gridEdges;
			// One state per value and component; for 10 values and 5 edges that gives 10*12 = 120
			// states.
			table = newBinModel(values.length*2*(edges.length+1), ratio);
			gridA = new ThresholdCurves(-range, range, 200, states);
			gridB = _gridB;
		}
		
		public List<ValuePair> sample(RegionList<ValuePair> reg) {
			
			// The decoded path holds one state per region of reg, in order.
			int[] path = table.decodeAuto(new ChainPotential.Evaluator(gridA, gridB, reg)).second;
			if (path.length > 0) return toSegmentsByRun(path, reg);
			else return new ArrayList<>();
		}
		
		// a state index encodes the value index, the edge index and the bin direction
		private List<ValuePair> toSegments(int[] sample) {
			List<ValuePair> segments = new ArrayList<>(sample.length);
			int spacer = 2*(edges.length+1);
			for (int i=0; i<sample.length; i++) {
				// With spacer 12, state 29 gives value index 2, remainder 5, binDir 1 and edge 0;
				// state 34 gives remainder 10, edge index 5 and edge 0.9.
				int valIndex = sample[i]/spacer;
				int edgeIndex = (sample[i]%spacer);
				int binDir = edgeIndex%2;
				edgeIndex /= 2;
				
				double edge;
				if (edgeIndex == edges.length) edge = .9;
				else if (binDir == 1) edge = 0;
				else edge = edges[edgeIndex];
				
				segments.add(new ValuePair(values[valIndex], edge));
			}

			return segments;
		}
		
		/**
		 * Decodes edges as toSegments does, but replaces the state's value with the median of the
		 * original first values over each run of identical states.
		 */
		private List<ValuePair> toSegmentsByRun(int[] sample, RegionList<ValuePair> reg) {
			int spacer = 2*(edges.length+1);
			List<ValuePair> segments = new ArrayList<>(sample.length);
			
			int i=0;
			while (i < sample.length) {
				// A run ends where the state changes, so the value index and the edge index both
				// split runs.
				int j=i+1;
				while (j<sample.length && sample[i] == sample[j]) j++;
				
				double[] originalVals = new double[j-i];
				for (int k=0; k<originalVals.length; k++) {
					originalVals[k] = reg.get(i+k).getValue().first;
				}
				
				int edgeIndex = (sample[i]%spacer);
				int binDir = edgeIndex%2;
				edgeIndex /= 2;
				
				double edge;
				if (edgeIndex == edges.length) edge = .9;
				else if (binDir == 1) edge = 0;
				else edge = edges[edgeIndex];
				
				// Every region in the run gets the same pair, so the output has one pair per path
				// entry.
				double medVal = ArrayUtils.median(originalVals);
				for (int k=0; k<originalVals.length; k++) {
					segments.add(new ValuePair(medVal, edge));
				}
				
				i = j;
			}
			return segments;
		}
	}
}
