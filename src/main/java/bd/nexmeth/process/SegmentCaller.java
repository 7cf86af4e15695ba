package bd.nexmeth.process;

import genome.model.RegionList;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.io.RegionMapper;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import app.nexus.process.LazyResult;
import app.nexus.process.Stage;
import app.ui.InputField;
import app.ui.SubProgress;
import app.ui.UiException;
import app.util.AppException;
import app.util.ArrayUtils;
import app.util.Pair;
import nexus.data.Sample;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Segments each chromosome into runs of regions whose local value distribution
 * does not differ significantly from the genome-wide distribution.
 */
public class SegmentCaller implements Stage {

	private final double scale;
	private final double windowSize;
	private final double threshold;

	public SegmentCaller(double scale, double windowSize, double threshold) {
		this.scale = scale;
		this.windowSize = windowSize;
		this.threshold = threshold;
	}

	/**
	 * Builds the per-chromosome segment values and the matching calls.
	 */
	private Pair<RegionMap<Double>,RegionMap<Integer>> buildMaps(RegionMap<Double> regions) {
		List<Integer> chromosomes = new ArrayList<>(regions.chromosomeIds());
		double[] referenceValues = SegmentStats.toValues(regions.allRegions());
		// Sorted once so every window can be compared against it by binary search.
		Arrays.sort(referenceValues);

		Map<Integer,RegionList<Double>> segmentChromosomes = new HashMap<>();
		Map<Integer,RegionList<Integer>> callChromosomes = new HashMap<>();
				
		for (Integer chromosomeId : chromosomes) {
			RegionList<Double> chromosomeRegions = regions.regionsOf(chromosomeId);

			RegionList<Double> segments = splitSegments(windowedKsStatistics(
					chromosomeRegions, referenceValues, scale), chromosomeRegions);
			segmentChromosomes.put(chromosomeId,segments);
			callChromosomes.put(chromosomeId,toIntegerRegions(segments));
		}
		
		return Pair.of(
				new RegionMap<Double>(segmentChromosomes),
				new RegionMap<Integer>(callChromosomes));
	}

	/**
	 * Marks every given region with a call value of 1.
	 */
	private RegionList<Integer> toIntegerRegions(RegionList<Double> regions) {
		RegionCollection collection = SegmentStats.newList();
		for (Region region : regions) {
			// Every segment gets a call of 1.
			collection.add(RegionFactory.createIntegerRegion(region.getLocation(), 1));
		}
		return collection.build();
	}

	/**
	 * Joins consecutive regions whose statistic is at or below the threshold
	 * into segments carrying the median value of the joined regions.
	 */
	private RegionList<Double> splitSegments(double[] statistics, RegionList<Double> regions) {
		RegionCollection collection = SegmentStats.newList();
		int i = 0;
		while (i < statistics.length) {
			// Regions above the threshold belong to no segment and get no call.
			if (statistics[i] > threshold) {
				++i;
				continue;
			}

			int j = i + 1;
			// A run also ends at a gap wider than windowSize between neighbouring regions, even
			// when the statistic stays at or below the threshold.
			while (j < statistics.length && statistics[j] <= threshold
					&& regions.get(j).getStart() - windowSize <= regions.get(j - 1).getEnd()) {
				// just advance indices
				++j;
			}

			double[] vs = new double[j - i];
			for (int k = 0; i + k < j; k++) {
				vs[k] = regions.get(i + k).getValue();
			}
			// The segment spans from the first region's start to the last region's end and takes
			// the median of their values.
			double windowValue = ArrayUtils.median(vs);
			collection.add(RegionFactory.createDoubleRegion(new GenomicRange(regions.get(i).getChromosome(),
					regions.get(i).getLocation().getStart(), regions.get(j - 1).getEnd()), windowValue));
			// j is one past the last used
			i = j;
		}

		return collection.build();
	}

	/**
	 * Computes, for each region, the KS value of the regions within
	 * halfWidth of it against the reference values.
	 */
	private static double[] windowedKsStatistics(RegionList<Double> regions, double[] referenceValues,
			double halfWidth) {
		int wLo = 0;
		int wHi = 0;

		double[] stats = new double[regions.size()];
		for (int i = 0; i < regions.size(); i++) {
			GenomicRange range = regions.get(i).getLocation();

			// build lo (incl) and hi (excl) indices on the window of regions
			while (regions.get(wLo).getEnd() < range.getStart() - halfWidth) {
				++wLo;
			}
			while (wHi < regions.size() && regions.get(wHi).getStart() < range.getEnd() + halfWidth) {
				++wHi;
			}

			// build local array of window data and sort
			double[] windowValues = new double[wHi - wLo];
			for (int j = 0; j < windowValues.length; j++) {
				windowValues[j] = regions.get(wLo + j).getValue();
			}
			Arrays.sort(windowValues);

			stats[i] = ksStatistic(windowValues, referenceValues);
		}

		return stats;
	}

	/**
	 * One-sided KS comparison of two sorted samples.
	 */
	private static double ksStatistic(double[] testSample, double[] relatedSample) {
		double maxDifference = 0;
		final double step1 = 1d / (testSample.length + 1);
		final double step2 = 1d / (relatedSample.length + 1);

		for (int i = 0; i < testSample.length; i++) {
			// Both samples must be sorted ascending. For a value absent from the reference, the
			// insertion point is the count of smaller reference values.
			int target = Arrays.binarySearch(relatedSample, testSample[i]);
			if (target < 0) {
				// insertion point
				target = -target - 1;
			}
			// Only positions where the reference fraction exceeds the test fraction count. For
			// example, with 9 reference values (step 0.1) and target 4, the reference fraction is
			// 0.45. With 4 test values (step 0.2) and i = 0, the test fraction is 0.1, giving a
			// difference of 0.35.
			maxDifference = Math.max((target + 0.5) * step2 - (i + 0.5) * step1, maxDifference);
		}
		// The result falls as the scaled distance grows, so small values mark windows far from the
		// reference.
		return scaledKs(maxDifference, testSample.length);
	}

	private static double scaledKs(double statistic, int n) {
		return kolmogorovSurvival(Math.sqrt(n) * statistic);
	}

	private static double ksSeriesCdf(double d) {
		double series = 0;
		for (int i = 1; i < 100; i++) {
			series += Math.exp(-(2 * i - 1) * (2 * i - 1) * Math.PI * Math.PI / (8 * d * d));
		}
		return 1 - Math.sqrt(2 * Math.PI) * series / d;
	}

	/**
	 * Tail probability of the Kolmogorov distribution, truncated series.
	 */
	private static double kolmogorovSurvival(double lambda) {
		double series = 0;
		double sign = -1;
		// 99 alternating terms, starting positive. At lambda 0 every term is ±1, so the result is
		// 2.
		for (int i = 1; i < 100; i++) {
			sign *= -1;
			series += sign * Math.exp(-2 * i * i * lambda * lambda);
		}
		return 2 * series;
	}

	@Override
	public boolean run(LazyResult result, Sample sample, Stage stage, InputField progress) throws UiException {
		RegionList<Double> series = result.getValues(sample, new SubProgress(progress, 0, 0.1));
		Pair<RegionMap<Double>,RegionMap<Integer>> maps = buildMaps(new RegionMap<Double>(series));
		
		try {
			sample.writeDoubles(maps.first, "segments");
		} catch (IOException exc) {
			throw new AppException(exc);
		}
		sample.saveRecords("calls", maps.second.allRegions(),RegionMapper.INTEGER_VALUE_TYPE);
		sample.removeData("callthresholds");

		return true;
	}

}
