package genome.model;

import app.segmentation.RegionMerger;
import genome.valregs.ArrayRegion;
import genome.valregs.ArrayValue;
import genome.valregs.DoubleRegion;
import genome.valregs.GenericRegion;
import genome.valregs.GenomicLocation;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import app.util.ArrayUtils;
import app.util.IterableUtil;
import app.util.Numbers;
import app.util.Pair;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

public class SegmentStats {

	/**
	 * Build a region list from an iterable of regions.
	 */
	public static <T> RegionList<T> fromIterable(
			Iterable<Region<T>> regions) {
		return new RegionSet<T>(IterableUtil.orEmpty(regions)).build();
	}

	/**
	 * Append a region to the regions of an iterable and build a list.
	 */
	public static <T> RegionList<T> fromIterableAppend(
			Iterable<Region<T>> regions, Region<T> appended) {
		RegionSet<T> output = new RegionSet<T>(IterableUtil.orEmpty(regions));
		output.add(appended);
		return output.build();
	}

	public static <T> double[] toMidpoints(RegionList<T> regions) {
		double[] array = new double[regions.size()];
		for (int i = 0; i < regions.size(); i++) {
			array[i] = regions.get(i).getRegion().getMidpoint();
		}
		return array;
	}

	public static double[] toValues(RegionList<Double> regions) {
		double[] array = new double[regions.size()];
		for (int i = 0; i < regions.size(); i++) {
			array[i] = regions.get(i).getValue();
		}
		return array;
	}

	public static int[] toIntArray(RegionList<Integer> regions) {
		int[] array = new int[regions.size()];
		for (int i = 0; i < regions.size(); i++) {
			array[i] = regions.get(i).getValue();
		}
		return array;
	}

	public static <T> RegionCollection<T> newList() {
		return new RegionSet<T>();
	}

	public static <T> RegionCollection<T> newListWithCapacity(int capacity) {
		return new RegionSet<T>(capacity);
	}

	/**
	 * One shared raw empty list, built once when the class loads.
	 */
	@SuppressWarnings("rawtypes")
	public static final RegionList emptySeries = SegmentStats
			.newEmpty();

	public static <T> RegionList<T> newEmpty() {
		return (new RegionSet<T>()).build();
	}

	public static <T extends Number> double maxValueOverlapping(
			RegionList<T> regions, GenomicRange range) {
		// Starting at 0 means negative values are never returned, and no overlapping region also
		// gives 0.
		double result = 0;
		for (Region<T> r : regions) {
			if (r.getRegion().overlaps(range)) {
				double score = r.getValue().doubleValue();
				if (score > result)
					result = score;
			}
		}
		return result;
	}

	public static <T extends Number> double overlapSum(
			RegionList<T> regions, GenomicRange range) {
		// Sums the values of every region that overlaps the range; none gives 0.
		double result = 0;
		for (Region<T> r : regions) {
			if (r.getRegion().overlaps(range))
				result += r.getValue().doubleValue();
		}
		return result;
	}

	/**
	 * Return the highest value in the specified range on the chromosome.
	 * Inclusive on the left, exclusive on the right. Assumes the list is
	 * sorted. Returns 0 if no data.
	 */
	public static <T extends Number> double maxInRange(RegionList<T> regions,
			double start, double end) {
		if (regions == null)
			return 0;

		// Skip segments completely to left of range.
		int i = 0;
		// A region that ends exactly at start is kept, since only ends strictly before start are
		// skipped.
		while (i < regions.size() && regions.get(i).getEnd() < start)
			i++;

		if (i == regions.size())
			return 0;

		boolean noNullRegions = true;
		boolean hasRegions = false;
		double lastStop = start;
		// Starting at negative infinity lets any value, including a negative one, replace the
		// start value.
		double result = Double.NEGATIVE_INFINITY;
		while (i < regions.size() && regions.get(i).getStart() < end) {
			hasRegions = true;
			Region<T> r = regions.get(i);
			result = Math.max(result, r.getValue().doubleValue());
			// A gap of at least one unit before this region, or between the range start and the
			// first region, counts as a null region. Example: [0,10)=-3 and [15,20)=-1 over 0..20
			// leave a gap from 10 to 15, so the result is max(-1, 0) = 0, not -1.
			if (lastStop + 1 <= r.getStart()) {
				noNullRegions = false;
			}
			lastStop = r.getEnd();
			i++;
		}
		if (!hasRegions)
			return 0;
		if (!noNullRegions) {
			return Math.max(result, 0);
		}
		return result;
	}

