/*
 * Collects regions each carrying an int value and builds a CompactIntTable whose values are put in
 * the same order as the sorted regions.
 */
package genome.compact;

public class IntRegionBuilder extends SequenceBuilder implements Builder<CompactIntTable> {

    private IntChunkBuffer values;

    public IntRegionBuilder(int chunkSize) {
        super(chunkSize);
        this.values = new IntChunkBuffer(chunkSize);
    }

    public void add(int start, int end, int val) {
        // The value is kept only for accepted bounds, so both buffers stay aligned by position.
        if (super.add(start, end)) {
            values.add(val);
        }
    }

    @Override
    public CompactIntTable build() {
        // scatter puts value i at indexMap[i], the sorted position of region i, or keeps the order
        // when the map is null.
        int[][] representations = buildArrays();

        return new CompactIntTable(
            representations[0],
            representations[1],
            values.scatter(representations[2])
        );
    }

}
