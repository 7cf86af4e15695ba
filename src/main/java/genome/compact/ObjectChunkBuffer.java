/*
 * Object counterpart of the int chunk buffer: values go into fixed-size chunks and are later
 * joined, or permuted by an index map, into one array, after which the buffer is spent. Arrays are
 * created as Object[] and cast to T[], which erasure allows without a runtime check.
 */
package genome.compact;

import java.util.ArrayList;
import java.util.Iterator;

public class ObjectChunkBuffer<T extends Object> {

    int chunkSize;
    ArrayList<T[]> chunks;
    /**
     * Its runtime type is Object[], whatever T is.
     */
    T[] current;
    int count;

    public ObjectChunkBuffer(int chunkSize) {
        this.chunkSize = chunkSize;
        chunks = new ArrayList<T[]>();
        startChunk();
    }

    @SuppressWarnings("unchecked")
    private void startChunk() {
        if (current != null) {
            chunks.add(current);
        }
        current = (T[]) new Object[chunkSize];
        count = 0;
    }

    public void add(T val) {
        if (count == chunkSize) {
            startChunk();
        }
        // Null values are stored like any other.
        current[count++] = val;
    }

    public T[] flatten() {
        int offset = 0;
        @SuppressWarnings("unchecked")
        T[] result = (T[]) new Object[chunks.size() * chunkSize + count];
        Iterator<T[]> iter = chunks.iterator();
        while (iter.hasNext()) {
            T[] chunk = iter.next();
            System.arraycopy(chunk, 0, result, offset, chunkSize);
            iter.remove();
            offset += chunkSize;
        }
        System.arraycopy(current, 0, result, offset, count);
        // Marks the buffer consumed, so add, flatten and scatter must not follow.
        current = null;
        return result;
    }

    @SuppressWarnings("unchecked")
    public T[] scatter(int[] indexMap) {
        T[] flattened = flatten();
        if (indexMap == null) {
            return flattened;
        }
        T[] scattered = (T[]) new Object[flattened.length];
        for (int i = 0; i < flattened.length; i++) {
            // With indexMap [1, 0, 2] and values [a, b, c], this yields [b, a, c].
            scattered[indexMap[i]] = flattened[i];
        }
        return scattered;
    }

}
