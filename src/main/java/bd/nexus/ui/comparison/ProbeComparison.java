/*
 * Computes per-region p-values that compare probe-level values between the two sample groups of a
 * ProfileComparison, using the Mann-Whitney U test. The three-argument constructor fills results
 * keyed by aggregate id and then comparison key, in one of two ways. fillResults queries each
 * sample's indexed probe store region by region through computePValues and collectProbeValues,
 * reusing one open source per sample. computeLevelTests loads every sample's levels up front
 * through ProbeSamples and pools them per region. The single-argument constructor only prepares
 * the source cache, for groupPValue, which tests samples carrying a gain or loss over a range
 * against the other group.
 */
package bd.nexus.ui.comparison;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import genome.model.SegmentStats;
import nexus.data.CnvStates;
import nexus.data.Sample;
import bd.nexus.io.indexed.IndexedGenomeStore;
import bd.nexus.io.indexed.SampleSource;
import app.util.AppException;
import app.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.exception.NoDataException;
import org.apache.commons.math3.stat.inference.MannWhitneyUTest;

public class ProbeComparison {

	/**
	 * Maps aggregate id to comparison key to one p-value per region, in region order; the
	 * single-argument constructor never assigns it, so getResults then returns null.
	 */
	private HashMap<String, Map<String, double[]>> results;

	/**
	 * Holds the open probe source of each sample so a store is opened once and reused for every
	 * region; collectProbeValues reads it and needs it non-null.
	 */
	private HashMap<Sample, SampleSource<Double>> probeCache;

	private ProfileComparison profile;

	public ProbeComparison(ProfileComparison profile, boolean levelTests) {
		super();
		this.profile = profile;
		results = new HashMap<>();
		if (!levelTests)
			fillResults();
		else
			computeLevelTests();
	}

	public ProbeComparison(ProfileComparison profile) {
		probeCache = new HashMap<>();
		this.profile = profile;
		// A capacity of twice the sample count keeps all samples under the default 0.75 load
		// factor without rehashing, e.g. 3 + 5 samples gives capacity 16.
		this.probeCache = new HashMap<Sample, SampleSource<Double>>(
		        2 * (this.profile.getFirstSamples().size()
		                + this.profile.getSecondSamples().size()));
	}

	public Map<String, Map<String, double[]>> getResults() {
		return results;
	}

	private void fillResults() {
		probeCache = new HashMap<Sample, SampleSource<Double>>(
		        2 * (profile.getFirstSamples().size()
		                + profile.getSecondSamples().size()));
		for (String id : profile.aggregates.keySet()) {
			ProfileComparison.ComparisonSet aggregate = profile.aggregates.get(id);
			Map<String, double[]> aggregateRes = new HashMap<>();
			for (String key : aggregate.comparisons.keySet()) {
				aggregateRes.put(key,
						computePValues(
								aggregate.getComparison(key).first));
			}
			results.put(id, aggregateRes);
		}
		// The cache is dropped once all aggregates are done, so later collectProbeValues calls on
		// this instance find it null.
		probeCache = null;
	}

	/**
	 * Queries every sample's source for the probes inside p and concatenates their values in
	 * sample order; a sample whose store cannot be read prints the error and contributes nothing,
	 * so the test still runs on the rest.
	 */
	private double[] collectProbeValues(GenomicRange p, List<Sample> samples) {
		double[][] groups = new double[samples.size()][];
		int totalSize = 0;
		for (int i = 0; i < samples.size(); i++) {
			Sample sample = samples.get(i);
			try {
				SampleSource<Double> source = probeCache.get(sample);
				if (source == null) {
					source = IndexedGenomeStore.openDoubleIndex(
					        sample.getIvgFile("probes"),
					        "probes");
					probeCache.put(sample, source);
				}
				RegionList<Double> probes = source.query(p.getChromosome(), p.getStart(),
				        p.getEnd());
				double[] groupData = new double[probes.size()];
				for (int gd = 0; gd < probes.size(); gd++)
					groupData[gd] = probes.get(gd).getValue();
				groups[i] = groupData;
				totalSize += probes.size();
			} catch (IOException e) {
				System.err.println("ProbeLevelCompariosonSignificanc: " + e.getMessage());
				groups[i] = new double[0];
			}
		}
		// With per-sample counts 2 and 3 this builds a 5-element array holding the first sample's
		// two values, then the second sample's three.
		double[] data = new double[totalSize];
		int pos = 0;
		for (double[] g : groups) {
			System.arraycopy(g, 0, data, pos, g.length);
			pos += g.length;
		}

		return data;
	}

