/*
 * Builds a comparison between two sample groups: each group's sample details become a GeneProfile,
 * then each kind of call (gain, loss, and optionally allelic imbalance, LOH and sequence variants)
 * is paired into a ComparisonSet. Each set is registered under its label in aggregates and in the
 * static keys set. The first 90% of the progress field covers profile building and the last 10%
 * covers the sets. The plot and filter stay null until initPlot or initFilter is called.
 */
package bd.nexus.ui.comparison;

import genome.valregs.RegionMap;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.bratetix.data.Comparison;
import nexus.data.BuildSource;
import nexus.data.CnvStates;
import nexus.data.Sample;
import nexus.data.SampleDetail;
import nexus.data.SampleResults;
import app.nexus.ui.GeneProfile;
import app.ui.InputField;
import app.ui.SubProgress;
import app.util.MapUtils;
import app.util.Pair.SamePair;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProfileComparison {

	public static final String ALLELIC_IMBALANCE = "Allelic Imbalance";
	public static final String LOH = "LOH";

	/**
	 * Reassigned by every constructor call, so it holds the labels of the most recently built
	 * comparison: gain, then loss, then whichever optional sets were built.
	 */
	public static Set<String> keys;
	/**
	 * Pairs each label with a flag: true for gain and allelic imbalance, false for loss and LOH;
	 * the sequence-variant label has no entry.
	 */
	public static final Map<String, Boolean> signs = new LinkedHashMap<String, Boolean>();
	static {
		signs.put(CnvStates.getLabel(1), true);
		signs.put(CnvStates.getLabel(-1), false);
		signs.put(ALLELIC_IMBALANCE, true);
		signs.put(LOH, false);
	}

	public final BuildSource options;
	public final Comparison source;
	public final ComparisonSet gain;
	public final ComparisonSet loss;
	/**
	 * Null unless the results report zygosity calls.
	 */
	public ComparisonSet alleleImbalance;
	public ComparisonSet loh;
	/**
	 * Null unless the results report chrX calls.
	 */
	public ComparisonSet seqVariant;
	public final Map<String, ComparisonSet> aggregates;

	public final GeneProfile firstGroup;
	public final GeneProfile secondGroup;

	public final int size1;
	public final int size2;

	private List<Sample> firstSamples;
	private List<Sample> secondSamples;

	/**
	 * Null until initPlot is called.
	 */
	private PValueStatistic plot;
	/**
	 * Null until initFilter is called.
	 */
	private ProbeComparison filter;

	public final SampleResults data;

	public ProfileComparison(final Comparison comparison,
			SampleResults results, List<Sample> group1, List<Sample> group2,
			InputField field) {
		this.data = results;
		this.options = results.getSource();
		this.source = comparison;
		this.size1 = group1.size();
		this.size2 = group2.size();
		this.firstSamples = group1;
		this.secondSamples = group2;
		Map<Sample, SampleDetail> mapping = data.sampleDetails;
		field.setText("Building profile aggregate");
		// the first 90% of the progress is split between the two groups by size
		SubProgress progress = new SubProgress(field, 0, 0.9);
		// With 3 and 1 samples the ratio is 0.75, so the first group gets three quarters of the
		// 90% span; if both groups are empty the ratio is NaN.
		double ratio = group1.size()
				/ (double) (group1.size() + group2.size());
		firstGroup = new GeneProfile(options, MapUtils.lookupList(group1, mapping),
				new SubProgress(progress, 0, ratio));
		secondGroup = new GeneProfile(options, MapUtils.lookupList(group2, mapping),
				new SubProgress(progress, ratio, 1 - ratio));
		SubProgress progress2 = new SubProgress(field, 0.9, 0.1);
		double offset = 0;
		// With zygosity calls four sets advance the progress by 0.25 each, otherwise two sets
		// advance it by 0.5, so it reaches 1 either way; the sequence-variant set adds no step.
		double increment = results.hasZygosityCalls() ? 0.25 : 0.5;
		gain = new ComparisonSet(options, firstGroup.gainValues,
				secondGroup.gainValues);
		progress2.setProgress(offset += increment);
		loss = new ComparisonSet(options, firstGroup.lossValues,
				secondGroup.lossValues);
		progress2.setProgress(offset += increment);

		// A HashMap gives no order, so callers that need a stable order iterate keys instead.
		this.aggregates = new HashMap<String, ComparisonSet>();
		this.keys = new LinkedHashSet<String>();
		this.aggregates.put(CnvStates.getLabel(1), gain);
		this.keys.add(CnvStates.getLabel(1));
		this.aggregates.put(CnvStates.getLabel(-1), loss);
		this.keys.add(CnvStates.getLabel(-1));

		if (results.hasZygosityCalls()) {
			this.alleleImbalance = new ComparisonSet(options,
					this.firstGroup.alleleValues, this.secondGroup.alleleValues);
			progress2.setProgress(offset += increment);
			this.aggregates.put(ALLELIC_IMBALANCE, this.alleleImbalance);
			this.keys.add(ALLELIC_IMBALANCE);
			this.loh = new ComparisonSet(options, this.firstGroup.lohValues,
					this.secondGroup.lohValues);
			progress2.setProgress(offset += increment);
			this.aggregates.put(LOH, this.loh);
			this.keys.add(LOH);
		}

		if (results.hasChrXCalls()) {
			this.seqVariant = new ComparisonSet(options,
					this.firstGroup.seqVariantValues,
					this.secondGroup.seqVariantValues);
			this.aggregates.put("Seq.Variant", this.seqVariant);
			this.keys.add("Seq.Variant");
		}

	}

	/**
	 * Both zygosity sets are built together, so in practice either being non-null means both are.
	 */
	public boolean hasAlleleImbalance() {
		return alleleImbalance != null || loh != null;
	}

	public boolean hasSeqVariant() {
		return seqVariant != null;
	}

	public void initPlot() {
		this.plot = new PValueStatistic(this);
	}

	public PValueStatistic getPlot() {
		return plot;
	}

	public void initFilter() {
		this.filter = new ProbeComparison(this);
	}

	public ProbeComparison getFilter() {
		return filter;
	}

	public Comparison getSource() {
		return source;
	}

	public List<Sample> getFirstSamples() {
		return firstSamples;
	}

	public List<Sample> getSecondSamples() {
		return secondSamples;
	}

	/**
	 * Unlike initFilter, this builds a new instance on each call and does not store it.
	 */
	public ProbeComparison buildFilter() {
		return new ProbeComparison(this);
	}

	/**
	 * Holds, for each chromosome name of the build source, the pair of region lists that
	 * SegmentStats.partition makes from the two groups' regions; the private constructor means
	 * only ProfileComparison creates these.
	 */
	public static class ComparisonSet {

		public final Map<String, SamePair<RegionList<Integer>>> comparisons;
		public final int total;

		private ComparisonSet(BuildSource options, RegionMap<Integer> set1,
				RegionMap<Integer> set2) {
			this.comparisons = new HashMap<String, SamePair<RegionList<Integer>>>();
			for (String chrom : options.getNames()) {
				SamePair<RegionList<Integer>> pair = SegmentStats.partition(
						set1.regionsOf(chrom), set2.regionsOf(chrom));
				this.comparisons.put(chrom, pair);
			}
			// Counts only the first list of each pair; with first lists of 4 and 2 regions, total
			// is 6.
			this.total = sumTotals(comparisons);
		}

		// sums the counts of the first aggregate of every pair
		private static <T> int sumTotals(
				Map<String, SamePair<RegionList<T>>> comparisons) {
			int total = 0;
			for (SamePair<RegionList<T>> comparison : comparisons.values()) {
				total += comparison.first.size();
			}
			return total;
		}

		public SamePair<RegionList<Integer>> getComparison(String key) {
			// Returns null for a name that is not among the build source's chromosome names.
			return comparisons.get(key);
		}

	}

}