	public static <T extends Number> double minInRange(RegionList<T> regions,
			double start, double end) {
		if (regions == null)
			return 0;

		// Skip segments completely to left of range.
		int i = 0;
		while (i < regions.size() && regions.get(i).getEnd() < start)
			i++;

		if (i == regions.size())
			return 0;

		boolean noNullRegions = true;
		boolean hasRegions = false;
		double lastStop = start;
		double result = Double.POSITIVE_INFINITY;
		while (i < regions.size() && regions.get(i).getStart() < end) {
			hasRegions = true;
			Region<T> r = regions.get(i);
			result = Math.min(result, r.getValue().doubleValue());
			// Gaps count as value 0 here too, so the result is clamped to at most 0 when one is
			// found.
			if (lastStop + 1 <= r.getStart()) {
				noNullRegions = false;
			}
			lastStop = r.getEnd();
			i++;
		}
		if (!hasRegions)
			return 0;
		if (!noNullRegions) {
			return Math.min(result, 0);
		}
		return result;
	}

	public static <T extends Number> boolean containsValueInRange(
			RegionList<T> regions, double start, double end, double value) {
		if (regions == null)
			return false;

		// Skip segments completely to left of range.
		int i = 0;
		while (i < regions.size() && regions.get(i).getEnd() < start)
			i++;

		if (i == regions.size())
			return false;

		boolean hasRegions = false;
		boolean result = false;
		while (i < regions.size() && regions.get(i).getStart() < end) {
			hasRegions = true;
			// Values must match exactly as doubles, and the first match returns at once.
			result = (value == regions.get(i).getValue().doubleValue());
			if (result)
				return result;
			i++;
		}
		if (!hasRegions)
			return false;
		return result;
	}

	public static double meanSquaredSpacing(RegionList<Double> series) {
		double result = 0;
		int n = 0;
		// Start with first defined value in the series.
		int i = 0;
		while (i < series.size()
				&& !Numbers.isFinite(series.get(i).getValue()))
			i++;
		if (i < series.size()) {
			double lastY = series.get(i).getValue();
			i++;
			while (i < series.size()) {
				double y = series.get(i).getValue();
				if (Numbers.isFinite(y)) {
					double space = (lastY - y);
					result += space * space;
					n++;
					lastY = y;
				}
				i++;
			}
		}
		// Non-finite values are skipped without resetting lastY, so spacing bridges over them.
		// Example: 1, NaN, 3, 4 gives (4 + 1) / (2 * 2) = 1.25. With fewer than two finite values
		// n is 0 and the result is NaN.
		return result / (2 * n);
	}

	public static <T> boolean isSorted(RegionList<T> list) {
		if (list.size() < 2) {
			return true;
		}
		double last = list.get(0).getStart();
		for (int i = 1; i < list.size(); i++) {
			double nextStart = list.get(i).getStart();
			// Only starts are compared, so equal starts still count as sorted.
			if (nextStart < last) {
				return false;
			} else {
				last = nextStart;
			}
		}
		return true;
	}

	public static Pair.SamePair<RegionList<Integer>> partition(
			RegionList<Integer> seriesA, RegionList<Integer> seriesB) {
		return mergeRegions(seriesA, seriesB, 0);
	}

	/**
	 * Divide each list by taking the union of boundaries obtained by matching
	 * segment boundaries of the two lists. The left edge of the leftmost data
	 * segment of either list is the left edge of the first matched segment. The
	 * right edge of the rightmost data segment of either list is the right edge
	 * of the last matched segment.
	 */
	public static <T> Pair.SamePair<RegionList<T>> mergeRegions(
			RegionList<T> seriesA, RegionList<T> seriesB, T emptyValue) {

		double start = Math.min(
				(seriesA.size() > 0 ? seriesA.get(0).getStart()
						: Double.POSITIVE_INFINITY),
				(seriesB.size() > 0 ? seriesB.get(0).getStart()
						: Double.POSITIVE_INFINITY));
		int i = 0;
		int j = 0;
		RegionCollection<T> newA = SegmentStats.newList();
		RegionCollection<T> newB = SegmentStats
				.newListWithCapacity(seriesA.size() + seriesB.size());

		while (i < seriesA.size() && j < seriesB.size()) {
			Region<T> a = seriesA.get(i);
			Region<T> b = seriesB.get(j);

			if (a.getChromosome() != b.getChromosome()) {
				throw new IllegalArgumentException();
			}
			// The cut is the nearer of the two next boundaries: a list's start if the cursor is
			// still in the gap before it, else its end. Example: A=[0,10)=1, B=[5,20)=2 gives
			// [0,5) as 1/empty, then [5,10) as 1/2, then fillRegions adds [10,20) as empty/2.
			double end = Math.min((start < a.getStart() ? a.getStart()
					: a.getEnd()), (start < b.getStart() ? b.getStart()
					: b.getEnd()));
			newA.add(RegionFactory.createRegion(a.getChromosome(),
					start, end, (start < a.getStart() ? emptyValue
							: a.getValue())));
			newB.add(RegionFactory.createRegion(a.getChromosome(),
					start, end, (start < b.getStart() ? emptyValue
							: b.getValue())));
			// Both cursors advance when the two regions end at the same position, so a shared
			// boundary yields one cut, not a zero-length piece.
			if (end == a.getEnd())
				i++;
			if (end == b.getEnd())
				j++;
			start = end;
		}
		// At most one list has regions left here. If both are used up, the second call starts past
		// the end of B and adds nothing.
		if (i < seriesA.size()) {
			fillRegions(start, i, seriesA, newA, newB, emptyValue);
		} else {
			fillRegions(start, j, seriesB, newB, newA, emptyValue);
		}

		return Pair.SamePair
				.ofSame(newA.build(), newB.build());
	}

