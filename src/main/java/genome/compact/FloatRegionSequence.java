/*
 * Extends the region sequence with one score per region, readable by index or through a peeking
 * iterator. The iterator hands out one shared view from next and another from peek, both reading
 * starts, ends and scores through its current index.
 */
package genome.compact;

public class FloatRegionSequence extends ChromosomeRegionSequence {

    /**
     * Parallel to starts and ends: scores[i] belongs to region i.
     */
    private float[] scores;

    public FloatRegionSequence(int[] starts, int[] ends, float[] scores) {
        super(starts, ends);
        this.scores = scores;
    }

    public float score(int index) {
        return scores[index];
    }

    private class FloatRegionIterator implements SequenceIterator<FloatRegion> {

        private int index = -1;

        /**
         * Returned by every next. It reads index lazily, so held references change as iteration
         * proceeds.
         */
        private FloatRegion currentView = new FloatRegion() {
            @Override
            public int start() {
                return starts[index];
            }

            @Override
            public int end() {
                return ends[index];
            }

            @Override
            public float score() {
                return scores[index];
            }
        };

        /**
         * View for peek that reads index + 1, showing the upcoming region and score without
         * advancing.
         */
        protected FloatRegion nextView = new FloatRegion() {
            @Override
            public int start() {
                return starts[index + 1];
            }

            @Override
            public int end() {
                return ends[index + 1];
            }

            @Override
            public float score() {
                return scores[index + 1];
            }
        };

        @Override
        public FloatRegion peek() {
            // Null once the last region has been consumed.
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
        public FloatRegion next() {
            // No bounds check; call hasNext first or the view's getters throw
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
    public SequenceIterator<FloatRegion> iterator() {
        return new FloatRegionIterator();
    }

}
