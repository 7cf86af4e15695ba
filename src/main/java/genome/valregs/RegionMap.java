/*
 * Groups genomic regions by chromosome index and answers queries over them. It looks up one
 * chromosome's regions, builds flattened lists of all or only autosomal regions, and counts or
 * filters regions against GenomicRange queries. It also computes step statistics over
 * Double-valued maps. Construction fills byChromosome first and then derives depth, a nesting
 * level found by comparing consecutive regions within each chromosome. The flattened lists and the
 * key set are built lazily and held through weak references, so they are rebuilt whenever the
 * garbage collector has cleared them. The static merge methods pair two Double maps region by
 * region, matching on location, into ValuePair regions.
 */
package genome.valregs;

import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import bd.cgh.segment.ValuePair;

import app.util.AppException;
import app.util.Mapper;
import app.util.Numbers;

import cern.colt.list.DoubleArrayList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import stats.math.regression.MedianPolish;

public class RegionMap<T> {

	/**
	 * Chromosome index to that chromosome's regions, added in the source list's iteration order;
	 * every query reads from here.
	 */
	private final Map<Integer, RegionList<T>> byChromosome;

	/**
	 * Lower kinds mean more nesting; computeDepth keeps the lowest kind seen over all chromosomes,
	 * so one nested pair anywhere makes the whole map KIND_FIRST.
	 */
	public static final int KIND_NONE = 0;
	public static final int KIND_FIRST = 1;
	public static final int KIND_SECOND = 2;
	public static final int KIND_THIRD = 3;

	/**
	 * Each cache is rebuilt on demand when empty or cleared: cachedRegions by allRegions,
	 * cachedDepth (the autosome-only list) by autosomeRegions, cachedKeySet by getRegionSet.
	 */
	private WeakReference<RegionList<T>> cachedRegions;
	private WeakReference<RegionList<T>> cachedDepth;
	private WeakReference<Set<T>> cachedKeySet;

	public static final RegionMap EMPTY = new RegionMap(SegmentStats.emptySeries);

	/**
	 * KIND_THIRD for an empty map, since computeDepth's loop then never runs.
	 */
	public final int depth;

	/**
	 * Seeds cachedRegions with the given list itself, so while that list stays reachable
	 * allRegions returns it in its original order, not re-sorted by chromosome.
	 */
	public RegionMap(RegionList<T> region_list) {
		if (region_list == null)
			throw new IllegalArgumentException("regions cannot be null");

		this.byChromosome = groupByChromosome(region_list);
		this.depth = computeDepth();
		region_list.setDepth(depth);
		this.cachedRegions = new WeakReference<RegionList<T>>(region_list);
	}

	/**
	 * Shallow copy: the per-chromosome lists are shared with the caller, and cachedRegions starts
	 * null, so the first allRegions call builds the flattened list.
	 */
	public RegionMap(Map<Integer, RegionList<T>> byChromosome) {
		this.byChromosome = new HashMap<>(byChromosome);
		this.depth = computeDepth();
	}

	/**
	 * A null chromosome means all regions; an index with no entry yields a new empty list rather
	 * than null.
	 */
	public RegionList<T> regionsOf(Integer chromosome) {
		if (chromosome == null)
			return allRegions();
		else {
			RegionList<T> r = byChromosome.get(chromosome);
			if (r == null)
				return SegmentStats.newEmpty();
			else
				return r;
		}
	}

	/**
	 * A name that indexOfChromosome does not recognise (-1) falls back to all regions, not an
	 * empty list.
	 */
	public RegionList<T> regionsOf(String chromosome) {
		int c = (GenomicRange.indexOfChromosome(chromosome));
		if (c == -1)
			return regionsOf((Integer) null);
		else
			return regionsOf(c);
	}
	
	/**
	 * Returns the live internal map; edits to it change lookups but not depth or lists already
	 * cached.
	 */
	public Map<Integer, RegionList<T>> getByChromosome() {
		return (this.byChromosome);
	}

	public Set<Integer> chromosomeIds() {
		return Collections.unmodifiableSet(byChromosome.keySet());
	}

	/**
	 * Returns -1 for a map with no chromosomes.
	 */
	public int maxChromosome() {
		int max_chr = -1;
		for (Integer c : chromosomeIds())
			max_chr = Math.max(max_chr, c);

		return max_chr;
	}

