package bd.nexus.bam;

/**
 * A region with 1-based, closed start and end coordinates
 * and an accumulated count.
*/
class Region
{
    Region( int start, int end ) {
        this.start = start;
        this.end = end;
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }

    int getCount() {
        return count;
    }

    /**
     * Start and end are fixed; only the count changes, and additions are not range-checked.
     */
    void addCount( int addition ) {
        count += addition;
    }

    // -- private

    private final int start;
    private final int end;

    private int count = 0;

}