	private static <T> void fillRegions(double start, int i,
			RegionList<T> seriesA, RegionCollection<T> newA,
			RegionCollection<T> newB, T emptyValue) {
		// The other list gets emptyValue over the whole remaining span, and gaps inside this list
		// get emptyValue in both outputs.
		while (i < seriesA.size()) {
			Region<T> a = seriesA.get(i);
			double end = (start < a.getStart() ? a.getStart() : a.getEnd());
			newA.add(RegionFactory.createRegion(a.getChromosome(),
					start, end, (start < a.getStart() ? emptyValue
							: a.getValue())));
			newB.add(RegionFactory.createRegion(a.getChromosome(),
					start, end, emptyValue));
			if (end == a.getEnd())
				i++;
			start = end;
		}
	}

	public static <T> Region[] toArray(
			RegionList<T> regions) {
		Region[] array = new Region[regions.size()];
		int i = 0;
		for (Region<T> r : regions) {
			array[i++] = r;
		}
		return array;
	}

	public static <T> double coveragePercent(RegionList<T> regions,
			double start, double end) {
		// Merging first keeps overlapping regions from being counted twice. Example: window 0..100
		// with merged [10,30) and [90,120) gives 20 + 10 = 30, so 30 percent.
		ArrayList<GenomicRange> newRegions = RegionMerger.mergeRegions((RegionList) regions
				.inRange(start, end));
		ArrayList<Double> dataLengths = new ArrayList<Double>();
		for (GenomicRange r : newRegions) {
			// A single merged range covering the whole window returns 100 at once.
			if (r.getStart() <= start && r.getEnd() >= end) {
				return 100;
			} else if (r.getStart() > end) {
				break;
			} else if (r.getStart() > start && r.getEnd() <= end) {
				dataLengths.add(r.getEnd() - r.getStart());
			} else if (r.getStart() <= start && r.getEnd() <= end) {
				dataLengths.add(r.getEnd() - start);
			} else if (r.getStart() >= start && r.getEnd() > end) {
				dataLengths.add(end - r.getStart());
			}
		}
		double totalLength = 0;
		for (int i = 0; i < dataLengths.size(); i++) {
			totalLength += dataLengths.get(i);
		}
		return (totalLength * 100.0) / (end - start);
	}

	/**
	 * Return index of the region that contains the specified position on the
	 * chromosome, or the one nearest to the location.
	 */
	public static <T> int indexAtOrAfter(RegionList<T> regions,
			int chromosome, double position) {
		int i = regions.binarySearch(RegionFactory.createRegion(
				chromosome, position, position, null));
		// A negative search result encodes the insertion point as -(point) - 1, so this turns it
		// back into the index of the first region past the position.
		if (i < 0)
			i = -i - 1;
		if (i == 0)
			return 0;
		if (i == regions.size()) {
			return regions.size() - 1;
		} else {
			double left = regions.get(i - 1).getEnd();
			// Picks the previous region when the position is nearer its end than the next region's
			// start, and ties go to the later region. Example: end 100, start 110, position 104
			// gives 4 < 6, so i - 1.
			if (position - left < regions.get(i).getStart() - position)
				return i - 1;
			return i;
		}
	}

