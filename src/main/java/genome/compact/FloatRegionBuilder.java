/*
 * Collects regions with one score each and builds a FloatRegionSequence, reordering the scores to
 * match the sorted regions.
 */
package genome.compact;

public class FloatRegionBuilder extends SequenceBuilder implements Builder<FloatRegionSequence> {

    private FloatChunkBuilder scores;

    public FloatRegionBuilder(int chunkSize) {
        super(chunkSize);
        this.scores = new FloatChunkBuilder(chunkSize);
    }

    public void add(int start, int end, float score) {
        // A score is stored only when the bounds were accepted, which keeps the score buffer
        // aligned position by position with the bounds buffers.
        if (super.add(start, end)) {
            scores.add(score);
        }
    }

    @Override
    public FloatRegionSequence build() {
        // The third row is the index map, or null when regions arrived already in order; passing
        // it to the score buffer keeps each score with its region.
        int[][] representations = buildArrays();

        return new FloatRegionSequence(
            representations[0],
            representations[1],
            scores.toArray(representations[2])
        );
    }

}