	/**
	 * Each key is taken once: the first region carrying it in allRegions order is kept and later
	 * ones are skipped; e.g. key a on regions in chr1 and chr2 keeps only the chr1 region.
	 */
	public RegionList<T> filterByKeys(Set<T> keys) {
		Set<T> keyset = new HashSet<T>(keys);
		RegionCollection<T> rc = SegmentStats.newList();
		for (Region<T> r : allRegions()) {
			if (keyset.contains(r.getValue())) {
				rc.add(r);
				keyset.remove(r.getValue());
			}
		}

		return rc.build();
	}

	/**
	 * Same one-match-per-key rule, over autosomes only when autosome_only is true.
	 */
	public RegionList<T> filterByKeys(Set<T> keys, boolean autosome_only) {
		Set<T> keyset = new HashSet<T>(keys);
		RegionCollection<T> rc = SegmentStats.newList();
		for (Region<T> r : selectRegions(autosome_only)) {
			if (keyset.contains(r.getValue())) {
				rc.add(r);
				keyset.remove(r.getValue());
			}
		}
		return rc.build();
	}

	/**
	 * A rebuilt list is stamped with the map-wide depth before it is cached.
	 */
	public RegionList<T> allRegions() {
		RegionList<T> rl = null;
		if (this.cachedRegions != null)
			rl = this.cachedRegions.get();
		if (rl == null) {
			rl = allRegionsIncludingSex();
			rl.setDepth(depth);
			this.cachedRegions = new WeakReference<RegionList<T>>(rl);
		}
		return rl;
	}

	public RegionList<T> selectRegions(boolean autosome_only) {
		if (autosome_only)
			return (autosomeRegions());
		else
			return (allRegions());
	}

	/**
	 * Unlike allRegions, this does not stamp depth on the list it builds.
	 */
	public RegionList<T> autosomeRegions() {
		RegionList<T> rl = null;
		if (this.cachedDepth != null)
			rl = this.cachedDepth.get();
		if (rl == null) {
			rl = buildRegions(false);
			this.cachedDepth = new WeakReference<RegionList<T>>(rl);
		}
		return rl;
	}

	private RegionList<T> allRegionsIncludingSex() {
		return buildRegions(true);
	}

	/**
	 * Stops early at KIND_FIRST because nothing ranks lower; depthOf also stamps each chromosome
	 * list's own depth as a side effect.
	 */
	private int computeDepth() {
		int d = KIND_THIRD;
		for (RegionList<T> c_l :byChromosome.values()) {
			int chr_depth = depthOf(c_l);
			if (d > chr_depth) {
				d = chr_depth;
				if (d == KIND_FIRST)
					break;
			}
		}
		return d;
	}

	private int depthOf(RegionList<T> c_l) {
		Region<T> prev = null;
		int d = KIND_THIRD;
		// Depth only goes down: KIND_THIRD while consecutive regions do not overlap, KIND_SECOND
		// once one overlaps the next, KIND_FIRST once one contains the other. The loop stops at
		// KIND_FIRST. Pairs start at indices up to size()-2, so a list of fewer than two regions
		// keeps KIND_THIRD.
		for (int i = 0; i < c_l.size() - 1 && d != KIND_FIRST; i++) {
			// depth can only go down
			if (prev == null)
				prev = c_l.get(i);
			Region<T> next = c_l.get(i + 1);
			double s1 = prev.getStart();
			double s2 = prev.getEnd();
			double t1 = next.getStart();
			double t2 = next.getEnd();
			// The missing break after KIND_SECOND is set lets the same pair also be tested for
			// containment: prev [0,10], next [5,8] has 10 > 5, so KIND_SECOND, then 0<=5 and 10>=8
			// gives KIND_FIRST.
			switch (d) {
			case KIND_THIRD:
				// Touching ends (prev end equal to next start) do not count as overlap.
				if (s2 <= t1)
					break;
				d = KIND_SECOND;
			case KIND_SECOND:
				if (s1 <= t1 && s2 >= t2 || t1 <= s1 && t2 >= s2)
					d = KIND_FIRST;
				break;
			}
			prev = next;
		}
		c_l.setDepth(d);
		return d;
	}

