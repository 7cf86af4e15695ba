/*
 * Scores recurring copy-number gains and losses across samples and reports the significant peaks,
 * as GISTIC scores. Each sample's segments are split into a gain profile and a negated loss
 * profile. A per-chromosome index of probe positions is built from all samples, and buildResult
 * then runs once for each direction. buildResult turns a null distribution, made by convolving
 * per-sample value histograms, into a score-to-q-value map against the summed observed profile. It
 * then repeatedly takes the highest summed score, records a peak and subtracts the contributing
 * runs until the q-value reaches the 0.25 cutoff. A StagePlayer reports progress, and an input
 * field whose isEditable() returns true aborts the work with an AppException between steps.
 */
package bd.nexus.significance;

import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import app.math.Convolution;
import bd.nexus.settings.OncoSnpSettings;
import nexus.data.Sample;
import app.ui.InputField;
import app.ui.StagePlayer;
import app.util.AppException;
import app.util.ArrayUtils;
import app.util.DoubleList;
import app.util.IntArrayList2;
import app.util.Pair;
import app.util.ValueMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Computes GISTIC scores and peaks for the gains and losses of a set of samples.
 */
public class GisticScorer {

	// Maps a score to a q-value using a step function.
	public static class QValueMap {
		/**
		 * xs holds score thresholds, which must be ascending for Collections.binarySearch in
		 * qValueAt; ys holds the q-value at each threshold.
		 */
		DoubleList xs, ys;
		
		public QValueMap(DoubleList xs, DoubleList ys) {
			if (xs.size() != ys.size()) {
				throw new IllegalArgumentException();
			}
			
			this.xs = xs;
			this.ys = ys;
			
			this.xs.trimToSize();
			this.ys.trimToSize();
		}
		
		/**
		 * Returns the q-value of the greatest threshold not above d. With xs=[0,2,5] and
		 * ys=[1,0.4,0.1], d=3 is not found, binarySearch returns -3, i becomes 1 and 0.4 is
		 * returned; any d below xs[0] returns ys[0].
		 */
		public double qValueAt(double d) {
			int i = Collections.binarySearch(xs, d);
			if (i < 0) {
				i = -i - 2;
			}
			
			if (i < 0) {
				return ys.get(0);
			} else {
				double ret = ys.get(i);
				// Zero entries come from scores past the null histogram's range in buildQValueMap,
				// where countAt returns 0; one tenth of the preceding entry replaces them, which
				// needs i of at least 1.
				if (ret == 0) {
					// use a tenth of the previous value instead of zero
					ret = ys.get(i - 1) / 10;
				}
				
				return ret;
			}
		}
	}

	/**
	 * One reported peak: regionStart and regionEnd span the plateau of the maximal summed score,
	 * and peakStart and peakEnd are the bounds from peakBounds, all converted from indices to
	 * breakpoint positions.
	 */
	public static class Peak {
		public double qValue;
		public double score;
		
		/**
		 * buildResult sets this to the chromosome loop index.
		 */
		public int sampleIndex;
		public int regionStart, regionEnd;
		public int peakStart, peakEnd;
	}
	
	public static class GisticResult {
		public List<Peak> peaks;
		/**
		 * Sum of all input profiles; its maximum gives peakQValue.
		 */
		public SampleProfile profile;		
		public List<SampleProfile> inputs;
		public QValueMap qValues;
		
		public double peakQValue() {
			return qValues.qValueAt(profile.maxValue());
		}
	}
	
	public static class SampleData {
		public final Sample source;
		public final SampleProfile segments;
		public final SampleProfile gains;
		public final SampleProfile losses;
		