	/**
	 * Produces one p-value per region of the list, in the same order, testing the first group's
	 * pooled probe values against the second's.
	 */
	private double[] computePValues(RegionList<Integer> probes) {
		double[] pvalues = new double[probes.size()];
		MannWhitneyUTest u = new MannWhitneyUTest();

		for (int i = 0; i < pvalues.length; i++) {
			GenomicRange p = probes.get(i).getRange();
			try {
				pvalues[i] = u.mannWhitneyUTest(
						collectProbeValues(p, profile.getFirstSamples()),
						collectProbeValues(p, profile.getSecondSamples()));
			} catch (NoDataException e) {
				// NoDataException, raised when either group has no values, is recorded as 1, the
				// same as no difference.
				pvalues[i] = 1;
			}
		}

		return pvalues;
	}

	private List<ProbeSamples> wrapSamples(ProfileComparison.ComparisonSet comparison, List<Sample> samples) {
		ArrayList<ProbeSamples> res = new ArrayList<>(samples.size());
		for (Sample sam : samples) {
			res.add(new ProbeSamples(sam, comparison, false));
		}
		return res;
	}

	/**
	 * Removing the key from each sample's map releases the levels once this comparison is
	 * processed, so each key can be taken only once; the result is indexed by sample, region, then
	 * probe.
	 */
	private float[][][] removeLevels(String level, List<ProbeSamples> samples) {
		float[][][] res = new float[samples.size()][][];
		for (int i = 0; i < samples.size(); i++)
			res[i] = samples.get(i).levels.remove(level);
		return res;
	}

	/**
	 * Pools region i across all samples and nulls each sample's slot after copying so the arrays
	 * can be collected, e.g. samples holding 3 and 0 values give a 3-element array.
	 */
	private double[] flattenLevel(int i, float[][][] levels) {
		int size = 0;
		for (int g = 0; g < levels.length; g++)
			size += levels[g][i].length;
		double[] flatLevels = new double[size];
		int pos = 0;
		for (int g = 0; g < levels.length; g++) {
			float[] gLevels = levels[g][i];
			levels[g][i] = null;
			for (int l = 0; l < gLevels.length; l++) {
				flatLevels[pos++] = gLevels[l];
			}
		}
		return flatLevels;
	}

	private void computeLevelTests() {
		MannWhitneyUTest test = new MannWhitneyUTest();
		for (String id : profile.aggregates.keySet()) {

			ProfileComparison.ComparisonSet aggregate = profile.aggregates.get(id);
			List<ProbeSamples> g1Samples = wrapSamples(aggregate, profile.getFirstSamples());
			List<ProbeSamples> g2Samples = wrapSamples(aggregate, profile.getSecondSamples());
			HashMap<String, double[]> aggregateRes = new HashMap<>(
			        2 * aggregate.comparisons.size());
			for (String r : aggregate.comparisons.keySet()) {
				// The region count of the comparison sets how many regions are tested; each
				// sample's levels hold one array per region of the same list.
				int pCount = ((RegionList) aggregate.getComparison(r).first).size();
				float[][][] g1Levels = removeLevels(r, g1Samples);
				float[][][] g2Levels = removeLevels(r, g2Samples);
				double[] pvals = new double[pCount];
				// test each region, pooling the values of all samples in each group
				for (int i = 0; i < pCount; i++) {
					double[] p1Levels = flattenLevel(i, g1Levels);
					double[] p2Levels = flattenLevel(i, g2Levels);
					// An empty group yields 1 instead of calling the test, matching the
					// NoDataException case in computePValues.
					if (p1Levels.length != 0 && p2Levels.length != 0)
						pvals[i] = test.mannWhitneyUTest(p1Levels, p2Levels);
					else
						pvals[i] = 1;
				}
				aggregateRes.put(r, pvals);
			}
			results.put(id, aggregateRes);
		}
	}