	private RegionList<T> buildRegions(boolean incl_sex) {
		// Capacity counts every chromosome even when X and Y are left out, so it is only an upper
		// bound.
		int capacity = 0;
		for (RegionList<T> chr : byChromosome.values())
			capacity += chr.size();
		RegionCollection<T> rc = SegmentStats.newListWithCapacity(capacity);

		// The TreeSet orders chromosomes by ascending index; removing an absent index does
		// nothing.
		Set<Integer> sorted_keys = new TreeSet<Integer>();
		sorted_keys.addAll(byChromosome.keySet());

		if (!incl_sex) {
			sorted_keys.remove(GenomicRange.indexOfChromosome("chrX"));
			sorted_keys.remove(GenomicRange.indexOfChromosome("chrY"));
		}
		for (Integer i : sorted_keys)
			rc.addAll(byChromosome.get(i));

		return rc.build();
	}

	/**
	 * Groups regions into one collection per chromosome; regions keep their relative order within
	 * each collection.
	 */
	private static <T> HashMap<Integer, RegionList<T>> groupByChromosome(RegionList<T> rl) {

		HashMap<Integer, RegionCollection<T>> grouped = new HashMap<Integer, RegionCollection<T>>();
		for (Region<T> region : rl) {
			RegionCollection<T> chr_el = grouped.get(region.getChromosome());
			if (chr_el == null) {
				chr_el = SegmentStats.newList();
				grouped.put(region.getChromosome(), chr_el);
			}
			chr_el.add(region);
		}

		HashMap<Integer, RegionList<T>> result = new HashMap<Integer, RegionList<T>>();
		for (Integer c : grouped.keySet())
			result.put(c, grouped.get(c).build());
		return result;
	}

	/**
	 * Returns the regions lying entirely within the given ranges.
	 */
	public RegionList<T> regionsIn(GenomicRange[] ranges) {
		// Cloned so that sorting does not reorder the caller's array; a region lying inside two
		// ranges is added once for each. Example: range [100,200] keeps region [100,150] but not
		// [150,250].
		ranges = ranges.clone();
		Arrays.sort(ranges);
		RegionCollection<T> rc = SegmentStats.newList();

		for (GenomicRange range : ranges)
			for (Region<T> region : this.regionsOf(range.getChromosome()))
				if (range.getStart() <= region.getStart() && region.getEnd() <= range.getEnd())
					rc.add(region);

		return rc.build();
	}

	/**
	 * Tests the midpoint only: with range [100,200], region [150,230] (midpoint 190) is kept and
	 * [180,260] (midpoint 220) is not.
	 */
	public RegionList<T> regionsInByValue(GenomicRange[] ranges) {
		ranges = ranges.clone();
		Arrays.sort(ranges);
		RegionCollection<T> rc = SegmentStats.newList();

		for (GenomicRange range : ranges)
			for (Region<T> region : this.regionsOf(range.getChromosome()))
				if (range.getStart() <= region.getLocation().getMidpoint() && region.getLocation().getMidpoint() <= range.getEnd())
					rc.add(region);

		return rc.build();
	}

	/**
	 * Looks up by name, so a range whose name is unrecognised counts matching midpoints across all
	 * chromosomes.
	 */
	public int countIn(GenomicRange[] ranges) {
		int n = 0;

		for (GenomicRange range : ranges)
			for (Region<T> region : this.regionsOf(range.getChromosomeName()))
				if (range.getStart() <= region.getMidpoint() && region.getMidpoint() <= range.getEnd())
					++n;

		return n;
	}

	public static double[] valuesIn(RegionMap<ArrayValue> regionmap, GenomicRange range) {
		RegionList<ArrayValue> regions = regionmap.regionsOf(range.getChromosome());
		// The initial capacity, one slot per 1000 units of range length, is only a sizing hint.
		DoubleArrayList x = new DoubleArrayList( ( (int) (range.getEnd() - range.getStart()) ) / 1000 );

		for (Region<ArrayValue> region : regions) {
			double midpoint = region.getMidpoint();
			if (range.getStart() <= midpoint && midpoint <= range.getEnd()) {
				x.add(((ArrayRegion) region).value);
			}
		}
		// Trimming makes the backing array from elements() exactly as long as the number of values
		// added.
		x.trimToSize();
		return x.elements();
	}

