package bd.nexus.bam;

import java.util.EnumSet;

/**
 * Interpolate missing values
 */
class BinInterpolator
implements BinVisitor {

    BinInterpolator( Word[] params ) {
        // Only these entries get interpolated values.
        EnumSet<Word> toBeInterpolated = EnumSet.of(
                Word.GCSUBBINSABN ,
                Word.GCSPROBEABN
                );
        rules = NeighborPair.findNeighbors( params, toBeInterpolated );
    }

    @Override
    public boolean hasMore() {
         // No rules means there is nothing to do.
         return rules.length > 0;
    }

    // For bin 'b' take the source values of the neighbouring bins (falling back
    // to b's own) and store the result in the target slot.
    // If one of the two values is NaN the other is used, otherwise their mean.
    @Override
    public void accept( Bin prev, Bin b, Bin next ) {
        for( NeighborPair rule : rules ) {
            // Reads from paramIndex and writes to neighborIndex of the same bin.
            int paramIdx = rule.paramIndex;
            int neighborIdx = rule.neighborIndex;

            // At the first or last bin the missing neighbour falls back to b's own value; e.g. no
            // prev, b 2, next 4 gives 3.
            double dep1 = Double.NaN;
            if( prev != null ) {
                dep1 = prev.getValues()[ paramIdx ];
            }
            if( Double.isNaN( dep1 ) ) {
                dep1 = b.getValues()[ paramIdx  ];
            }
            double dep2 = Double.NaN;
            if( next != null ) {
                dep2 = next.getValues()[ paramIdx ];
            }
            if( Double.isNaN( dep2 ) ) {
                dep2 = b.getValues()[ paramIdx  ];
            }

            double newValue;
            if( Double.isNaN( dep1 ) && Double.isNaN( dep2 ) ) {
                newValue = Double.NaN;
            }
            else if( Double.isNaN( dep1 ) ) {
                newValue = dep2;
            }
            else if( Double.isNaN( dep2 ) ) {
                newValue = dep1;
            }
            else newValue = ( dep1 + dep2 ) / 2.;

            b.setValue( neighborIdx, newValue );
        }
    }

    // --  private

    private final NeighborPair[] rules;

}