		/**
		 * Values at or above gainThreshold go into gains unchanged, and values below lossThreshold
		 * go into losses negated, so both profiles are positive and are scored the same way.
		 * Values in between appear only in segments. Read failures are rethrown as AppException.
		 */
		SampleData(Sample s, double lossThreshold, double gainThreshold) {
			source = s;
			try {
				String processingType = source.getProcessingType();
				RegionMap<Double> regions = source.readDoubles("segments");
				
				// convert to log2 values if needed
				if ("Affymetrix MIP".equals(processingType) || 
					OncoSnpSettings.NAME.equals(processingType)) {
							
					// Multiplying by 1/log10(2) turns log10 values into log2 values, e.g. 0.30103
					// becomes about 1.0.
					regions = regions.mapValues(new ValueMapper<Double, Double>() {
						private double scale = 1 / Math.log10(2);
						
						@Override
						public Double apply(Double t) {
							return t * scale;
						}
					});
					
				}
				
				segments = new SampleProfile(regions);
				
				RegionCollection g = SegmentStats.newList();
				RegionCollection l = SegmentStats.newList();
				for (Region<Double> r: regions.allRegions()) {
					double v = r.getValue();
					if (v >= gainThreshold) {
						g.add(r);
					} else if (v < lossThreshold) {
						l.add(RegionFactory.createDoubleRegion(r.getRegion(), -v));
					}
				}
				
				gains = new SampleProfile(g.build());
				losses = new SampleProfile(l.build());
			} catch (IOException ex) {
				throw new AppException(ex);
			}
		}
	}
	
	public final GisticResult amplifications, deletions;
	public List<SampleData> samples;
	/**
	 * q-value cutoff used by findPeaks; it is separate from the local threshold in
	 * buildNullHistogram.
	 */
	private static double threshold = 0.25;
	
	public GisticScorer(List<Sample> samples, double lossThreshold, double gainThreshold, InputField field) {
		// The same player is passed to loadSamples and buildProbeIndex as their InputField, so
		// their progress fills its current stage.
		StagePlayer player = new StagePlayer(field, new String[] {"Loading Segments", "Loading Probes", "Computing Gistic Scores"}, new double[] {1, 1, 1});

		this.samples = loadSamples(samples, lossThreshold, gainThreshold, player);
		
		List<SampleProfile> gains = new ArrayList<SampleProfile>();
		List<SampleProfile> losses = new ArrayList<SampleProfile>();
		
		for (SampleData sd: this.samples) {
			gains.add(sd.gains);
			losses.add(sd.losses);
		}
		
		player.goToStage("Loading Probes");
		
		try {
			// isEditable() returning true is treated as a cancel request and is checked before
			// each expensive step.
			if (field.isEditable()) {
				throw new AppException("Operation has been canceled.");
			}
			
			List<IntArrayList2> probes = buildProbeIndex(samples, player);
			
			player.goToStage("Computing Gistic Scores");
			
			if (field.isEditable()) {
				throw new AppException("Operation has been canceled.");
			}
			
			amplifications = buildResult(gains, probes, field);
			// Amplifications complete the first half of the scoring stage.
			player.setValue(0.5);
			
			if (field.isEditable()) {
				throw new AppException("Operation has been canceled.");
			}
	
			deletions = buildResult(losses, probes, field);
			
			if (field.isEditable()) {
				throw new AppException("Operation has been canceled.");
			}
			
			player.setValue(1);
		} catch (IOException ex) {
			throw new AppException(ex);
		}
	}
	
	/**
	 * Works in order: first the q-value map and summed profile, then per-sample values sampled on
	 * the summed profile's breakpoints, then peak extraction per chromosome. Chromosomes in the
	 * probe index beyond the values array's length yield no peaks.
	 */
	static GisticResult buildResult(List<SampleProfile> inputs, List<IntArrayList2> probes, InputField field) {
		// compute null distributions using data from probe index
		Pair<QValueMap, SampleProfile> p = computeQValues(inputs, probes, field);
		QValueMap qValues = p.first;
		SampleProfile profile = p.second;
		
		// collect values from all samples for each position
		double[][][] values = collectValues(inputs, profile);

		List<Peak> peaks = new ArrayList<Peak>();
		// for each chromosome, find the peaks and calculate the regions making up the peaks
		for (int i = 0; i < probes.size(); i++) {
			if (field.isEditable()) {
				throw new AppException("Operation has been canceled.");
			}
			if (i < values.length) {
				List<Peak> chrPeaks = findPeaks(values[i], profile.getSegment(i).getBreakpoints(), qValues);
				
				for (Peak peak: chrPeaks) {
					peak.sampleIndex = i;
				}
				
				peaks.addAll(chrPeaks);
			}
		}
		
		GisticResult ret = new GisticResult();
		ret.profile = profile;
		ret.peaks = peaks;
		ret.inputs = inputs;
		ret.qValues = qValues;
		return ret;
	}
	
