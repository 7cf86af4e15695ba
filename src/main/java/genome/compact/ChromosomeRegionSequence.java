/*
 * Stores regions as two parallel arrays of starts and ends, indexed together, and offers random
 * access plus a peeking iterator. The iterator allocates nothing per element: it hands out the
 * same two view objects, which read the arrays through its current index.
 */
package genome.compact;

public class ChromosomeRegionSequence {

    /**
     * starts[i] and ends[i] describe region i; both arrays have the same length, and size reports
     * it from starts.
     */
    protected int[] starts;
    protected int[] ends;

    ChromosomeRegionSequence(int[] starts, int[] ends) {
        this.starts = starts;
        this.ends = ends;
    }

    public int size() {
        return starts.length;
    }

    public int start(int index) {
        return starts[index];
    }

    public int end(int index) {
        return ends[index];
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("ChromosomeRegiionSequence(");
        for (int i = 0; i < starts.length; i++) {
            result.append("[");
            result.append(starts[i]);
            result.append(", ");
            result.append(ends[i]);
            result.append("]");
        }
        return result.toString();
    }

    private class RegionIterator implements SequenceIterator<RegionBounds> {

        /**
         * Starts before the first element, so the first next moves to index 0.
         */
        private int index = -1;

        /**
         * Returned by every next call. It reads index lazily, so a view kept from an earlier step
         * shows the current region after later advances.
         */
        private RegionBounds startView = new RegionBounds() {
            @Override
            public int start() {
                return starts[index];
            }

            @Override
            public int end() {
                return ends[index];
            }
        };

        /**
         * Reads through index + 1, so peek shows the upcoming region without moving the iterator.
         */
        private RegionBounds endView = new RegionBounds() {
            @Override
            public int start() {
                return starts[index + 1];
            }

            @Override
            public int end() {
                return ends[index + 1];
            }
        };


        @Override
        public boolean hasNext() {
            return index + 1 < starts.length;
        }

        @Override
        public RegionBounds next() {
            // The index advances unchecked: calling next when hasNext is false makes the view's
            // getters throw ArrayIndexOutOfBoundsException.
            index++;
            return startView;
        }

        @Override
        public RegionBounds peek() {
            // Returns null rather than throwing once the last region is consumed; with three
            // regions, after the third next index is 2 and 3 < 3 fails.
            if (index + 1 < starts.length) {
                return endView;
            }
            return null;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    public SequenceIterator<? extends RegionBounds> iterator() {
        return new RegionIterator();
    }

}