	/**
	 * The overlap sum is truncated to int.
	 */
	public static int sumIn(RegionMap<Integer> regionmap, GenomicRange range) {
		return (int) SegmentStats.overlapSum(regionmap.regionsOf(range.getChromosomeName()), range);
	}

	public static int minIn(RegionMap<Integer> regionmap, GenomicRange range) {
		return (int) SegmentStats.maxInRange(regionmap.regionsOf(range.getChromosomeName()), range.getStart(), range.getEnd());
	}

	public static boolean anyValueIn(RegionMap<Integer> regionmap, GenomicRange range, double value) {
		return SegmentStats.containsValueInRange(regionmap.regionsOf(range.getChromosomeName()), range.getStart(), range.getEnd(), value);
	}

	public RegionList<T> regionsOverlapping(GenomicRange range) {
		return (regionsOverlapping(range, 0));
	}

	/**
	 * limit widens the range on both sides: range [100,200] with limit 50 queries inRange(50,250).
	 */
	public RegionList<T> regionsOverlapping(GenomicRange range, double limit) {
		RegionList<T> chr_l = this.regionsOf(range.getChromosomeName());
		if (chr_l == null) {
			return (SegmentStats.newEmpty());
		}
		else {
			RegionList<T> result_sl = chr_l.inRange(range.getStart() - limit, range.getEnd() + limit);
			return (result_sl);
		}
	}

	public int countOverlapping(GenomicRange range) {
		return (countOverlapping(range, 0));
	}

	public int countOverlapping(GenomicRange range, double limit) {
		RegionList<T> chr_l = this.regionsOf(range.getChromosomeName());
		if (chr_l == null)
			return (0);
		else {
			int count = countWithin(chr_l, range.getStart() - limit, range.getEnd() + limit);
			return (count);
		}
	}

	/**
	 * Strict comparisons: a region that only touches the window at one end, e.g. [0,100] against
	 * start 100, is not counted.
	 */
	private static <T> int countWithin(RegionList<T> rl, double start, double end) {
		int count = 0;
		for (Region<T> region : rl)
			if (start < region.getEnd() && region.getStart() < end)
				++count;
		return count;
	}

	public int countUniqueIdsIn(GenomicRange range) {
		RegionList<T> chr_l = this.regionsOf(range.getChromosomeName());
		if (chr_l == null)
			return (0);
		else {
			int count = countUniqueIds(chr_l, range.getStart(), range.getEnd());
			return (count);
		}
	}

	/**
	 * Counts distinct values among overlapping regions: values a, b, a in the window give 2.
	 */
	private static <T> int countUniqueIds(RegionList<T> rl, double start, double end) {
		int count = 0;
		HashSet<Object> set = new HashSet<>();
		
		for (Region<T> region : rl) {
			if (start < region.getEnd() && region.getStart() < end && ! set.contains(region.getValue())) {
				++count;
				set.add(region.getValue());
			}
		}
		return count;
	}

	/**
	 * Derived from allRegions, so it reflects whatever order and content that list currently has.
	 */
	public Set<T> getRegionSet() {
		Set<T> r = null;
		if (cachedKeySet != null)
			r = cachedKeySet.get();
		if (r == null) {
			r = allRegions().keySet();
			this.cachedKeySet = new WeakReference<Set<T>>(r);
		}
		return r;
	}

	/**
	 * The new map recomputes its own depth and starts with empty caches.
	 */
	public <U> RegionMap<U> mapValues(Mapper<T, U> value_mapper) {
		HashMap<Integer, RegionList<U>> hmu = new HashMap<Integer, RegionList<U>>();
		for (Integer c : byChromosome.keySet()) {
			RegionList<T> rl_t = byChromosome.get(c);
			RegionList<U> rl_u = rl_t.map(value_mapper);
			hmu.put(c, rl_u);
		}
		RegionMap<U> rvu = new RegionMap<U>(hmu);
		return rvu;
	}

	public String[] chromosomeNames() {
		ArrayList<Integer> chromosome_keys = new ArrayList<Integer>(byChromosome.keySet());
		Collections.sort(chromosome_keys);
		String[] names = new String[chromosome_keys.size()];
		for (int i = 0; i < chromosome_keys.size(); i++)
			names[i] = GenomicRange.nameOfChromosome(chromosome_keys.get(i));
		return names;
	}