	/**
	 * values is [sample][index] for one chromosome and needs at least one sample row. Index k maps
	 * to positions.get(k), and an exclusive end maps to positions.get(end), so positions needs one
	 * more entry than each row.
	 */
	static List<Peak> findPeaks(double[][] values, IntArrayList2 positions, QValueMap qValues) {
		// sum the values for each sample to get the total probe values
		double[] sum = new double[values[0].length];
		
		if (sum.length == 0) {
			return new ArrayList<Peak>(0);
		}
		
		for (int i = 0; i < values.length; i++) {
			ArrayUtils.addInPlace(sum, values[i]);
		}
		
		List<Peak> ret = new ArrayList<Peak>();
		int peak = ArrayUtils.argMaxDouble(sum);
		double maxValue = sum[peak];
		
		double q = qValues.qValueAt(maxValue);
		// only consider q-values below the threshold
		while (q < threshold) {
			// Widens the peak to the whole plateau of equal sums: with sum=[1,3,3,2] and a peak at
			// 1 or 2, start becomes 1 and the exclusive end 3.
			int start = peak;
			while (start > 0 && sum[start - 1] == sum[peak]) {
				start--;
			}
			
			int end = peak;
			while (end < sum.length && sum[end] == sum[peak]) {
				end ++;
			}
			
			Peak p = new Peak();
			p.score = maxValue;
			p.qValue = q;
			
			// convert the region bounds from indices to positions
			p.regionStart = positions.get(start);
			p.regionEnd = positions.get(end);
			
			Pair<Integer, Integer> bounds = peakBounds(values, start, end);
			p.peakStart = positions.get(bounds.first);
			p.peakEnd = positions.get(bounds.second);
			ret.add(p);
			
			// Removing the contributing runs lowers the sum so that the next pass finds the
			// next-highest peak; the loop ends once the remaining maximum maps to a q-value at or
			// above the cutoff.
			subtractPeak(sum, values, start, end);
			peak = ArrayUtils.argMaxDouble(sum);
			maxValue = sum[peak];
			q = qValues.qValueAt(maxValue);
		}
		
		return ret;
	}
	
	/**
	 * Each sample positive at the plateau's first index adds the start of its positive run, and
	 * each sample positive at its last index adds the exclusive end of its run. The second-largest
	 * start and second-smallest end are kept, so the single tightest run on each side is ignored:
	 * starts [2,5,7] and ends [10,12,15] give (5,12). A side with fewer than two entries keeps the
	 * plateau edge.
	 */
	static Pair<Integer, Integer> peakBounds(double[][] values, int start, int end) {
		IntArrayList2 starts = new IntArrayList2();
		IntArrayList2 ends = new IntArrayList2();
		
		// for each sample, limit the peak independently on the low and high ends
		for (int i = 0; i < values.length; i++) {
			double[] v = values[i];
			
			if (v[start] > 0) {
				int s = start;
				while (s > 0 && v[s - 1] > 0) {
					s--;
				}
				starts.append(s);
			}
			
			if (v[end - 1] > 0) {
				int e = end;
				while (e < v.length && v[e] > 0) {
					e++;
				}
				ends.append(e);
			}
		}
		
		Collections.sort(starts);
		Collections.sort(ends);

		int s;
		if (starts.size() > 1) {
			s = starts.get(starts.size() - 2);
		} else {
			s = start;
		}
		int e;
		if (ends.size() > 1) {
			e = ends.get(1);
		} else {
			e = end;
		}
				
		return Pair.of(s, e);
	}
	
