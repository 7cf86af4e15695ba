/*
 * Collects regions each carrying an object of type T and builds a CompactObjectTable, with the
 * objects reordered by the same index map as their regions.
 */
package genome.compact;

public class ObjectRegionBuilder<T> extends SequenceBuilder implements Builder<CompactObjectTable<T>> {

    private ObjectChunkBuffer<T> values;

    public ObjectRegionBuilder(int chunkSize) {
        super(chunkSize);
        this.values = new ObjectChunkBuffer<T>(chunkSize);
    }

    public void add(int start, int end, T val) {
        // An object is added only for accepted bounds, so the object buffer stays aligned with the
        // starts and ends.
        if (super.add(start, end)) {
            values.add(val);
        }
    }

    @Override
    public CompactObjectTable<T> build() {
        int[][] representations = buildArrays();

        return new CompactObjectTable<T>(
            representations[0],
            representations[1],
            values.scatter(representations[2])
        );
    }

}