	@Override
	public String toString() {
		// Chromosomes whose list is empty are left out of the text.
		StringBuffer result = new StringBuffer(super.toString());
		result.append("[");
		ArrayList<Integer> chromosome_keys = new ArrayList<Integer>(byChromosome.keySet());
		Collections.sort(chromosome_keys);
		for (Integer k : chromosome_keys)
			if (byChromosome.get(k).size() != 0) {
				result.append(GenomicRange.nameOfChromosome(k));
				result.append("->" + byChromosome.get(k));
				result.append(" ");
			}
		result.append("]");
		return result.toString();
	}

	public int countAll() {
		int result = 0;
		for (RegionList<T> chromosomal_values : byChromosome.values())
			result += chromosomal_values.size();
		return (result);
	}

	/**
	 * Per chromosome, skips leading non-finite values, then squares the difference between each
	 * finite value and the previous finite one. Values 1, NaN, 3, 4 give steps 2 and 1, so a=5,
	 * p=2 and the result is 5/4=1.25. With no steps at all the result is 0/0, NaN.
	 */
	public static double meanSquaredStep(RegionMap<Double> regions) {
		double a = 0;
		int p = 0;
		for (Integer c : regions.chromosomeIds()) {
			RegionList<Double> rl = regions.regionsOf(c);

			int j = 0;
			while (j < rl.size() && !Numbers.isFinite(rl.get(j).getValue()))
				j++;

			if (j < rl.size()) {
				// this is the previous finite value 
				double prev = rl.get(j).getValue();

				for (int i=j+1; i<rl.size(); ++i) {
					double x = rl.get(i).getValue();

					if (Numbers.isFinite(x)) {
						double y = (prev - x);
						a += y*y;
						p += 1;
						prev = x;
					}
				}
			}
		}

		return a/(2*p);
	}

	/**
	 * Sizes the step array exactly in a first pass: each chromosome with k finite values
	 * contributes k-1 steps. The second pass fills it, and the result is the median absolute
	 * deviation of the steps.
	 */
	public static double merge(RegionMap<Double> regions) {
		// Count the steps between consecutive finite values.
		int n = 0;
		for (Integer c : regions.chromosomeIds()) {
			RegionList<Double> chromosome = regions.regionsOf(c);
			int n_in_chromosome = 0;
			for (Region<Double> region : chromosome)
				if (Numbers.isFinite(region.getValue()))
					++n_in_chromosome;
			if (n_in_chromosome > 0)
				n += n_in_chromosome - 1;
		}

		// Collect the steps between consecutive finite values
		double[] steps = new double[n];
		int i = 0;
		for (Integer c : regions.chromosomeIds()) {
			RegionList<Double> chromosome = regions.regionsOf(c);
			// Reset for each chromosome, so no step spans two chromosomes; it turns true after the
			// first finite value. Values 1, NaN, 4, 2 give steps 3 and -2.
			boolean first = false;
			double prev_value = Double.NaN;
			for (Region<Double> region : chromosome) {
				if (Numbers.isFinite(region.getValue())) {
					if (first)  // value of first region does not correspond to any step
						steps[i++] = region.getValue() - prev_value;

					// Set the next state.
					prev_value = region.getValue();
					first = true;
				}
			}
		}
		return MedianPolish.medianAbsoluteDeviation(steps);
	}

	// Cuts the values into consecutive sublists, one per chromosome in ascending
	// order, each as long as that chromosome's region count.
	public <U> Map<Integer, List<U>> splitByChromosomeSizes(List<U> values) {
		Map<Integer, List<U>> result = new HashMap<Integer, List<U>>();
		TreeSet<Integer> sorted_keys = new TreeSet<Integer>();
		sorted_keys.addAll(byChromosome.keySet());
		int start = 0;
		for (Integer c : sorted_keys) {
			// values must hold at least countAll() elements or subList throws; each sublist is a
			// view on values. Example: chr1 with 3 regions and chr2 with 2 give [0,3) and [3,5).
			int end = start + regionsOf(c).size();
			result.put(c, values.subList(start, end));
			start = end;
		}
		return result;
	}

	public static RegionMap<ValuePair> merge(RegionList<Double> segments1, RegionList<Double> segments2) {
		return merge(new RegionMap<Double>(segments1), new RegionMap<Double>(segments2));
	}

