/*
 * Builds per-chromosome frequency profiles across a collection of samples. In each profile, a
 * region's integer value is the sum of the 1s that the samples contribute at that position, so it
 * reads as how many samples carry a feature there. The constructor splits each sample's call,
 * zygosity, value and expression regions into lists valued 0 or 1, groups them by chromosome
 * index, and folds them with mergeAll and merge. It reports progress to the input field between
 * steps. Profiles per mutation label come from profileOfType and are kept in two lazy caches,
 * which the constructor pre-fills for every label in MutationProcessing.TYPE_LABELS; the label and
 * selection methods then query these profiles by range and show counts as shares of the sample
 * count.
 */
package bd.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.valregs.ExpressionValue;
import genome.model.RegionCollection;
import genome.model.RegionSet;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.nexus.collections.MutationType;
import nexus.data.SampleDetail;
import nexus.data.BuildSource;
import nexus.settings.mutation.MutationProcessing;
import app.ui.InputField;
import app.util.Function;
import app.util.Pairs.Pair;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProfileAggregate {

	/**
	 * Matches state value 1; the functions below test their own values, and ANY_STATE accepts
	 * every state.
	 */
	private static final Function<Integer, Boolean> STATE_ONE = new Function<Integer, Boolean>() {
		@Override
		public Boolean apply(Integer value) { return value.equals(1); }
	};

	private static final Function<Integer, Boolean> STATE_ZERO = new Function<Integer, Boolean>() {
		@Override
		public Boolean apply(Integer value) { return value.equals(0); }
	};

	/**
	 * Used for lohOrTotalLoss, so a zygosity region in state 0 or 1 adds one to the count. As with
	 * the other state functions, value.equals throws NullPointerException on a null state.
	 */
	private static final Function<Integer, Boolean> oneOrZero = new Function<Integer, Boolean>() {
		@Override
		public Boolean apply(Integer value) { return STATE_ONE.apply(value) || STATE_ZERO.apply(value); }
	};

	private static final Function<Integer, Boolean> STATE_THREE = new Function<Integer, Boolean>() {
		@Override
		public Boolean apply(Integer value) { return value.equals(3); }
	};

	private static final Function<Integer, Boolean> ANY_STATE = new Function<Integer, Boolean>() {
		@Override
		public Boolean apply(Integer value) { return true; }
	};

	public final BuildSource source;

	/**
	 * Number of samples whose call value is above zero at each position, built through
	 * splitSignsStrict; losses holds the same count for values below zero.
	 */
	public final RegionMap<Integer> gains;
	public final RegionMap<Integer> losses;
	/**
	 * Built through splitSigns instead, so only call values of exactly 1 (or -1 for cnLosses) are
	 * counted; other values leave zero-valued regions here.
	 */
	public final RegionMap<Integer> cnGains;
	public final RegionMap<Integer> cnLosses;
	/**
	 * Samples whose zygosity state is 1; totalLoss uses state 0, lohOrTotalLoss either of them,
	 * and imbalance state 3.
	 */
	public final RegionMap<Integer> loh;
	public final RegionMap<Integer> totalLoss;
	public final RegionMap<Integer> lohOrTotalLoss;
	public final RegionMap<Integer> imbalance;
	/**
	 * Samples with an expression score above zero, and below zero for negativeFoldChanges; both
	 * are RegionMap.EMPTY when no sample has expression regions.
	 */
	public final RegionMap<Integer> positiveFoldChanges;
	public final RegionMap<Integer> negativeFoldChanges;
	/**
	 * Samples with any value region at a position; geneVariants first replaces each region with
	 * the range source.findContainingRegion gives for it.
	 */
	public final RegionMap<Integer> variants;

	public final RegionMap<Integer> geneVariants;

	/**
	 * Keyed by mutation label and filled by profileFor; reverseProfileCache is filled by
	 * profileForReverse, which maps regions through the build source. Entries are computed once
	 * and then only read.
	 */
	private final HashMap<String, RegionMap<Integer>> profileCache;
	private final HashMap<String, RegionMap<Integer>> reverseProfileCache;
	private final Collection<SampleDetail> details;
	/**
	 * Equals details.size() at construction; the label methods divide by details.size() read again
	 * at call time.
	 */
	public final int sampleCount;

	public ProfileAggregate(BuildSource source, Collection<SampleDetail> details, InputField inputField) {
		this.source = source;
		this.details = details;
		this.reverseProfileCache = new HashMap<String, RegionMap<Integer>>();
		this.profileCache = new HashMap<String, RegionMap<Integer>>();

		int hasScores = 0;
		// One call-region map per sample, in the iteration order of details, so every
		// per-chromosome list below holds its samples in the same order.
		List<RegionMap<Integer>> segs = new ArrayList<RegionMap<Integer>>(details.size());
		for (SampleDetail m : details) {
			segs.add(m.callRegions);
			// hasScores is only a flag, set to 1 once any sample has scores; it gates the
			// splice profiles below.
			hasScores |= m.expressionRegions != null ? 1 : 0;
		}
		sampleCount = segs.size();

		// Each map has a key for every chromosome index from 0 up to source.getChromosomeCount() -
		// 1, which mapValues needs; each list gets one entry per sample.
		Map<Integer, List<RegionList<Integer>>> regions = new HashMap<Integer, List<RegionList<Integer>>>();
		Map<Integer, List<RegionList<Integer>>> negativeRegions = new HashMap<Integer, List<RegionList<Integer>>>();
		Map<Integer, List<RegionList<Integer>>> cnGainRegions = new HashMap<Integer, List<RegionList<Integer>>>();
		Map<Integer, List<RegionList<Integer>>> cnLossRegions = new HashMap<Integer, List<RegionList<Integer>>>();
		for (int chr = 0; chr < source.getChromosomeCount(); chr++) {
			regions.put(chr, new ArrayList<RegionList<Integer>>());
			negativeRegions.put(chr, new ArrayList<RegionList<Integer>>());
			cnGainRegions.put(chr, new ArrayList<RegionList<Integer>>());
			cnLossRegions.put(chr, new ArrayList<RegionList<Integer>>());

			for (RegionMap<Integer> s : segs) {

				// splitSignsStrict throws IllegalStateException on a call value of 0, so every
				// call region must carry a nonzero value.
				Pair<RegionList<Integer>, RegionList<Integer>> signed =
					splitSignsStrict(s.regionsOf(chr));

				regions.get(chr).add(signed.first);
				negativeRegions.get(chr).add(signed.second);

				// The same call regions are split again with splitSigns, which counts only exactly
				// 1 and -1.
				signed = splitSigns(s.regionsOf(chr));

				cnGainRegions.get(chr).add(signed.first);
				cnLossRegions.get(chr).add(signed.second);
			}
		}

		// Left null unless some sample has expression regions; both are read only inside the
		// hasScores branches.
		Map<Integer, List<RegionList<Integer>>> positiveScores = null;
		Map<Integer, List<RegionList<Integer>>> negativeScores = null;
		int spliceTasks = 0;
		if (hasScores != 0) {
			Pair<
				Map<Integer, List<RegionList<Integer>>>,
				Map<Integer, List<RegionList<Integer>>>
			> split = splitByChromosome(details);

			positiveScores = split.first;
			negativeScores = split.second;

			spliceTasks += totalSize(positiveScores) + totalSize(negativeScores);
		}

		// tasks is the denominator for progress. Each step below advances progress by the share it
		// added here, and each profileOfStates call counts as details.size().
		double tasks = totalSize(regions) + totalSize(negativeRegions) + totalSize(cnGainRegions) + totalSize(cnLossRegions) + 4*details.size() + spliceTasks;
		double progress = 0.0d;

		// mapValues merges each chromosome's per-sample lists, summing the 1s, so a position
		// called positive in 3 samples ends with value 3.
		this.gains = mapValues(regions);
		inputField.setValue((progress += totalSize(regions)) / tasks);
		this.losses = mapValues(negativeRegions);
		inputField.setValue((progress += totalSize(negativeRegions)) / tasks);
		this.cnGains = mapValues(cnGainRegions);
		inputField.setValue((progress += totalSize(cnGainRegions)) / tasks);
		this.cnLosses = mapValues(cnLossRegions);
		inputField.setValue((progress += totalSize(cnLossRegions)) / tasks);
		this.loh = profileOfStates(details, STATE_ONE);
		inputField.setValue((progress += details.size()) / tasks);
		this.totalLoss = profileOfStates(details, STATE_ZERO);
		inputField.setValue((progress += details.size()) / tasks);
		this.lohOrTotalLoss = profileOfStates(details, oneOrZero);
		inputField.setValue((progress += details.size()) / tasks);
		this.imbalance = profileOfStates(details, STATE_THREE);
		inputField.setValue((progress += details.size()) / tasks);

		if (hasScores != 0) {
			this.positiveFoldChanges = mapValues(positiveScores);
			this.negativeFoldChanges = mapValues(negativeScores);
			inputField.setValue((progress += spliceTasks) / tasks);
		} else {
			this.positiveFoldChanges = RegionMap.EMPTY;
			this.negativeFoldChanges = RegionMap.EMPTY;
		}

		// Both variant profiles use ANY_STATE, so every value region counts regardless of its
		// value.
		this.variants = profileMatching(details, ANY_STATE, false);
		this.geneVariants = profileMatching(details, ANY_STATE, true);

		// Pre-fills both caches for every known label, so later range queries for these labels
		// only read the maps.
		for (String function : MutationProcessing.TYPE_LABELS) {
			profileForReverse(function);
			profileFor(function);
		}
	}

	/**
	 * Returns the labels from functions whose profile has at least one region overlapping range.
	 * The exact label "Seq. Variant Entire Gene" switches every lookup to the source-mapped
	 * profiles; repeated labels collapse in the set.
	 */
	public Set<String> selectGenes(String label, List<String> functions, GenomicRange range) {
		Set<String> active = new HashSet<String>();
		for (String function : functions) {

			RegionList<Integer> overlapping = (label.equals("Seq. Variant Entire Gene") ? profileForReverse(function) : profileFor(function)).regionsOverlapping(range);
			if (overlapping.size() > 0) {
				active.add(function);
			}
		}
		return active;
	}

	/**
	 * Builds one line per label that overlaps range, each showing the label and its count range as
	 * a share of the sample count, with lines joined by <br>. count picks the source-mapped
	 * profiles.
	 */
	public String buildLabel(List<String> functions, GenomicRange range, boolean count) {
		NumberFormat df = NumberFormat.getPercentInstance();
		df.setMinimumFractionDigits(1);
		df.setMaximumFractionDigits(1);
		NumberFormat df2 = NumberFormat.getInstance();
		df2.setMinimumFractionDigits(1);
		df2.setMaximumFractionDigits(1);

		StringBuilder b = new StringBuilder();
		int samples = details.size();
		for (String function : functions) {
			// Values are counts of samples, shown as a share of all samples. For example, min
			// 1 and max 3 of 12 give "8.3-25.0%". The low end is printed as a plain number already
			// multiplied by 100.
			RegionList<Integer> overlapping = (count ? profileForReverse(function) : profileFor(function)).regionsOverlapping(range);
			if (!overlapping.isEmpty()) {
				// Starts at Integer.MAX_VALUE so the first overlapping region sets the minimum;
				// the list is known to be non-empty here.
				int minCN = Integer.MAX_VALUE;
				int maxCN = 0;
				for (Region<Integer> o : overlapping) {
					if (minCN > o.getValue()) {
						minCN = o.getValue();
					}
					if (maxCN < o.getValue()) {
						maxCN = o.getValue();
					}
				}

				if (b.length() > 0) {
					b.append("<br>");
				}
				b.append(function).append(" ");
				// With equal minimum and maximum, only one percentage is shown; for example, 3 of
				// 12 samples gives "25.0%".
				if (minCN != maxCN) {
					b.append(df2.format(100.0f*minCN/samples)).append("-");
				}
				b.append(df.format((float) maxCN/samples));
			}
		}

		// A result with at least one line is wrapped in <html>…</html>; when no label overlaps,
		// null is returned rather than an empty string.
		if (b.length() != 0) {
            b.insert(0, "<html>");
			b.append("</html>");
			return b.toString();
		}
		return null;
	}

	/**
	 * Formats the min-max span of the fold-change counts over range in the same way as buildLabel,
	 * without a label or markup. seqPData picks the positive profile, otherwise the negative one;
	 * null when nothing overlaps.
	 */
	public String buildRangeLabel(GenomicRange range, boolean seqPData) {
		RegionList<Integer> overlapping = (seqPData ? positiveFoldChanges : negativeFoldChanges).regionsOverlapping(range);
		if (!overlapping.isEmpty()) {
			NumberFormat df = NumberFormat.getPercentInstance();
			df.setMinimumFractionDigits(1);
			df.setMaximumFractionDigits(1);
			NumberFormat df2 = NumberFormat.getInstance();
			df2.setMinimumFractionDigits(1);
			df2.setMaximumFractionDigits(1);

			int samples = details.size();
			int minCN = Integer.MAX_VALUE;
			int maxCN = 0;
			for (Region<Integer> o : overlapping) {
				if (minCN > o.getValue()) {
					minCN = o.getValue();
				}
				if (maxCN < o.getValue()) {
					maxCN = o.getValue();
				}
			}

			StringBuilder b = new StringBuilder();
			if (minCN != maxCN) {
				b.append(df2.format(100.0f*minCN/samples)).append("-");
			}
			b.append(df.format((float) maxCN/samples));
			return b.toString();
		}
		return null;
	}

	/**
	 * Computes the label's profile on first request with intersect false, so regions keep their
	 * own ranges, then serves it from profileCache.
	 */
	public final RegionMap<Integer> profileFor(String function) {
		if (!profileCache.containsKey(function)) {
			profileCache.put(function, profileOfType(details, function, false));
		}
		return profileCache.get(function);
	}

	// Combines consecutive regions with equal ranges into one region, adding the run length to its value.
	private static RegionList<Integer> mergeAdjacent(RegionList<Integer> values) {
		RegionSet<Integer> merged = new RegionSet<Integer>();
		int count = values.size();
		int run = 0;
		for (int index = 0; index < count; index++) {
			Region<Integer> region = values.get(index);
			if (index < count - 1
					&& values.get(index + 1).getRange().equals(region.getRange())) {
				run++;
			} else {
				merged.add(run == 0
						? values.get(index)
						: RegionFactory.createRegion(region.getRange(), region.getValue() + run));
				run = 0;
			}
		}
		return merged.build();
	}

	// Keeps the regions of candidates whose range hits a region of mask.
	private static RegionList<Integer> filterCovered(RegionList<Integer> mask, RegionList<Integer> candidates) {
		RegionSet<Integer> covered = new RegionSet<Integer>();
		for (Region<Integer> region : candidates) {
			// A non-null result from SegmentStats.find counts as a hit.
			if (SegmentStats.find(mask, region.getRange()) != null) {
				covered.add(region);
			}
		}
		return covered.build();
	}

	/**
	 * Gathers the regions of all labels after index in functions (none when index is the last one)
	 * and turns identical consecutive ranges into one counted region. It then keeps those that hit
	 * a region of the profile at index. reverse picks the source-mapped profiles for every label.
	 */
	public RegionList<Integer> overlapWithFollowing(List<String> functions, int index, boolean reverse) {
		RegionSet<Integer> following = new RegionSet<Integer>();
		String function = functions.get(index);
		RegionMap<Integer> profile = reverse ? profileForReverse(function) : profileFor(function);
		for (int next = index + 1; next < functions.size(); next++) {
			String other = functions.get(next);
			following.addAll((reverse ? profileForReverse(other) : profileFor(other)).allRegions());
		}
		RegionList<Integer> merged = mergeAdjacent(following.build());
		return filterCovered(profile.allRegions(), merged);
	}

	/**
	 * Same as profileFor, but with intersect true and its own cache.
	 */
	public final RegionMap<Integer> profileForReverse(String function) {
		if (!reverseProfileCache.containsKey(function)) {
			reverseProfileCache.put(function, profileOfType(details, function, true));
		}
		return reverseProfileCache.get(function);
	}

	// Replaces each region by the range the build source maps it to, skipping unmapped ones.
	private RegionList<Integer> expandRegions(RegionList<Integer> values) {
		RegionSet<Integer> expanded = new RegionSet<Integer>();
		for (Region<Integer> region : values) {
			GenomicRange range = source.findContainingRegion(region.getRange());
			if (range != null) {
				// The mapped region gets value 1 whatever the original value was, so later state
				// predicates see 1.
				expanded.add(RegionFactory.createRegion(range, 1));
			}
		}
		return expanded.build();
	}

	/**
	 * Keeps the value regions whose value minus 1 equals the label's index from
	 * MutationType.indexOfLabel, so values act as 1-based type codes; for example, index 2 matches
	 * value 3. With intersect, each range is replaced by its containing region from the source,
	 * and unmapped ones are dropped. Every kept region is valued 1.
	 */
	private RegionMap<Integer> countOverlapping(RegionMap<Integer> overlapping, String function, boolean intersect) {
		int index = MutationType.indexOfLabel(function);

		RegionList<Integer> all = overlapping.allRegions();
		RegionSet<Integer> newSet = new RegionSet<Integer>();
		for (Region<Integer> o : all) {
			if (index != o.getValue() - 1) {
				continue;
			}
			GenomicRange chr = o.getRange();
			if (intersect) {
				GenomicRange inter = source.findContainingRegion(o.getRange());
				if (inter == null) {
					continue;
				}
				chr = inter;
			}
			newSet.add(RegionFactory.createRegion(chr, 1));
		}
		RegionList<Integer> selected = newSet.build();
		return new RegionMap<Integer>(selected);
	}

	/**
	 * Selects each sample's regions for the label, then groups them per chromosome and sums them
	 * with mapValues. A position's value is the number of 1-valued regions from all samples that
	 * cover it.
	 */
	private RegionMap<Integer> profileOfType(Collection<SampleDetail> sampleDetails, String function, boolean intersect) {
		List<RegionMap<Integer>> mutations = new ArrayList<RegionMap<Integer>>(sampleDetails.size());
		for (SampleDetail m : sampleDetails) {
			mutations.add(countOverlapping(m.valueRegions, function, intersect));
		}

		Map<Integer, List<RegionList<Integer>>> regions = new HashMap<Integer, List<RegionList<Integer>>>();
		for (int chr = 0; chr < source.getChromosomeCount(); chr++) {
			regions.put(chr, new ArrayList<RegionList<Integer>>());
            for (RegionMap<Integer> or : mutations) {
            	regions.get(chr).add(or.regionsOf(chr));
            }
		}
		return mapValues(regions);
	}

	/**
	 * Applies c to each sample's value regions per chromosome. With count true, regions are first
	 * mapped through the source, which resets their values to 1 before c sees them.
	 */
	private RegionMap<Integer> profileMatching(Collection<SampleDetail> sampleDetails, Function<Integer, Boolean> c, boolean count) {
		Map<Integer, List<RegionList<Integer>>> regions = new HashMap<Integer, List<RegionList<Integer>>>();
		for (int chr = 0; chr < source.getChromosomeCount(); chr++) {
			List<RegionList<Integer>> list = new ArrayList<RegionList<Integer>>();
			for (SampleDetail m : sampleDetails) {
				RegionList<Integer> cc = m.valueRegions.regionsOf(chr);
				if (count) {
					cc = expandRegions(cc);
				}
				list.add(selectRegions(cc, c));
			}
			regions.put(chr, list);
		}
		return mapValues(regions);
	}

	private static int totalSize(Map<Integer, List<RegionList<Integer>>> regions) {
		int tasks = 0;
		for (List<RegionList<Integer>> list : regions.values()) {
			for (RegionList<Integer> regionValues : list) {
				tasks = regionValues.size();
			}
		}
		return tasks;
	}

	/**
	 * For each chromosome, keeps every sample's zygosity regions whose state passes c, at value 1,
	 * then sums them across samples.
	 */
	private RegionMap<Integer> profileOfStates(Collection<SampleDetail> sampleDetails, Function<Integer, Boolean> c) {
		Map<Integer, List<RegionList<Integer>>> regions = new HashMap<Integer, List<RegionList<Integer>>>();
		for (int chr = 0; chr < source.getChromosomeCount(); chr++) {
			List<RegionList<Integer>> list = new ArrayList<RegionList<Integer>>();
			for (SampleDetail m : sampleDetails) {
				list.add(selectRegions(m.zygosityRegions.regionsOf(chr), c));
			}
			regions.put(chr, list);
		}
		return mapValues(regions);
	}

	/**
	 * Looks up by chromosome name rather than index; modified picks gains, otherwise losses.
	 */
	public RegionList<Integer> chromosomeProfile(String chromosome, boolean modified) {
		return (modified ? gains : losses).regionsOf(chromosome);
	}

	/**
	 * Value 1 goes to the first list and -1 to the second, each as 1. Any other value puts a
	 * zero-valued copy in both lists, so the range stays present but adds nothing. For example,
	 * values 1, 2, -1 give first (r1 1, r2 0) and second (r2 0, r3 1).
	 */
	private static Pair<RegionList<Integer>, RegionList<Integer>> splitSigns(RegionList<Integer> old) {
		RegionCollection pos = SegmentStats.newList();
		RegionCollection neg = SegmentStats.newList();
		for (Region<Integer> o : old) {
			if (o.getValue() == 1) {
				pos.add(RegionFactory.createRegion(o.getRange(), 1));
			} else if (o.getValue() == -1) {
				neg.add(RegionFactory.createRegion(o.getRange(), 1));
			} else {
				pos.add(RegionFactory.createRegion(o.getRange(), 0));
				neg.add(RegionFactory.createRegion(o.getRange(), 0));
			}
		}
		return Pair.of(pos.build(), neg.build());
	}

	/**
	 * Any value above zero counts as a gain and any below zero as a loss, both as 1; zero is
	 * rejected with IllegalStateException.
	 */
	private static Pair<RegionList<Integer>, RegionList<Integer>> splitSignsStrict(RegionList<Integer> old) {
		RegionCollection pos = SegmentStats.newList();
		RegionCollection neg = SegmentStats.newList();
		for (Region<Integer> o : old) {
			if (o.getValue() > 0) {
				pos.add(RegionFactory.createRegion(o.getRange(), 1));
			} else if (o.getValue() < 0) {
				neg.add(RegionFactory.createRegion(o.getRange(), 1));
			} else {
				throw new IllegalStateException();
			}
		}
		return Pair.of(pos.build(), neg.build());
	}

	/**
	 * Splits by the sign of the float expression score; a score of exactly 0 is dropped from both
	 * lists.
	 */
	private static Pair<RegionList<Integer>, RegionList<Integer>> splitByFlag(RegionList<ExpressionValue> old) {
		RegionCollection pos = SegmentStats.newList();
		RegionCollection neg = SegmentStats.newList();
		for (Region<ExpressionValue> o : old) {
			if (o.getValue().getValue() > 0.0F) {
				pos.add(RegionFactory.createRegion(o.getChromosome(), o.getStart(), o.getEnd(), 1));
			} else if (o.getValue().getValue() < 0.0F) {
				neg.add(RegionFactory.createRegion(o.getChromosome(), o.getStart(), o.getEnd(), 1));
			}
		}
		return Pair.of(pos.build(), neg.build());
	}

	/**
	 * Returns per-chromosome lists of positive and negative score regions, as the first and second
	 * of the pair.
	 */
	private Pair<Map<Integer, List<RegionList<Integer>>>, Map<Integer, List<RegionList<Integer>>>> splitByChromosome(
		Collection<SampleDetail> sampleDetails
	) {
		Map<Integer, List<RegionList<Integer>>> positive = new HashMap<Integer, List<RegionList<Integer>>>();
		Map<Integer, List<RegionList<Integer>>> negative = new HashMap<Integer, List<RegionList<Integer>>>();

		for (int chr = 0; chr < source.getChromosomeCount(); chr++) {
			positive.put(chr, new ArrayList<RegionList<Integer>>());
			negative.put(chr, new ArrayList<RegionList<Integer>>());
			// Samples without scores add nothing, so a chromosome list can be shorter than the
			// number of samples.
			for (SampleDetail m : details) {
				RegionMap<ExpressionValue> oor = m.expressionRegions;
				if (oor != null) {
					Pair<RegionList<Integer>, RegionList<Integer>> signed = splitByFlag(oor.regionsOf(chr));

					positive.get(chr).add(signed.first);
					negative.get(chr).add(signed.second);
				}
			}
		}
		return Pair.of(positive, negative);
	}

	private static <T> RegionList<Integer> selectRegions(RegionList<T> regions, Function<T, Boolean> c) {
		RegionCollection selected = SegmentStats.newList();
		for (Region<T> o : regions) {
			T state = o.getValue();
			GenomicRange coords = o.getRange();
			// A zero-length range is widened to one unit, for example start and end 100 become 100
			// to 101, so merge has a non-empty span to sweep.
			if (coords.getStart() == coords.getEnd()) {
				coords = new GenomicRange(coords.getChromosome(), coords.getStart(), coords.getStart() + 1.0);
			}
			if (c.apply(state)) {
				selected.add(RegionFactory.createRegion(coords, 1));
			}
		}
		return selected.build();
	}

	/**
	 * The map must hold a list for every chromosome index from 0 to getChromosomeCount() - 1,
	 * because each one is passed to mergeAll.
	 */
	private RegionMap<Integer> mapValues(Map<Integer, List<RegionList<Integer>>> regions) {
		Map<Integer, RegionList<Integer>> chrSet = new HashMap<Integer, RegionList<Integer>>();
		for (int chr = 0; chr < source.getChromosomeCount(); chr++) {
			chrSet.put(chr, mergeAll(regions.get(chr)));
		}
		return new RegionMap<Integer>(chrSet);
	}

	public static final String BUILD_MESSAGE = "Building profile aggregate";

	/**
	 * seqPData picks a zygosity profile (imbalance when useCNV, else loh); otherwise useCNV picks
	 * gains over losses.
	 */
	public RegionMap<Integer> select(boolean useCNV, boolean seqPData) {
		if (seqPData) {
			return useCNV ? imbalance : loh;
		}
		return useCNV ? gains : losses;
	}

	// Merges the region lists pairwise until a single list is left.
	private static RegionList<Integer> mergeAll(Collection<RegionList<Integer>> regions) {
		// The input is copied, so the caller's collection is left unchanged. Each round halves the
		// number of lists and carries an odd one over unmerged, for example 5 lists become 3, then
		// 2, then 1.
		List<RegionList<Integer>> temp1 = new ArrayList<RegionList<Integer>>(regions);
		List<RegionList<Integer>> temp2 = new ArrayList<RegionList<Integer>>(1 + regions.size() / 2);
		while (temp1.size() > 1) {
			temp2.clear();
			int inCount = 0;
			while (inCount < temp1.size()) {
				if (inCount + 1 < temp1.size()) {
					temp2.add(merge(temp1.get(inCount), temp1.get(inCount + 1)));
				} else {
					temp2.add(temp1.get(inCount));
				}
				inCount += 2;
			}
			// The two buffers swap roles; temp2 is cleared at the start of the next round before
			// it is reused.
			List<RegionList<Integer>> t = temp1;
			temp1 = temp2;
			temp2 = t;
		}

		// Empty input, that is no samples, yields an empty list.
		if (temp1.isEmpty()) {
			return SegmentStats.newEmpty();
		}
		return temp1.get(0).mergeAdjacent();
	}

	// Sweeps both sorted lists, summing the values where their regions overlap.
	private static RegionList<Integer> merge(RegionList<Integer> sigFold, RegionList<Integer> thisBin) {
		if (sigFold.isEmpty()) {
			return SegmentStats.fromIterable(thisBin);
		} else if (thisBin.isEmpty()) {
			return SegmentStats.fromIterable(sigFold);
		}

		// bBases and bCopNum index sigFold and thisBin. neutral is the sweep point: everything
		// before it has been emitted. The output chromosome is taken from sigFold, so both lists
		// must share one chromosome, and each must be sorted and free of overlaps.
		int bBases = 0;
		int bCopNum = 0;
		double neutral = Math.min(sigFold.get(0).getStart(), thisBin.get(0).getStart());
		RegionCollection regions = SegmentStats.newListWithCapacity(sigFold.size() + thisBin.size());
		while (bBases < sigFold.size() && bCopNum < thisBin.size()) {
			Region<Integer> region = sigFold.get(bBases);
			Region<Integer> copy = thisBin.get(bCopNum);
			// Each step emits one piece from the later of neutral and the earlier start up to the
			// nearest boundary. For example, A from 0 to 10 and B from 5 to 15, both valued 1,
			// give 0 to 5 valued 1, then 5 to 10 valued 2.
			double position = Math.max(neutral, Math.min(region.getStart(), copy.getStart()));
			boolean endIsAtBound = region.getStart() <= position;
			boolean perSecond = copy.getStart() <= position;
			if (endIsAtBound && perSecond) {
				double nextMarker = Math.min(region.getEnd(), copy.getEnd());
				regions.add(RegionFactory.createRegion(
					new GenomicRange(region.getChromosome(), position, nextMarker),
					region.getValue() + copy.getValue()));
				neutral = nextMarker;
			} else if (endIsAtBound) {
				double nextMarker = Math.min(region.getEnd(), copy.getStart());
				regions.add(RegionFactory.createRegion(
					new GenomicRange(region.getChromosome(), position, nextMarker),
					region.getValue()));
				neutral = nextMarker;
			} else if (perSecond) {
				double nextMarker = Math.min(copy.getEnd(), region.getStart());
				regions.add(RegionFactory.createRegion(
					new GenomicRange(region.getChromosome(), position, nextMarker),
					copy.getValue()));
				neutral = nextMarker;
			} else {
				throw new IllegalStateException();
			}

			// A region is consumed once the sweep has passed its end; otherwise its remainder is
			// handled in the next step.
			if (region.getEnd() <= neutral) {
				bBases += 1;
			}
			if (copy.getEnd() <= neutral) {
				bCopNum += 1;
			}
		}
		// Leftover regions of whichever list remains are copied, clipped at neutral when they
		// started before it; in the example above, B's tail becomes 10 to 15 valued 1.
		while (bBases < sigFold.size()) {
			Region<Integer> region = sigFold.get(bBases);
			if (region.getStart() < neutral) {
				regions.add(RegionFactory.createRegion(
					new GenomicRange(region.getChromosome(), neutral, region.getEnd()),
					region.getValue()));
			} else {
				regions.add(region);
			}
			bBases += 1;
		}
		while (bCopNum < thisBin.size()) {
			Region<Integer> region = thisBin.get(bCopNum);
			if (region.getStart() < neutral) {
				regions.add(RegionFactory.createRegion(new GenomicRange(region.getChromosome(), neutral, region.getEnd()), region.getValue()));
			} else {
				regions.add(region);
			}
			bCopNum += 1;
		}
		return regions.build();
	}

	/**
	 * Returns 0 for an empty list, and never less than 0.
	 */
	public static int maxValue(RegionList<Integer> function) {
		int maxCN = 0;
		for (Region<Integer> o : function) {
			maxCN = Math.max(maxCN, o.getValue());
		}
		return maxCN;
	}

	/**
	 * Largest count over all chromosomes of the profile; 0 when it has no regions.
	 */
	public static int maxOfProfile(RegionMap<Integer> profile) {
		int max = 0;
		for (Integer chr : profile.chromosomeIds()) {
			max = Math.max(max, maxValue(profile.regionsOf(chr)));
		}
		return max;
	}

	/**
	 * True when any of the four copy-number profiles reports a non-zero countAll; the other has
	 * methods test the zygosity, variant and fold-change profiles in the same way.
	 */
	public boolean hasPrimaryEffect() {
		return gains.countAll() > 0 || losses.countAll() > 0 || cnGains.countAll() > 0 || cnLosses.countAll() > 0;
	}

	public boolean hasSecondaryEffect() {
		return loh.countAll() > 0 || totalLoss.countAll() > 0 || lohOrTotalLoss.countAll() > 0 || imbalance.countAll() > 0;
	}

	public boolean hasTertiaryEffect() {
		return variants.countAll() > 0;
	}

	public boolean hasSpliceEffect() {
		return negativeFoldChanges.countAll() > 0 || positiveFoldChanges.countAll() > 0;
	}
}