	/**
	 * Return the index of the region that is along the same chromosome and
	 * contains the query base position, or else that is nearest to the query
	 * base position.
	 */
	public static <T> int nearestIndex(RegionList<T> regions,
			String chromosome, double position) {
		int matchingCh = GenomicRange.indexOfChromosome(chromosome);

		double minDistance = Double.POSITIVE_INFINITY;
		boolean found = false;
		int result = 0;
		for (int i = 0; i < regions.size(); i++) {
			GenomicRange s = regions.get(i).getRegion();
			if (s.getChromosome() != matchingCh)
				continue;
			double distance;
			boolean here = (s.getStart() <= position && position < s.getEnd());
			distance = Math.abs(s.getMidpoint() - position);
			// A region that contains the position always beats one that does not, and among
			// containing regions the nearest midpoint wins. With no region on the chromosome the
			// result stays 0.
			if (here) {
				if (!found || distance < minDistance) {
					found = true;
					minDistance = distance;
					result = i;
				}
			} else if (!found && distance < minDistance) {
				minDistance = distance;
				result = i;
			}
		}
		return result;
	}

	public static double medianWithin(RegionList<Double> regions,
			GenomicLocation loc) {
		Pair<Integer, Integer> range = indexRange(regions, loc);
		double[] vals = new double[range.second - range.first];
		for (int i = range.first; i < range.second; i++) {
			vals[i - range.first] = regions.get(i).getValue();
		}
		return ArrayUtils.median(vals);
	}

	/**
	 * Index range [first, second) of the regions within the location, widened
	 * over neighbours that share the location's midpoint.
	 */
	public static <T> Pair<Integer, Integer> indexRange(
			RegionList<T> regions, GenomicLocation loc) {
		int i = regions.binarySearch(RegionFactory.createRegion(loc.getChromosome(),
				loc.getStart(), loc.getStart(), null));
		if (i < 0) {
			i = -i - 1;
		}
		// Steps back over neighbours whose midpoint equals the location's, so regions sharing that
		// midpoint are inside [first, second).
		while (i > 0 && regions.get(i - 1).getMidpoint() == loc.getMidpoint()) {
			i--;
		}
		int j = regions.binarySearch(RegionFactory.createRegion(loc.getChromosome(),
				loc.getEnd(), loc.getEnd(), null));
		if (j < 0) {
			j = -j - 1;
		}
		while (j < regions.size()
				&& regions.get(j).getMidpoint() == loc.getMidpoint()) {
			j++;
		}
		return Pair.of(i, j);
	}

	/**
	 * Keep the regions whose midpoint lies within the location, both ends
	 * inclusive. Assumes the list is sorted.
	 */
	public static <T> RegionList<T> subsetInRange(
			RegionList<T> regions, GenomicLocation range) {
		RegionSet<T> result = new RegionSet<T>(
				regions.size());
		for (Region<T> r : regions) {
			double mid = r.getMidpoint();
			// Stopping at the first midpoint past the end relies on the list being sorted by
			// midpoint.
			if (mid > range.getEnd()) {
				break;
			}
			if (mid >= range.getStart()) {
				result.add(r);
			}
		}
		return result.build();
	}

	/**
	 * Divide the regions into two lists at the query position. Regions are
	 * associated with the left list if they lie fully to the left of the query
	 * position, or are cut at the position and have a greater portion to the
	 * left.
	 */
	public static <T> Pair.SamePair<RegionList<T>> splitAt(
			RegionList<T> regions, double position) {
		RegionSet<T> leftPart = new RegionSet<T>(
				regions.size() / 2);
		RegionSet<T> rightPart = new RegionSet<T>(
				regions.size() / 2);

		for (Region<T> r : regions) {
			// A region whose midpoint equals the position goes to the right list.
			if (r.getRegion().getMidpoint() < position) {
				leftPart.add(r);
			} else {
				rightPart.add(r);
			}
		}
		return Pair.SamePair.ofSame(leftPart
				.build(), rightPart.build());
	}

	/** Print this list to standard error, as regions with values */
	public static <T> void printList(RegionList<T> regions) {
		System.err.println("Start of list");
		for (int i = 0; i < regions.size(); i++) {
			Region<T> element = regions.get(i);
			System.err.println("" + (int) element.getStart() + "-"
					+ (int) element.getEnd() + "=" + element.getValue());
		}
		System.err.println("End of list");
	}

