package bd.cgh.segment;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.RegionList;

/**
 * Returns the values of segments at positions queried in ascending order, with amortized O(1) performance.
 * Useful when looking up segments for an ascending sequence of positions, e.g. those taken from
 * a region list.
 *
 * @param <T> Value type.
 */
public class SegmentCursor<T> {
    private int index;
    RegionList<T> segments;

    /**
     * Creates a cursor over specified start position collection.
     * @param segments Segments to create the cursor over.
     */
    public SegmentCursor(final RegionList<T> segments) {
        this.segments = segments;
        index = 0;
    }

    /**
     * Returns the value of the segment starting at specified position. Advances the cursor forward
     * past all segments that start before the position.
     * @param position Start position of the queried segment.
     * @return Segment value, or null if not found.
     */
    public T seekValue(final GenomicRange position) {
        // Positions must be queried in ascending order. The index never moves back, so a position
        // before an earlier query returns null even if a segment starts there.
        while (index < segments.size()
                && segments.get(index).getRegion().compareTo(position) < 0)
            index++;
        if (index < segments.size()) {
            final Region<T> region = segments.get(index);
            if (region.getRegion().compareTo(position) == 0)
                return region.getValue();
        }
        return null;
    }

    public int getIndex() {
        return index;
    }

    public boolean isLast() {
        // Also true once the cursor has passed the end, and always true for an empty list, since
        // regionCount() - 1 is then -1.
        return index >= segments.size() - 1;
    }
}
