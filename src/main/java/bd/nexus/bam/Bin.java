package bd.nexus.bam;

class Bin
{
    Bin( Region[] regions, int noParams ) {
        this.regions = regions;
        this.values = new double[ noParams ];
    }

    Region[] getRegions() {
        return regions;
    }

    /**
     * Assumes regions is non-empty and ordered by position: start comes from the first region and
     * end from the last.
     */
    int getStart() {
        return regions[ 0 ].getStart();
    }

    int getEnd() {
        return regions[ regions.length - 1 ].getEnd();
    }

    // Returns the bin's center as a frac. number to avoid integer truncation.
    double getCenter() {
        return ( getStart() + getEnd() ) / 2.;
    }

    double[] getValues() {
        return values;
    }

    void setValue( int slot, double value ) {
        values[ slot ] = value;
    }

    // Scales the target bin width by the ratio of the group's span to the
    // summed width of its regions.
    double binScale( int targetBinWidth ) {
        if( targetBinWidth <= 0 ) throw new IllegalArgumentException( "targetBinWidth <= 0" );

        // Sum the bins' width
        int binsWidth = 0;
        for( Region region : regions ) {
            binsWidth += region.getEnd() - region.getStart() + 1;
        }
        if( binsWidth <= 0 ) throw new IllegalStateException( "binsWidth <= 0" );

        // Group width from start to end
        int groupWidth = getEnd() - getStart() + 1;
        if( groupWidth <= 0 ) throw new IllegalStateException( "groupWidth <= 0" );

        // Cast first so the product is computed in double. E.g. target 100 with regions 1..50 and
        // 101..150: span 150, covered 100, result 150.
        return ( double ) targetBinWidth * groupWidth / binsWidth;
    }

    double getDensity() {
        // NaN marks not yet computed; once cached, counts later added to the regions are not seen.
        if( Double.isNaN( cachedDensity ) ) {
            int sum = 0;
            int width = 0;
            for( Region region : regions ) {
                sum += region.getCount();
                width += region.getEnd() - region.getStart() + 1;
            }
            // Mean count per covered base; zero width gives 0.
            cachedDensity = width > 0 ? ( ( double ) sum ) / width : 0;
        }
        return cachedDensity;
    }

    void setScore( double value ) {
        score = value;
    }

    boolean hasScore() {
        return ! Double.isNaN( score );
    }

    double getScore() {
        return score;
    }

    // Private

    private final Region[] regions;

    private final double[] values;

    private double cachedDensity = Double.NaN;

    /**
     * NaN means no score has been set.
     */
    private double score = Double.NaN;
}