	public static RegionMap<ValuePair> merge(RegionMap<Double> segments1, RegionMap<Double> segments2) {
		Map<Integer, RegionList<ValuePair>> byChromosome = new HashMap<Integer, RegionList<ValuePair>>();

		// Covers the union of both maps' chromosomes; a chromosome present in only one map merges
		// against an empty list.
		TreeSet<Integer> chromosomes = new TreeSet<Integer>(segments1.chromosomeIds());
		chromosomes.addAll(segments2.chromosomeIds());

		// Merge the segments of both maps chromosome by chromosome
		for (Integer c : chromosomes) {
			RegionList<Double> chromosome1 = segments1.regionsOf(c);
			// Only the first map's regions are checked for ascending order; an out-of-order pair
			// throws AppException.
			for (int i=0; i<chromosome1.size()-1; ++i) {
				if (chromosome1.get(i).compareTo(chromosome1.get(i+1)) > 0)
					throw new AppException("Order : " + chromosome1.get(i).getLocation() + " >= " + chromosome1.get(i+1).getLocation());
			}

			RegionList<Double> chromosome2 = segments2.regionsOf(c);
			// Capacity of 1.2 times the larger list is only a sizing hint.
			int size = (int) Math.round(1.2*Math.max(chromosome1.size(), chromosome2.size()));
			RegionCollection<ValuePair> merged_segments = SegmentStats.newListWithCapacity(size);

			int i1 = 0;
			int i2 = 0;
			// Two-pointer walk by location: equal locations pair both values, otherwise the
			// earlier location is emitted with NaN on the side that lacks it. Locations A,C
			// against B,C give (A,v1,NaN), (B,NaN,v2), (C,v1,v2).
			while (i1 < chromosome1.size() && i2 < chromosome2.size()) {
				Region<Double> r1 = chromosome1.get(i1);
				Region<Double> r2 = chromosome2.get(i2);

				int order = r1.getLocation().compareTo(r2.getLocation());
				if (order == 0) {
					merged_segments.add(new PairRegion(r1.getLocation(), r1.getValue(), r2.getValue()));
					i1++; i2++;
				}
				else if (order < 0) {
					merged_segments.add(new PairRegion(r1.getLocation(), r1.getValue(), Double.NaN));
					i1++;
				}
				else {
					merged_segments.add(new PairRegion(r2.getLocation(), Double.NaN, r2.getValue()));
					i2++;
				}
			}
			// Whichever list is left over after the walk is emitted with NaN on the other side.
			while (i1 < chromosome1.size()) {
				Region<Double> r1 = chromosome1.get(i1);
				merged_segments.add(new PairRegion(r1.getLocation(), r1.getValue(), Double.NaN));
				i1++;
			}
			while (i2 < chromosome2.size()) {
				Region<Double> r2 = chromosome2.get(i2);
				merged_segments.add(new PairRegion(r2.getLocation(), Double.NaN, r2.getValue()));
				i2++;
			}
			byChromosome.put(c, merged_segments.build());
		}
		return new RegionMap<ValuePair>(byChromosome);
	}

	/**
	 * Only values strictly between min and max count, and out-of-range values are skipped without
	 * breaking the chain. With min 0, max 10 and values 2, 15, 5, 6, the steps are 3 and 1, so
	 * sum=10, count=2 and the result is 10/4=2.5. With no steps the result is NaN.
	 */
	public static double sumSquaredStepsWithin(RegionMap<Double> segments, double min, double max) {
		double sum = 0;
		double count = 0;
		for (Integer c : segments.chromosomeIds()) {
			RegionList<Double> chromosome = segments.regionsOf(c);
			int i = 0;
			while (i < chromosome.size() && (! (min < chromosome.get(i).getValue() && chromosome.get(i).getValue() < max)))
				i++;

			if (i < chromosome.size()) {
				double prev_value = chromosome.get(i).getValue();
				i++;
				while (i < chromosome.size()) {
					double value = chromosome.get(i).getValue();

					if (min < value && value < max) {
						double x = prev_value - value;
						sum += x*x;
						count++;
						prev_value = value;
					}
					i++;
				}
			}
		}
		return sum / (2.0*count);
	}
}
