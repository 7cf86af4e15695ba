/*
 * Permutation test of whether a chosen subset of items sits unusually high or low in a ranking.
 * The constructor sorts the items and maps each to its first rank and the size of its tie group.
 * test turns the subset into those pairs and computes a signed running-difference statistic. It
 * then compares that statistic with a null distribution of 250 statistics from random subsets of
 * the same size. Null distributions are cached by subset size and drawn from a fixed-seed Random,
 * and sampling reorders the items list in place, so calls share mutable state.
 */
package app.math;

import app.ui.InputField;
import app.ui.UiException;
import app.util.ListUtil;
import app.util.LruCache;
import app.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PermutationRankTest<T> {
	/**
	 * All items in one tie group share one Pair instance.
	 */
	private final Map<T, Pair<Integer, Integer>> rankByItem;
	/**
	 * Sorted at construction but shuffled in place by sampleRanks; after that only its size and
	 * its elements, as a pool to draw from, are used.
	 */
	private final ArrayList<T> items;
	private final LruCache<Integer, double[]> cache;
	private static final int SAMPLE_COUNT = 250;
	private Comparator<Pair<Integer, Integer>> rankOrder =
			new Comparator<Pair<Integer, Integer>>() {
				@Override
				public int compare(Pair<Integer, Integer> a, Pair<Integer, Integer> b) {
					return a.first.compareTo(b.first);
				}
			};

	private Random random = new Random(0);

	public PermutationRankTest(Collection<T> items, Comparator<T> comparator) {
		ArrayList<T> sortedItems = new ArrayList<>(items);
		Collections.sort(sortedItems, comparator);
		rankByItem = new HashMap<>(2 * sortedItems.size());
		int index = 0;
		// index walks the tie groups and upper advances while items compare equal to the group's
		// first, so sorted [a, b, b, c] yields (0,1), (1,2), (1,2), (3,1).
		while (index < sortedItems.size()) {
			int upper = index + 1;
			while (upper < sortedItems.size()
					&& comparator.compare(sortedItems.get(index), sortedItems.get(upper)) == 0) {
				upper++;
			}
			// Tied items share the first rank and the size of the tie
			Pair<Integer, Integer> rankRange = Pair.of(index, upper - index);
			for (int i = index; i < upper; ++i) {
				rankByItem.put(sortedItems.get(i), rankRange);
			}
			index = upper;
		}
		this.items = sortedItems;
		cache = new LruCache<>(200);
	}

	public Pair.SamePair<Double> test(Set<T> selectedItems, InputField progress) throws UiException {
		ArrayList<Pair<Integer, Integer>> selectedRanks = toRanks(selectedItems);
		double statistic = statisticOf(selectedRanks);
		// An editable progress aborts with UiException, and nullDistribution checks it again before
		// every sample, so a long sampling run stops early.
		if (progress.isEditable()) {
			throw new UiException();
		}
		double pValue = tailProbability(statistic, selectedRanks.size(), progress);
		return Pair.SamePair.ofSame(statistic, pValue);
	}

	/**
	 * Items without a rank are left out. Sorting by first rank puts the members of a tie group
	 * next to each other, which computeStatistic relies on.
	 */
	private ArrayList<Pair<Integer, Integer>> toRanks(Set<T> items) {
		ArrayList<Pair<Integer, Integer>> result = new ArrayList<>(items.size());
		for (T item : items) {
			Pair<Integer, Integer> rank = rankByItem.get(item);
			if (rank != null) {
				result.add(rank);
			} else {
				System.out.println("Nothing for " + item);
			}
		}
		Collections.sort(result, rankOrder);
		return result;
	}

	private double statisticOf(ArrayList<Pair<Integer, Integer>> sortedRanks) {
		// With every item selected, the rest is empty and the negative step in computeStatistic
		// would divide by zero, so the statistic is fixed at 0.
		return sortedRanks.size() == items.size() ? 0 : computeStatistic(sortedRanks);
	}

	// Share of sampled statistics that are at least the observed one
	private double tailProbability(double statistic, int count, InputField progress) throws UiException {
		if (count == 0) {
			return 1;
		}
		double[] nullDistribution = nullDistribution(count, progress);
		// binarySearch may land on any of several equal entries, so the loop steps back to the
		// first; a missing value becomes its insertion point. With 250 samples and the first entry
		// not below the statistic at 240, the result is 10/250 = 0.04. The comparison is signed,
		// so a negative statistic counts most samples.
		int index = Arrays.binarySearch(nullDistribution, statistic);
		if (index >= 0) {
			while (index - 1 >= 0 && nullDistribution[index - 1] == statistic) {
				--index;
			}
		} else {
			index = -index - 1;
		}
		return (nullDistribution.length - index) / (1.0 * nullDistribution.length);
	}

	private double[] nullDistribution(int count, InputField progress) throws UiException {
		// The distribution depends only on the subset size, so one cached array serves every
		// subset of that size.
		double[] result = cache.get(count);
		if (result == null) {
			result = new double[SAMPLE_COUNT];
			for (int i = 0; i < SAMPLE_COUNT; ++i) {
				if (progress.isEditable()) {
					throw new UiException();
				}
				result[i] = computeStatistic(sampleRanks(count));
			}
			Arrays.sort(result);
			cache.put(count, result);
		}
		return result;
	}

	// Largest signed deviation between the cumulative rank distributions of the subset and the rest
	private double computeStatistic(ArrayList<Pair<Integer, Integer>> subset) {
		double lowest = 0;
		double highest = 0;
		double deviation = 0;
		int nextRank = 0;
		double positiveStep = 1.0 / subset.size();
		double negativeStep = -1.0 / (items.size() - subset.size());
		int index = 0;
		while (index < subset.size()) {
			Pair<Integer, Integer> rankRange = subset.get(index);
			double jumpIn = deviation + negativeStep * (rankRange.first - nextRank);
			double newMin = Math.min(lowest, jumpIn);
			int rankStart = rankRange.first;
			int upper = index + 1;
			while (upper < subset.size() && subset.get(upper).first.intValue() == rankStart) {
				upper++;
			}
			deviation = jumpIn + (positiveStep * (upper - index)
					+ negativeStep * (rankRange.second - upper + index));
			highest = Math.max(highest, deviation);
			lowest = Math.min(newMin, deviation);
			nextRank = rankStart + rankRange.second;
			index = upper;
		}
		return highest > Math.abs(lowest) ? highest : lowest;
	}

	private ArrayList<Pair<Integer, Integer>> sampleRanks(int count) {
		ArrayList<Pair<Integer, Integer>> result = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// A partial Fisher–Yates shuffle: each pick swaps a random element from the unused
			// front into the growing tail, so count distinct items are drawn without replacement.
			int index = random.nextInt(items.size() - i);
			int sourceIndex = items.size() - i - 1;
			ListUtil.swap(items, index, items.size() - i - 1);
			result.add(rankByItem.get(items.get(sourceIndex)));
		}
		Collections.sort(result, rankOrder);
		return result;
	}
}
