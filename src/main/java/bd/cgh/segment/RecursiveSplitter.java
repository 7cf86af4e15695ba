/*
 * Turns a SegmentFinder into an ascending list of boundary positions. segment asks the source for
 * candidate positions, then fillGaps searches inside each adjacent pair with findSplits: segmentAt
 * returns the segment found in an interval, and when it is smaller than the interval its edges
 * become boundaries and the parts before, inside and after it are searched again. checkSorted
 * guards both the candidate list and the finished list, so any repeat or descent throws.
 */
package bd.cgh.segment;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * RecursiveSplitter finds segment boundaries by recursively splitting the intervals
 * between the initial positions of a source.
 * </p>
 *
 */
public class RecursiveSplitter {
  /**
   * One value serves twice: as the gap passed to positionsOf and as the maxLength passed to
   * segmentAt.
   */
  private static int maxChanges = 100;

  private static final String label = null;
  private static final boolean verbose = false;

  /**
   * Each call builds its own Worker around the given source.
   */
  public static List<Integer> segment(SegmentFinder source) {
    return new Worker(source, maxChanges).segment();
  }

  /**
   * Entries must be strictly increasing: a repeated value or a descent throws. A list with fewer
   * than two entries also throws, including an empty one.
   */
  private static void checkSorted(List<Integer> list) {
    if ( list.size() > 1) {
      for (int i=1; i<list.size(); i++) {
        if (list.get(i-1).equals(list.get(i))) {
          throw new IllegalArgumentException("duplicate " + list.get(i)
              + "for list\n" + list);
        }
        if (list.get(i-1) > list.get(i)) {
          throw new IllegalArgumentException("out of order " + i + "\t"
              + list.get(i-1)+list.get(i));
        }
      }
    } else {
      throw new IllegalArgumentException("single entry");
    }
  }



  /**
   * Holds the source and the limit so the recursive calls below share them.
   */
  private static class Worker {
    SegmentFinder source;
    private final int limit;

    Worker(SegmentFinder source, int limit) {
      this.source = source;
      this.limit = limit;
    }

    List<Integer> segment() {
      // By the SegmentFinder contract this list runs from 0 to size(), so every marker lies
      // between two adjacent entries.
      List<Integer> greatestDepth = source.positionsOf(limit);
      return fillGaps(greatestDepth);
    }

    @SuppressWarnings("unused")
    private List<Integer> prune(List<Integer> eagerList) {
      List<Integer> result = new ArrayList<Integer>(eagerList.size());
      int previous = eagerList.get(0);
      result.add(previous);
      for (int j=2; j<eagerList.size(); j++) {
        int later = eagerList.get(j);

        int candidate = source.bestSplit(previous, later);
        if (candidate == previous || candidate == later) {
          // ignored
        } else {
          result.add(candidate);
          previous = candidate;
        }
      }
      if (eagerList.get(eagerList.size()-1) != previous) {
        result.add(eagerList.get(eagerList.size()-1));
      }
      checkSorted(result);
      return result;
    }

    /**
     * Keeps every eager position and puts between each adjacent pair the splits found inside it,
     * so order is preserved. For example, [0, 10] with splits [4] inside it gives [0, 4, 10].
     */
    private List<Integer> fillGaps(List<Integer> eagerList) {
      checkSorted(eagerList);
      List<Integer> result = new ArrayList<Integer>(3 * eagerList.size()); // initial capacity of 3 times length
      result.add(eagerList.get(0));
      for (int j=1; j<eagerList.size(); j++) {
        int start = eagerList.get(j-1);
        int end = eagerList.get(j);
        List<Integer> splits = findSplits(start, end, 0);
        result.addAll(splits);
        result.add(end);
      }
      checkSorted(result);
      return result;
    }

    /**
     * Returns only the interior boundaries of the interval, ascending, never start or end
     * themselves. An empty interval yields none.
     */
    private List<Integer> findSplits(int start, int end, int depth) {
      if (start == end)  {
        return new ArrayList<Integer>();
      } else if (start == 2523 && end == 4389) {
        @SuppressWarnings("unused")
        int bp = 1;
      }
      // limit bounds the longest segment the source tries inside this interval.
      Segment interval = source.segmentAt(start, end, limit);
      // The segment covers the whole interval, so there is nothing left to split.
      if (interval.start == start && interval.end == end) {
        return new ArrayList<Integer>();
      } else {
        // recursively subdivide this interval
        List<Integer> splits = new ArrayList<Integer>();
        // Left part, then middle, then right part are appended in that order, so the splits come
        // out ascending. For example, [0, 10] with segment [3, 7] yields the splits of [0, 3],
        // then 3, then the splits of [3, 7], then 7, then the splits of [7, 10].
        if (interval.start != start) {
          splits.addAll(findSplits(start, interval.start, depth + 1));
          splits.add(interval.start);
        }
        // The segment itself is searched again; that branch stops once segmentAt returns the whole
        // of it.
        splits.addAll(findSplits(interval.start, interval.end, depth + 1));
        if (interval.end != end) {
          splits.add(interval.end);
          splits.addAll(findSplits(interval.end, end, depth + 1));
        }
        return splits;
      }
    }
  }
}