	/**
	 * Mutates both sum and values. Every sample loses [start, end) plus the positive run it
	 * continues past either edge, so those values cannot count toward a later peak.
	 */
	static void subtractPeak(double[] sum, double[][] values, int start, int end) {
		// for each sample determine the bounds around the peak that surround regions that are above zero
		for (int i = 0; i < values.length; i++) {
			double[] v = values[i];
			int s = start;
			// Extends to the left only when the first plateau entry is positive.
			if (v[start] > 0) {
				while (s > 0 && v[s - 1] > 0) {
					s--;
				}
			}
			
			int e = end;
			// e > 0 guards v[e - 1]; the right side extends only when the plateau's last entry is
			// positive.
			if (e > 0 && v[e - 1] > 0) {
				while (e < v.length && v[e] > 0) {
					e++;
				}
			}
			
			// remove this sample's values within the bounds from the sum and clear them
			for (int j = s; j < e; j++) {
				// Subtracting before clearing keeps each sum entry equal to the total of the
				// sample values still left.
				sum[j] -= v[j];
				v[j] = 0;
			}
		}
	}
	
	/**
	 * Result is [chromosome][sample][index]: each input is sampled against the summed profile
	 * chromosome by chromosome, so the rows of a chromosome line up by index.
	 */
	private static double[][][] collectValues(List<SampleProfile> inputs, SampleProfile profile) {
		double[][][] ret = new double[profile.segmentCount()][inputs.size()][];
		
		for (int i = 0; i < inputs.size(); i++) {
			double[][] vs = profile.sampleAgainst(inputs.get(i));
			for (int j = 0; j < ret.length; j++) {
				ret[j][i] = vs[j];
			}
		}
		return ret;
	}
	
	/**
	 * Evaluates the summed profile at every probe position of every chromosome; these observed
	 * scores are then ranked against the null histogram.
	 */
	static Pair<QValueMap, SampleProfile> computeQValues(List<SampleProfile> inputs, List<IntArrayList2> probePositions, InputField field) {
		Histogram h = buildNullHistogram(inputs, probePositions, field);
		
		DoubleList values = new DoubleList(probePositions.size());
		
		SampleProfile actualData = SampleProfile.sumProfiles(inputs);
		
		for (int i = 0; i < probePositions.size(); i++) {
			if (field.isEditable()) {
				throw new AppException("Operation has been canceled.");
			}
			
			IndexedValue function = actualData.getSegment(i).toFunction();
			IntArrayList2 ps = probePositions.get(i);
			
			for (Integer p : ps) {
				values.appendValue(function.valueAt(p));
			}
		}
		
		values.trimToSize();
		return Pair.of(buildQValueMap(h, values), actualData);
	}
	
	/**
	 * For the i-th observed score v in ascending order, h.countAt(v) is the null mass at v's bin
	 * and above, and n - i counts the observed scores from i on, so ncalls is expected over
	 * observed. With n=100, i=90 and countAt 0.001, ncalls is 0.001*100/10 = 0.01. Only values
	 * below every earlier ncalls are kept, so ys falls strictly from the starting pair (0, 1).
	 */
	static QValueMap buildQValueMap(Histogram h, DoubleList values) {
		DoubleList xs = new DoubleList();
		DoubleList ys = new DoubleList();
		
		// Trimming first makes getData() hold exactly the n values, so the in-place sort sees no
		// spare slots.
		values.trimToSize();
		Arrays.sort(values.getData());
		
		xs.appendValue(0);
		ys.appendValue(1);
		
		int n = values.size();
		double minValue = 1;
		
		for (int i = 0; i < n; i++) {
			double v = values.get(i);
			
			double ncalls = h.countAt(v) * n / (n - i);
			if (ncalls < minValue) {
				xs.appendValue(v);
				ys.appendValue(ncalls);
				minValue = ncalls;
			}
		}
		
		xs.trimToSize();
		ys.trimToSize();
		return new QValueMap(xs, ys);
	}
	
