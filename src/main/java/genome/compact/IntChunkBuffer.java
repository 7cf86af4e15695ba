/*
 * Appends ints into fixed-size chunks, so growth never copies earlier values, then joins them into
 * one array at the end. add fills the current chunk and moves it to the chunk list when full.
 * flatten or scatter copies everything out in insertion order and releases the buffer, so only one
 * of them is called, once, after the last add.
 */
package genome.compact;

import java.util.ArrayList;
import java.util.Iterator;

final class IntChunkBuffer {

    int chunkSize;
    ArrayList<int[]> chunks;
    int[] current;
    /**
     * Slots used in current; every chunk in the list is full.
     */
    int count;

    public IntChunkBuffer(int chunkSize) {
        this.chunkSize = chunkSize;
        chunks = new ArrayList<int[]>();
        // current is still null here, so nothing is pushed to the list.
        startChunk();
    }

    private void startChunk() {
        if (current != null) {
            chunks.add(current);
        }
        current = new int[chunkSize];
        count = 0;
    }

    public void add(int val) {
        // A full chunk is pushed only when another value arrives, so after exactly chunkSize adds
        // the list is still empty.
        if (count == chunkSize) {
            startChunk();
        }
        current[count++] = val;
    }

    public int[] flatten() {
        int offset = 0;
        // With chunkSize 4 and 10 adds, two full chunks plus count 2 give length 10.
        int[] result = new int[chunks.size() * chunkSize + count];
        Iterator<int[]> iter = chunks.iterator();
        while (iter.hasNext()) {
            int[] chunk = iter.next();
            System.arraycopy(chunk, 0, result, offset, chunkSize);
            // Dropping each chunk once copied lets it be reclaimed while the copy goes on.
            iter.remove();
            offset += chunkSize;
        }
        System.arraycopy(current, 0, result, offset, count);
        // Marks the buffer consumed; a later add or flatten would fail on the null array.
        current = null;
        return result;
    }

    /**
     * indexMap[i] is the target position of the i-th added value; null means keep insertion order.
     */
    public int[] scatter(int[] indexMap) {
        int[] flattened = flatten();
        if (indexMap == null) {
            return flattened;
        }
        int[] scattered = new int[flattened.length];
        for (int i = 0; i < flattened.length; i++) {
            scattered[indexMap[i]] = flattened[i];
        }
        return scattered;
    }

}
