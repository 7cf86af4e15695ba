/*
 * Gathers start and end pairs into chunked buffers and turns them into parallel arrays ordered by
 * start plus end. While adding, it tracks whether input already arrives in that order; if so,
 * building just flattens the buffers. Otherwise every pair is sorted and an index map records
 * where each insertion position landed. Subclasses keep value buffers alongside and use that map
 * to reorder them. Building consumes the buffers, so one builder yields one sequence.
 */
package genome.compact;

import java.util.Arrays;
import java.util.Iterator;

public class SequenceBuilder {

    /**
     * Row positions in the array returned by buildArrays.
     */
    protected final static int STARTS_ROW = 0;
    protected final static int ENDS_ROW = 1;
    protected final static int INDEX_MAP_ROW = 2;

    private static final class SortEntry implements Comparable<SortEntry> {
        final int start;
        final int end;
        final int origIndex;

        SortEntry(int start, int end, int origIndex) {
            this.start = start;
            this.end = end;
            this.origIndex = origIndex;
        }

        @Override
        public int compareTo(SortEntry other) {
            // Orders by start + end. Equal sums compare as equal, and since Arrays.sort on objects
            // is stable, such entries keep insertion order.
            int diff = (this.start + this.end) - (other.start + other.end);
            return diff > 0 ? 1 : diff < 0 ? -1 : 0;
        }
    }

    private IntChunkBuffer startsBuffer;
    private IntChunkBuffer endsBuffer;

    boolean unsorted;
    /**
     * Holds the previous start + end despite its name; starting at MIN_VALUE means the first pair
     * never counts as out of order.
     */
    int lastEnd = Integer.MIN_VALUE;

    public SequenceBuilder(int chunkSize) {
        startsBuffer = new IntChunkBuffer(chunkSize);
        endsBuffer = new IntChunkBuffer(chunkSize);
    }

    /**
     * Returns false and stores nothing when start > end, so subclasses skip the matching value;
     * start equal to end is accepted. In the unsorted update, the old lastEnd is evaluated before
     * the assignment: adding (10, 20) then (5, 6) compares 30 > 11 and sets unsorted for good.
     */
    public boolean add(int start, int end) {
        if (start > end) {
            return false;
        }
        // flags the data as unsorted once start + end drops below the previous one
        unsorted = unsorted || lastEnd > (lastEnd = start + end);
        startsBuffer.add(start);
        endsBuffer.add(end);
        return true;
    }

    private int fillEntries(SortEntry[] entries, int offset, int[] starts, int[] ends, int size) {
        for (int k = 0; k < size; k++) {
            // origIndex is the overall insertion position, which is why offset runs on across
            // chunks instead of restarting at k.
            entries[offset] = new SortEntry(starts[k], ends[k], offset);
            offset++;
        }

        return offset;
    }

    public ChromosomeRegionSequence build() {
        // Only the first two rows are used; the base builder has no values to reorder.
        int[][] representations = buildArrays();

        return new ChromosomeRegionSequence(
            representations[0],
            representations[1]
        );
    }

    protected int[][] buildArrays() {
        // Already ordered input needs only flattening, and the null map row tells value buffers to
        // keep their order.
        if (!unsorted) {
            int[][] result = new int[3][];
            result[0] = startsBuffer.flatten();
            result[1] = endsBuffer.flatten();
            result[2] = null;
            return result;
        }

        return sortedArrays();
    }

    private int[][] sortedArrays() {
        // Same total as flatten: full chunks times chunkSize plus the partial chunk's count.
        SortEntry[] entries = new SortEntry[
            startsBuffer.chunks.size() * startsBuffer.chunkSize + startsBuffer.count
        ];

        int offset = 0;
        Iterator<int[]> startsIter = startsBuffer.chunks.iterator();
        // Both buffers received the same number of adds, so their chunk lists advance in step.
        Iterator<int[]> endsIter = endsBuffer.chunks.iterator();
        int[] startsArr;
        while (startsIter.hasNext()) {
            startsArr = startsIter.next();
            offset = fillEntries(entries, offset, startsArr, endsIter.next(), startsArr.length);
            startsIter.remove();
            endsIter.remove();
        }

        fillEntries(
            entries, offset, startsBuffer.current, endsBuffer.current, startsBuffer.count
        );

        // The buffers were read directly rather than through flatten, so they are marked consumed
        // here.
        startsBuffer.current = null;
        endsBuffer.current = null;

        Arrays.sort(entries);

        int[] starts = new int[entries.length];
        int[] ends = new int[entries.length];
        int[] origIndexes = new int[entries.length];
        int[][] result = new int[3][];
        SortEntry entry;
        for (int i = 0; i < entries.length; i++) {
            entry = entries[i];
            starts[i] = entry.start;
            ends[i] = entry.end;
            origIndexes[i] = entry.origIndex;
        }

        // maps each insertion index to its position after sorting
        int[] indexMap = new int[origIndexes.length];
        // With sums 30, 11, 50 in insertion order, sorting gives origIndexes [1, 0, 2] and this
        // loop gives indexMap [1, 0, 2]: insertion 0 moves to position 1.
        for (int i = 0; i < origIndexes.length; i++) {
            indexMap[origIndexes[i]] = i;
        }

        result[0] = starts;
        result[1] = ends;
        result[2] = indexMap;
        return result;
    }

}