	/**
	 * Starts from a point mass at zero and, for each input, convolves it with a histogram of that
	 * input's values at every probe position in 0.01 bins from 0. Because every histogram starts
	 * at 0, bin k means value k*0.01 and index sums in the convolution match value sums. Negative
	 * and NaN values are dropped by Histogram.add. The cumulative result lets countAt(v) read the
	 * mass at v's bin and above.
	 */
	static Histogram buildNullHistogram(List<SampleProfile> inputs, List<IntArrayList2> probePositions, InputField field) {
		double[] dist = new double[] { 1 };
		double binWidth = 0.01;
		// Cutoff for zeroSmall, rescaled by each normalization: if the first input's histogram
		// holds 200 counts, it becomes 1/200, and after the next convolution entries at or below
		// 0.0025 are zeroed.
		double threshold = 1;

		for (SampleProfile p : inputs) {
			if (field.isEditable()) {
				throw new AppException("Operation has been canceled.");
			}
			
			Histogram h = new Histogram(0, Math.max(0, p.maxValue()), binWidth);

			for (int i = 0; i < probePositions.size(); i++) {
				
				IndexedValue function = p.getSegment(i).toFunction();
				IntArrayList2 ps = probePositions.get(i);
				
				for (int j = 0; j < ps.size(); j++) {
					h.add(function.valueAt(ps.get(j)), 1);
				}
			}
			
			// convolve with this sample's distribution
			dist = Convolution.convolve(dist, h.getCounts(), false);
			// drop values at or below half the threshold
			zeroSmall(dist, threshold);
			// scale the threshold by the normalization factor
			threshold *= normalize(dist);
		}
		
		return new Histogram(dist, binWidth).cumulative();
	}

	private static void zeroSmall(double[] dist, double threshold) {
		threshold /= 2;
		for (int i = 0; i < dist.length; i++) {
			if (dist[i] <= threshold) {
				dist[i] = 0;
			}
		}
	}

	/**
	 * Scales dist to sum to 1 and returns the applied factor 1/total.
	 */
	private static double normalize(double[] dist) {
		// total up the distribution
		double total = 0.0;
		for (double d: dist) {
			total += d;
		}
		
		// normalize by multiplying by the inverse
		total = 1.0 / total;
		for (int i = 0; i < dist.length; i++) {
			dist[i] *= total;
		}
		
		return total;
	}
	
	/**
	 * Build an inverse index of probe positions.
	 * 
	 * @param samples the samples with saved probe information
	 * @return a mapping from chromosome to a list of probe positions
	 * @throws IOException if the probes cannot be read
	 */
	private static List<IntArrayList2> buildProbeIndex(List<Sample> samples, InputField field) throws IOException {
		// Position sets indexed by chromosome number and grown to the highest chromosome seen; the
		// sets merge positions shared by several samples.
		List<HashSet<Integer>> sets = new ArrayList<HashSet<Integer>>();
		// field is the caller's player, so this nested player splits the caller's current stage
		// into reading and sorting.
		StagePlayer player = new StagePlayer(field, new String[] { "Loading Probes", "Building Index" }, new double[] { 1, 1 });
		
		int s = 0;
		double delta = 1.0 / samples.size();
		
		for (Sample sample: samples) {
			
			if (player.isEditable()) {
				throw new AppException("Operation has been canceled.");
			}
			
			RegionMap<Double> probes = sample.readDoubles("probes");
			while (sets.size() <= probes.maxChromosome()) {
				sets.add(new HashSet<Integer>());
			}
			
			for (int i = 0; i <= probes.maxChromosome(); i++) {
				HashSet<Integer> set = sets.get(i);
				for (Region<Double> r : probes.regionsOf(i)) {
					// The probe position is its start, rounded to an int.
					set.add((int) Math.round(r.getStart()));
				}
			}
			
			player.setValue((++s) * delta);
		}
		
		player.goToStage("Building Index");
		
		int n = 0;
		delta = 1.0 / sets.size();
		
		List<IntArrayList2> lists = new ArrayList<IntArrayList2>(sets.size());
		for (HashSet<Integer> set : sets) {
			int[] a = ArrayUtils.collectionToInts(set);
			Arrays.sort(a);
			lists.add(new IntArrayList2(a));
			player.setValue((++n) * delta);
		}
		
		return lists;
	}
	
	/**
	 * field receives the fraction of samples loaded, e.g. 0.25 after the first of four.
	 */
	private static List<SampleData> loadSamples(List<Sample> samples, double lossThreshold, double gainThreshold, InputField field) {
		List<SampleData> list = new ArrayList<GisticScorer.SampleData>();
		
		int s = 0;
		double delta = 1.0 / samples.size();
		
		for (Sample sample : samples) {
			list.add(new SampleData(sample, lossThreshold, gainThreshold));
			field.setValue((++s) * delta);
		}
		
		return list;
	}
}
