/*
 * All merging happens in the constructor. The chromosomes of both maps are visited in ascending
 * order, each one's region bounds become cut points, and every interval between consecutive cuts
 * gets the value of the region covering it in each map. The pieces are stored in a list that next
 * walks by index, so later changes to the maps do not add or drop pieces. remove is unsupported.
 */
package genome.valregs;

import app.util.ValuePair;
import genome.model.RegionList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeSet;

/**
 * Walks two region maps together, chromosome by chromosome in index order, and cuts them at every
 * start and end of a region of either map. Each piece covered by at least one map comes back as a
 * region whose value pairs the value of the first map's region there (first) with the second
 * map's (second); a side is null where its map has no region. The regions of one map must not
 * overlap each other.
 */
public class RegionMergeIterator<A, B> implements Iterator<Region<ValuePair<A, B>>> {

	private final List<Region<ValuePair<A, B>>> pieces = new ArrayList<Region<ValuePair<A, B>>>();
	/**
	 * Index of the next piece to return.
	 */
	private int next;

	public RegionMergeIterator(RegionMap<A> first, RegionMap<B> second) {
		// TreeSet merges the two chromosome sets without duplicates and in ascending order.
		TreeSet<Integer> chromosomes = new TreeSet<Integer>(first.chromosomeIds());
		chromosomes.addAll(second.chromosomeIds());
		for (Integer chromosome : chromosomes) {
			// merge, addBounds and covering all accept a null list, so a map with no list for this
			// chromosome can pass null.
			merge(chromosome, first.regionsOf(chromosome), second.regionsOf(chromosome));
		}
	}

	private void merge(int chromosome, RegionList<A> firstList, RegionList<B> secondList) {
		// Sorted cut points without duplicates, so a start equal to another region's end adds only
		// one cut.
		TreeSet<Double> cuts = new TreeSet<Double>();
		addBounds(cuts, firstList);
		addBounds(cuts, secondList);
		// i and j only move forward. This relies on each list being sorted by position and, as the
		// class requires, free of overlaps.
		int i = 0;
		int j = 0;
		Double previous = null;
		for (Double cut : cuts) {
			if (previous != null) {
				double start = previous;
				double end = cut;
				// Skip the regions that end before this piece begins.
				while (firstList != null && i < firstList.size() && firstList.get(i).getEnd() <= start)
					i++;
				while (secondList != null && j < secondList.size() && secondList.get(j).getEnd() <= start)
					j++;
				// Example: if the first map has 0–10=A and the second has 5–20=B, the cuts 0, 5,
				// 10, 20 give the pieces 0–5 (A, null), 5–10 (A, B) and 10–20 (null, B).
				A a = covering(firstList, i, start, end);
				B b = covering(secondList, j, start, end);
				// Gaps that neither map covers are dropped, so the pieces need not be contiguous.
				if (a != null || b != null) {
					pieces.add(new GenericRegion<ValuePair<A, B>>(chromosome, start, end, new ValuePair<A, B>(a, b)));
				}
			}
			previous = cut;
		}
	}

	private static <T> void addBounds(TreeSet<Double> cuts, RegionList<T> regions) {
		if (regions == null)
			return;
		for (Region<T> region : regions) {
			cuts.add(region.getStart());
			cuts.add(region.getEnd());
		}
	}

	/**
	 * The value of the region at index that spans start..end, or null.
	 */
	private static <T> T covering(RegionList<T> regions, int index, double start, double end) {
		if (regions == null || index >= regions.size())
			return null;
		Region<T> region = regions.get(index);
		// Only the region at index is checked. Every region bound is a cut, so a region either
		// spans the whole piece or does not reach into it.
		return region.getStart() <= start && region.getEnd() >= end ? region.getValue() : null;
	}

	@Override
	public boolean hasNext() {
		return next < pieces.size();
	}

	@Override
	public Region<ValuePair<A, B>> next() {
		if (!hasNext())
			throw new NoSuchElementException();
		// Returns pieces in chromosome order, then by start within a chromosome.
		return pieces.get(next++);
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