	public static <T> void writeList(RegionList<T> regions,
			String filePath) {
		// A file that cannot be opened is reported to standard error, and the method returns
		// without writing anything.
		try {
			PrintStream output = new PrintStream(new FileOutputStream(
					filePath));
			for (int i = 0; i < regions.size(); i++) {
				Region<T> element = regions.get(i);
				GenomicRange r = element.getRegion();
				output.println(r + "=" + element.getValue());
			}
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static double[] toPairArray(
			RegionList<ArrayValue> regions) {
		double[] array = new double[regions.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = regions.get(i).getValue().value;
		}
		return array;
	}

	public static RegionList<Double> toDoubleRegions(
			RegionList<ArrayValue> regions) {
		RegionCollection<Double> result = newListWithCapacity(regions.size());
		for (Region<ArrayValue> r : regions) {
			// Every region must be an ArrayRegion, or the cast throws ClassCastException.
			ArrayRegion ar = (ArrayRegion) r;
			result.add(RegionFactory.createRegion(ar.chromosome,
					ar.start, ar.end, ar.value));
		}
		return result.build();
	}

	/**
	 * Get segments that are contained entirely on the same chromosome and
	 * within the specified region.
	 */
	public static RegionList<Double> subsetContainedIn(
			RegionList<Double> regions, GenomicRange range) {
		RegionCollection<Double> result = newListWithCapacity(regions.size());
		for (Region<Double> r : regions) {
			if (range.getChromosome() == r.getChromosome()
					&& range.getStart() <= r.getStart()
					&& range.getEnd() >= r.getEnd()) {
				result.add(r);
			}
		}
		return result.build();
	}

	/**
	 * Midpoint of each segment shifted by the offset of its chromosome, as
	 * though the whole genome were one long chromosome.
	 */
	public static double[] shiftedByChromosome(
			RegionList regions) {
		ChromosomeInfo[] chromosomes = Genome.getGenome().getChromosomes();
		// offsets[i] is the genome-wide start of chromosome i: the sizes of those before it.
		double[] offsets = new double[chromosomes.length + 1];
		for (int i = 0; i < chromosomes.length; i++) {
			offsets[i + 1] = offsets[i] + chromosomes[i].size;
		}
		double[] array = new double[regions.size()];
		for (int i = 0; i < array.length; i++) {
			Region r = regions.get(i);
			// The chromosome number is used directly as an index into the offsets array, so it
			// must be within that array's bounds.
			array[i] = offsets[r.getChromosome()] + r.getMidpoint();
		}
		return array;
	}

	/**
	 * Look for the index of the region matching the query range, searching by
	 * position. Assumes the list is sorted by position. Returns a negative
	 * number if the query was not found.
	 */
	public static <T> int indexOf(RegionList<T> regions,
			GenomicRange query) {
		Region<T> key = new GenericRegion<T>(
				query, null);
		int index = regions.binarySearchWith(key,
				RegionFactory.byPosition);
		return index;
	}

	public static <T> Region<T> find(RegionList<T> regions,
			GenomicRange query) {
		int index = indexOf(regions, query);
		// Any negative result from indexOf means the query was not found.
		if (index > -1) {
			return regions.get(index);
		}
		return null;
	}

	/** Get a list of segments that contain query value. */
	public static <T extends Number> RegionList<T> filterByValue(
			RegionList<T> regions, T value) {
		RegionSet<T> result = new RegionSet<T>();
		for (Region<T> r : regions) {
			if (r.getValue() == value || (value != null && value.equals(r.getValue()))) {
				result.add(r);
			}
		}
		return result.build();
	}

	/**
	 * Scale regions by the exponentiation 2 ^ (score * scaleFactor) * shift.
	 */
	public static RegionList<ArrayValue> scaleExponential(
			RegionList<ArrayValue> regions, double scaleFactor,
			double shift) {
		RegionCollection<ArrayValue> scaled = newList();

		for (Region<ArrayValue> r : regions) {
			ArrayRegion d = (ArrayRegion) r;
			// Example: value 3, scaleFactor 1, shift 2 gives 2^3 * 2 = 16. Chromosome, bounds and
			// index are kept.
			double newValue = Math.pow(2, d.value * scaleFactor) * shift;
			scaled.add(new ArrayRegion(d.chromosome, d.start, d.end,
					newValue, d.arrayIndex));
		}
		return scaled.build();
	}

	/**
	 * Scale regions by the exponentiation 2 ^ (score * scaleFactor) * shift.
	 */
	public static RegionList<Double> scaleDoubles(
			RegionList<Double> regions, double scaleFactor, double shift) {
		RegionCollection<Double> scaled = newList();
		for (Region<Double> element : regions) {
			double score = element.getValue();
			double transformed = Math.pow(2, score * scaleFactor) * shift;
			scaled.add(new DoubleRegion(element.getRegion(),
					transformed));
		}
		return scaled.build();
	}

}