	// p-value of the probe values of samples carrying the given state at the range against the other group
	public double groupPValue(String key, boolean displayGroup1, GenomicRange p) {
		// These two keys are never tested and always give NaN.
		if ("Allelic Imbalance".equals(key) || "LOH".equals(key))
			return Double.NaN;
		List<Sample> samples = displayGroup1 ? profile.getFirstSamples()
		        : profile.getSecondSamples();
		List<Sample> rest = displayGroup1 ? profile.getSecondSamples() : profile.getFirstSamples();
		List<Sample> groupSamples = new ArrayList<>();
		// Only the label of state 1 selects gains (calls above 0); every other key selects losses
		// (calls below 0).
		int gain = 1;
		if (CnvStates.getLabel(1).equals(key)) {
			gain = 1;
		} else
			gain = -1;

		for (Sample sample : samples) {
			// Only the first call region that fully contains p decides; the break stops the scan
			// there, and a sample is kept only when that call's sign matches, so a call of 0 or no
			// containing call leaves it out.
			for (Region mutation : profile.data.sampleDetails.get(sample).callRegions
					.regionsOf(p.getChromosome())) {
				if (mutation.getStart() <= p.getStart() && mutation.getEnd() >= p.getEnd()) {
					if (Integer.signum((Integer) mutation.getValue()) == gain)
						groupSamples.add(sample);
					break;
				}
			}
		}
		double[] groupProbes = collectProbeValues(p, groupSamples);
		// The other group is taken whole, whatever its samples' calls are.
		double[] restProbes = collectProbeValues(p, rest);
		try {
			return new MannWhitneyUTest().mannWhitneyUTest(groupProbes, restProbes);
		} catch (NoDataException e) {
			// NaN here, rather than 1, marks that one side had no probe values.
			return Double.NaN;
		}
	}

	/**
	 * Holds one sample's probe values, keyed by comparison key, with one float array per region of
	 * that comparison.
	 */
	private class ProbeSamples {
		private HashMap<String, float[][]> levels;

		private ProbeSamples(Sample s, ProfileComparison.ComparisonSet comparison, boolean withCache) {
			super();
			this.levels = new HashMap<>(2 * comparison.comparisons.size());
			try {
				if (withCache)
					loadLevelsCached(s, comparison);
				else
					loadLevels(s, comparison);
			} catch (IOException e) {
				// Read failures become the unchecked AppException, so one unreadable sample aborts
				// the whole level test.
				throw new AppException(e);
			}
		}

		private void loadLevels(Sample samples, ProfileComparison.ComparisonSet comparison)
		        throws IOException {
			// Reads the sample's full probe map once, then looks up the series under each
			// comparison key.
			RegionMap data = samples.readDoubles("probes");
			for (String key : comparison.comparisons.keySet()) {
				RegionList series = data.regionsOf(key);
				RegionList regions = (RegionList) comparison.comparisons.get(key).first;
				RegionList probes = (RegionList) comparison.comparisons.get(key).second;
				List<Integer> gains = new ArrayList<>(regions.size());
				for (int i = 0; i < regions.size(); i++) {
					Region r = regions.get(i);
					Region p = probes.get(i);
					if (r.getRange().equals(p.getRange()) && (Integer) r.getValue() == 0
					        && (Integer) p.getValue() != 0) {
						continue;
					}
				}
				float[][] values = new float[regions.size()][];
				for (int i = 0; i < regions.size(); i++) {
					// indexRange gives half-open index bounds into the series for the region, e.g.
					// (4, 7) copies the values at indices 4, 5 and 6, narrowed to float.
					Pair<Integer, Integer> pBounds = SegmentStats.indexRange(series, regions.get(i));
					float[] levels = new float[pBounds.second - pBounds.first];
					for (int p = pBounds.first; p < pBounds.second; p++)
						levels[p - pBounds.first] = ((Double) series.get(p).getValue()).floatValue();
					values[i] = levels;
				}
				this.levels.put(key, values);
			}
		}

		private void loadLevelsCached(Sample samples, ProfileComparison.ComparisonSet comparison)
		        throws IOException {
			// Queries the indexed store once per region instead of reading the whole series into
			// memory.
			SampleSource<Double> source = IndexedGenomeStore
					.openDoubleIndex(samples.getIvgFile("probes"), "probes");
			for (String key : comparison.comparisons.keySet()) {
				RegionList regions = (RegionList) comparison.comparisons.get(key).first;
				float[][] values = new float[regions.size()][];
				for (int i = 0; i < regions.size(); i++) {
					Region r = regions.get(i);
					RegionList<Double> rData = source.query(r.getChromosome(), r.getStart(),
					        r.getEnd());
					float[] levels = new float[rData.size()];
					for (int p = 0; p < levels.length; p++)
						levels[p] = rData.get(p).getValue().floatValue();
					values[i] = levels;
				}
				this.levels.put(key, values);
			}
		}
	}
}
