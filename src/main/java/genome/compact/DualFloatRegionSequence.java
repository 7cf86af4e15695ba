/*
 * Extends the region sequence with two score arrays, one for starts and one for ends, matched by
 * index to the inherited starts and ends. Its iterator reuses objects the same way as the base
 * class: next always returns one shared view and peek a second one. Both views read every array at
 * the iterator's index or the index after it.
 */
package genome.compact;

public class DualFloatRegionSequence extends ChromosomeRegionSequence {

    /**
     * Must be as long as starts, since region i reads startScores[i] and endScores[i]; a shorter
     * array fails only when such an index is read.
     */
    private float[] startScores;
    private float[] endScores;

    public DualFloatRegionSequence(int[] starts, int[] ends, float[] startScores, float[] endScores) {
        super(starts, ends);
        this.startScores = startScores;
        this.endScores = endScores;
    }

    private class DualFloatRegionIterator implements SequenceIterator<DualFloatRegion> {

        private int index = -1;

        /**
         * All four getters read through index lazily, so values change as the iterator advances;
         * copy them out to keep them.
         */
        private DualFloatRegion currentView = new DualFloatRegion() {
            @Override
            public int start() {
                return starts[index];
            }

            @Override
            public int end() {
                return ends[index];
            }

            @Override
            public float startScore() {
                return startScores[index];
            }

            @Override
            public float endScore() {
                return endScores[index];
            }
        };

        /**
         * Same fields as currentView but at index + 1, giving peek a look at the next region and
         * its scores.
         */
        protected DualFloatRegion nextView = new DualFloatRegion() {
            @Override
            public int start() {
                return starts[index + 1];
            }

            @Override
            public int end() {
                return ends[index + 1];
            }

            @Override
            public float startScore() {
                return startScores[index + 1];
            }

            @Override
            public float endScore() {
                return endScores[index + 1];
            }
        };

        @Override
        public DualFloatRegion peek() {
            // Null once no element remains after the current one.
            if (index + 1 < starts.length) {
                return nextView;
            }
            return null;
        }

        @Override
        public boolean hasNext() {
            return index + 1 < starts.length;
        }

        @Override
        public DualFloatRegion next() {
            // Callers must check hasNext first; past the end the view's getters throw
            // ArrayIndexOutOfBoundsException.
            index++;
            return currentView;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    @Override
    public SequenceIterator<DualFloatRegion> iterator() {
        return new DualFloatRegionIterator();
    }

}
