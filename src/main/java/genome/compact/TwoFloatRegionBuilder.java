/*
 * Collects regions with separate start and end scores and builds a DualFloatRegionSequence.
 */
package genome.compact;

public class TwoFloatRegionBuilder extends SequenceBuilder implements Builder<DualFloatRegionSequence> {

    private FloatChunkBuilder startScores;
    private FloatChunkBuilder endScores;

    public TwoFloatRegionBuilder(int chunkSize) {
        super(chunkSize);
        this.startScores = new FloatChunkBuilder(chunkSize);
        this.endScores = new FloatChunkBuilder(chunkSize);
    }

    public void add(int start, int end, float startScore, float endScore) {
        // Both scores are stored only when the bounds were accepted, keeping all four buffers the
        // same length.
        if (super.add(start, end)) {
            startScores.add(startScore);
            endScores.add(endScore);
        }
    }

    @Override
    public DualFloatRegionSequence build() {
        // The same index map reorders both score buffers, so each pair of scores stays with its
        // region after sorting; a null map leaves insertion order.
        int[][] representations = buildArrays();

        return new DualFloatRegionSequence(
            representations[0],
            representations[1],
            startScores.toArray(representations[2]),
            endScores.toArray(representations[2])
        );
    }

}
