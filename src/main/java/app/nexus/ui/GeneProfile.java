/*
 * Counts, for one group of samples, how many samples carry each kind of event along every stretch
 * of the genome. The constructor collects each sample's copy-number, zygosity and mutation region
 * maps into three parallel lists. It then runs the same sweep five times, each with a different
 * Selector, and reports a fifth of the progress after each run. The sweep turns every accepted
 * region into +1 at its start and -1 at its end, and sums these per position in a sorted map. It
 * then walks the positions in order to emit pieces of constant count, one RegionMap per event
 * kind.
 */
package app.nexus.ui;

import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import nexus.data.BuildSource;
import nexus.data.SampleDetail;
import app.ui.InputField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The aggregate of one group of samples: for each kind of event, how many of the samples carry
 * it at each place of the genome.
 */
public class GeneProfile {
	/** The genome build the profile is laid over. */
	public final BuildSource source;
	/** The number of samples in the group. */
	public final int count;
	/** Samples with a gain (copy-number call above 0). */
	public final RegionMap<Integer> gainValues;
	/** Samples with a loss (copy-number call below 0). */
	public final RegionMap<Integer> lossValues;
	/** Samples with allelic imbalance (zygosity call above 2). */
	public final RegionMap<Integer> alleleValues;
	/** Samples with loss of heterozygosity (zygosity call below 2). */
	public final RegionMap<Integer> lohValues;
	/** Samples with a call of the mutation analysis. */
	public final RegionMap<Integer> seqVariantValues;

	/**
	 * Decides which region values count as an event. The sweep passes only non-null values, so a
	 * selector never sees null.
	 */
	private interface Selector {
		boolean accept(int value);
	}

	/**
	 * The five sweeps run on the caller's thread, and progress moves from 0.2 to 1.0 in fixed
	 * steps. count is the size of the sample list, so samples whose maps are null still count
	 * toward the group even though the sweep skips them.
	 */
	public GeneProfile(BuildSource source, List<SampleDetail> samples, InputField progress) {
		this.source = source;
		this.count = samples.size();
		// The three lists hold one entry per sample, which may be null, so every event kind is
		// swept over the same samples.
		List<RegionMap<Integer>> calls = new ArrayList<RegionMap<Integer>>(samples.size());
		List<RegionMap<Integer>> zygosity = new ArrayList<RegionMap<Integer>>(samples.size());
		List<RegionMap<Integer>> mutations = new ArrayList<RegionMap<Integer>>(samples.size());
		for (SampleDetail detail : samples) {
			calls.add(detail.callRegions);
			zygosity.add(detail.zygosityRegions);
			mutations.add(detail.mutationRegions);
		}
		gainValues = count(source, calls, new Selector() {
			public boolean accept(int value) { return value > 0; }
		});
		progress.setProgress(0.2);
		lossValues = count(source, calls, new Selector() {
			public boolean accept(int value) { return value < 0; }
		});
		progress.setProgress(0.4);
		// A zygosity call of exactly 2 passes neither this selector nor the LOH one, so such
		// regions are counted in neither map.
		alleleValues = count(source, zygosity, new Selector() {
			public boolean accept(int value) { return value > 2; }
		});
		progress.setProgress(0.6);
		lohValues = count(source, zygosity, new Selector() {
			public boolean accept(int value) { return value < 2; }
		});
		progress.setProgress(0.8);
		// Every non-null mutation value counts, whatever its sign.
		seqVariantValues = count(source, mutations, new Selector() {
			public boolean accept(int value) { return true; }
		});
		progress.setProgress(1.0);
	}

	/**
	 * Sweeps the selected regions of every sample over each chromosome: each piece between two
	 * boundaries gets the number of samples covering it; pieces covered by none are left out.
	 */
	private static RegionMap<Integer> count(BuildSource source, List<RegionMap<Integer>> maps, Selector selector) {
		// Every chromosome index of the build gets an entry. It is an empty list when no sample
		// has an accepted region on that chromosome.
		Map<Integer, RegionList<Integer>> byChromosome = new HashMap<Integer, RegionList<Integer>>();
		for (int chr = 0; chr < source.getChromosomeCount(); chr++) {
			// Maps each boundary position to the net change in coverage there. The TreeMap keeps
			// the positions ascending for the walk below.
			TreeMap<Double, Integer> steps = new TreeMap<Double, Integer>();
			for (RegionMap<Integer> map : maps) {
				if (map == null) {
					continue;
				}
				for (Region<Integer> r : map.regionsOf(chr)) {
					if (r.getValue() != null && selector.accept(r.getValue())) {
						add(steps, r.getStart(), 1);
						add(steps, r.getEnd(), -1);
					}
				}
			}
			RegionCollection<Integer> out = SegmentStats.newList();
			int covering = 0;
			Double start = null;
			// The walk emits a piece from the previous boundary to this one, carrying the coverage
			// built up so far. For regions [10,30) and [20,40) the steps are 10:+1, 20:+1, 30:-1
			// and 40:-1, which give [10,20) with 1, [20,30) with 2 and [30,40) with 1.
			for (Map.Entry<Double, Integer> step : steps.entrySet()) {
				// start is null only at the first boundary, where no piece can end yet.
				if (start != null && covering > 0 && step.getKey() > start) {
					out.add(RegionFactory.createRegion(chr, start, step.getKey(), covering));
				}
				// Coverage is updated only after the piece ending here is written, so that piece
				// keeps the count of the stretch before this boundary.
				covering += step.getValue();
				start = step.getKey();
			}
			byChromosome.put(chr, out.build());
		}
		return new RegionMap<Integer>(byChromosome);
	}

	/**
	 * Merges changes that fall on the same position. A region ending at 20 and another starting at
	 * 20 leave a net 0 there, so coverage carries on unchanged, but the walk still splits the
	 * piece at 20.
	 */
	private static void add(TreeMap<Double, Integer> steps, double position, int change) {
		Integer old = steps.get(position);
		steps.put(position, old == null ? change : old + change);
	}
}
