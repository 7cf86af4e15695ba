/*
 * Represents a half-open span [start, end) carrying a numeric value, with static operations on
 * lists of such spans; the sweeps expect each list sorted by start without overlaps. addValues
 * walks two lists in step and sums values where they overlap, and subtract and scale build on it.
 * mergeAll reduces many lists by repeated pairwise addValues, then coalesce joins touching spans
 * of equal value. align cuts two lists to shared boundaries and pads with zero. The lookups
 * indexOfPosition, findRange and maxValueInRange binary-search through compareTo, so a list must
 * also be ordered by midpoint.
 */
package app.nexus.ui;

import app.util.Pair;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ValueInterval implements Comparable<ValueInterval> {

    public final double start, end;
    public final double value;

    public ValueInterval(double start, double end, double value) {
        this.start = start;
        this.end = end;
        this.value = value;
    }

    @Override
    public String toString() {
        return "<(" + start + "," + end + "), " + value + ">";
    }

    /**
     * Merges in rounds. Each round adds neighbouring lists in pairs and passes an odd last list
     * through unchanged, so 5 lists become 3, then 2, then 1. An empty collection yields an empty
     * list, and a single list is only coalesced.
     */
    static public List<ValueInterval> mergeAll(Collection<List<ValueInterval>> lists) {
        List<List<ValueInterval>> inputs = new ArrayList<List<ValueInterval>>(lists);
        // The output list just preallocates the amount
        // of space needed (number of initial lists / 2).
        List<List<ValueInterval>> outputs = new ArrayList<List<ValueInterval>>(lists.size() / 2 + 1);

        // Iterate over the lists, merging two at a time.
        while (inputs.size() > 1) {
            outputs.clear();
            for (int i = 0; i < inputs.size(); i += 2) {
                if (i + 1 < inputs.size()) {
                    List<ValueInterval> left = inputs.get(i);
                    List<ValueInterval> right = inputs.get(i + 1);
                    outputs.add(addValues(left, right));
                } else {
                    outputs.add(inputs.get(i));
                }
            }
            // Swap the lists for the next iteration
            List<List<ValueInterval>> tmp = inputs;
            // Swapping reuses the old input list as the next output buffer. Clearing it at the top
            // of the round drops only references, never the interval lists it held.
            inputs = outputs;
            outputs = tmp;
        }

        // Coalesce adjacent intervals with the same value
        if (inputs.size() == 0) {
            return Collections.emptyList();
        }
        return coalesce(inputs.get(0));

    }

    /**
     * Joins each interval with the next when their values are equal and the first ends at or after
     * the next starts. For example (0,2,5),(2,4,5),(4,6,1) becomes (0,4,5),(4,6,1). The joined
     * span takes the next interval's end.
     */
    static public <T> List<ValueInterval> coalesce(List<ValueInterval> list) {
        if (list.size() == 0) {
            return new ArrayList<ValueInterval>(0);
        } else {
            List<ValueInterval> output = new ArrayList<ValueInterval>(list.size());
            Iterator<ValueInterval> l = list.iterator();
            ValueInterval current = l.next();
            while (l.hasNext()) {
                ValueInterval next = l.next();
                if (current.value == next.value && current.end >= next.start) {
                    // coalesce
                    current = new ValueInterval(current.start, next.end, current.value);
                } else {
                    output.add(current);
                    current = next;
                }
            }
            output.add(current);
            return output;
        }
    }

    /**
     * Sweeps both lists, with lastEnd as the position already emitted. Each step starts at the
     * later of lastEnd and the earlier current start. It ends at the first boundary among the two
     * ends and the start of a list not yet begun, with values summed where both lists cover it.
     * For example [(0,4,1)] and [(2,6,3)] give (0,2,1) and (2,4,4), then (4,6,3) from the tail.
     * Stretches covered by neither list are skipped, not filled.
     */
    static public List<ValueInterval> addValues(List<ValueInterval> coords1, List<ValueInterval> coords2) {
        // With one list empty, the other is copied as is.
        if (coords1.size() == 0) {
            return new ArrayList<ValueInterval>(coords2);
        }
        if (coords2.size() == 0) {
            return new ArrayList<ValueInterval>(coords1);
        }
        int idx1 = 0;
        int idx2 = 0;
        double lastEnd;
        {
            double e1 = coords1.get(0).start;
            double e2 = coords2.get(0).start;
            lastEnd = Math.min(e1, e2);
        }
        List<ValueInterval> out = new ArrayList<ValueInterval>(coords1.size() + coords2.size());
        while (idx1 < coords1.size() && idx2 < coords2.size()) {
            final ValueInterval c1 = coords1.get(idx1);
            final ValueInterval c2 = coords2.get(idx2);
            // The start is never below the smaller current start, so the interval holding that
            // start always counts as started.
            final double start = Math.max(lastEnd, Math.min(c1.start, c2.start));
            final boolean c1Started = c1.start <= start;
            final boolean c2Started = c2.start <= start;
            double end;
            if (c1Started && c2Started) {
                end = Math.min(c1.end, c2.end);
                out.add(new ValueInterval(start, end, c1.value + c2.value));
            } else if (c1Started) {
                end = Math.min(c1.end, c2.start);
                out.add(new ValueInterval(start, end, c1.value));
            } else if (c2Started) {
                end = Math.min(c2.end, c1.start);
                out.add(new ValueInterval(start, end, c2.value));
            } else {
                throw new IllegalStateException();
            }
            lastEnd = end;
            // An interval is consumed once the emitted segment reaches its end. Otherwise it stays
            // current, and its rest is handled in the next step.
            if (c1.end <= end) {
                idx1++;
            }
            if (c2.end <= end) {
                idx2++;
            }
        }
        // The first remaining interval may already be partly merged.
        while (idx1 < coords1.size()) {
            final ValueInterval c1 = coords1.get(idx1);
            out.add(c1.start < lastEnd ? new ValueInterval(lastEnd, c1.end, c1.value) : c1);
            idx1++;
        }
        while (idx2 < coords2.size()) {
            final ValueInterval c2 = coords2.get(idx2);
            out.add(c2.start < lastEnd ? new ValueInterval(lastEnd, c2.end, c2.value) : c2);
            idx2++;
        }

        return out;
    }

    /**
     * Where only bottom covers a stretch, the result holds its negated value.
     */
    static public List<ValueInterval> subtract(List<ValueInterval> top, List<ValueInterval> bottom) {
        return addValues(top, scale(bottom, -1));
    }

    static public List<ValueInterval> scale(List<ValueInterval> coords, double scale) {
        List<ValueInterval> out = new ArrayList<ValueInterval>(coords.size());
        for (ValueInterval c : coords) {
            out.add(new ValueInterval(c.start, c.end, c.value * scale));
        }
        return out;
    }

    public double midpoint() {
        return (start + end) / 2.0;
    }

    /**
     * Half-open: [2,4) contains 2 but not 4, so adjacent intervals never both contain a boundary.
     */
    public boolean contains(double position) {
        return start <= position && position < end;
    }

    @Override
    public int compareTo(ValueInterval o) {
        // Orders by midpoint, then by value. For sorted, non-overlapping lists this matches
        // ordering by start.
        final int midC = Double.compare(midpoint(), o.midpoint());
        if (midC == 0) {
            return Double.compare(value, o.value);
        }
        return midC;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ValueInterval) {
            ValueInterval interval = (ValueInterval) obj;
            return start == interval.start
                    && end == interval.end
                    && value == interval.value;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return (int) Double.doubleToLongBits(start);
    }

    /**
     * Returns the maximum value of the intervals overlapping [start, start+length).
     */
    static public double maxInRange(List<ValueInterval> coords, double start, double length) {
        return maxValueInRange(coords, start, start + length);
    }

    static public int indexOfPosition(List<ValueInterval> coords, double position) {
        // The probe is a zero-length interval whose midpoint is position, so the result is either
        // a match or the insertion point. Take midpoints 1, 3 and 5 for [0,2),[2,4),[4,6):
        // position 3.5 returns 2, although 3.5 lies in the interval at 1.
        final int binarySearch = Collections.binarySearch(coords, new ValueInterval(position, position, 0));
        if (binarySearch >= 0) {
            return binarySearch;
        }
        return -binarySearch - 1;
    }

    /**
     * Returns a point with starting offset and exclusive end offset.
     */
    static public Point findRange(List<ValueInterval> coords, double start, double end) {
        // Both offsets come from the midpoint search and can miss an interval that holds a bound,
        // so the loops widen them. For [0,2),[2,4),[4,6) and the range 3.5 to 4.5, the start moves
        // from 2 back to 1 and the end from 2 forward to 3, giving Point(1, 3).
        int startOffset = indexOfPosition(coords, start);
        int endOffset = indexOfPosition(coords, end);
        // We want to make sure we are including overlapping elements.
        while (startOffset - 1 >= 0 && coords.get(startOffset - 1).contains(start)) {
            startOffset--;
        }
        while (endOffset < coords.size() && coords.get(endOffset).contains(end)) {
            endOffset++;
        }

        return new Point(startOffset, endOffset);
    }

    static public double maxValueInRange(List<ValueInterval> coords, final double start, final double end) {
        final Point point = findRange(coords, start, end);
        // pt.x = starting offset
        // pt.y = ending offset
        double max = 0;
        // The maximum starts at 0, so an empty range or all-negative values yield 0.
        for (int x = point.x; x < point.y; x++) {
            max = Math.max(coords.get(x).value, max);
        }
        return max;
    }

    /**
     * Aligns two lists on their positions.  Where a list has no interval for a position, 0 is assigned.
     */
    static public Pair<List<ValueInterval>, List<ValueInterval>> align(List<ValueInterval> list1, List<ValueInterval> list2) {
        // Starts the sweep at the earlier first start. An empty list contributes positive
        // infinity, so with both lists empty no loop runs and two empty lists come back.
        double lastEnd = Math.min(
                list1.size() > 0 ? list1.get(0).start : Double.POSITIVE_INFINITY,
                list2.size() > 0 ? list2.get(0).start : Double.POSITIVE_INFINITY);
        List<ValueInterval> out1 = new ArrayList<ValueInterval>(list1.size() + list2.size());
        List<ValueInterval> out2 = new ArrayList<ValueInterval>(list1.size() + list2.size());
        int idx1 = 0;
        int idx2 = 0;
        while (idx1 < list1.size() && idx2 < list2.size()) {
            final ValueInterval c1 = list1.get(idx1);
            final ValueInterval c2 = list2.get(idx2);
            // For each list, the next boundary is its current interval's start if the sweep has
            // not reached it, otherwise its end; the step ends at the nearer one. A list not yet
            // started gets 0 for the step, and gaps that neither list covers get 0 in both
            // outputs.
            final double end = Math.min(
                    lastEnd < c1.start ? c1.start : c1.end,
                    lastEnd < c2.start ? c2.start : c2.end);
            out1.add(new ValueInterval(lastEnd, end, lastEnd < c1.start ? 0 : c1.value));
            out2.add(new ValueInterval(lastEnd, end, lastEnd < c2.start ? 0 : c2.value));
            lastEnd = end;
            // Exact equality works here because end is always copied from one of these bounds.
            if (lastEnd == c1.end) {
                idx1++;
            }
            if (lastEnd == c2.end) {
                idx2++;
            }
        }
        // tails
        if (idx1 < list1.size()) {
            // Only one list can have intervals left. The call for list2 swaps the outputs, so each
            // output stays paired with its own list. For example [(0,2,5)] and [(1,3,7)] give
            // (0,1,5),(1,2,5),(2,3,0) and (0,1,0),(1,2,7),(2,3,7).
            fillTail(lastEnd, idx1, list1, out1, out2);
        } else {
            fillTail(lastEnd, idx2, list2, out2, out1);
        }

        return Pair.of(out1, out2);
    }

    /**
     * Continues the sweep over one list alone and writes matching zero-valued intervals to the
     * other output. A gap before an interval yields zeros in both outputs.
     */
    static private void fillTail(double lastEnd, int idx, List<ValueInterval> list1, List<ValueInterval> out1, List<ValueInterval> out2) {
        while (idx < list1.size()) {
            final ValueInterval c1 = list1.get(idx);
            final double end = lastEnd < c1.start ? c1.start : c1.end;
            out1.add(new ValueInterval(lastEnd, end, lastEnd < c1.start ? 0 : c1.value));
            out2.add(new ValueInterval(lastEnd, end, 0));
            lastEnd = end;
            if (lastEnd == c1.end) {
                idx++;
            }
        }
    }


}
