/*
 * Counts three-base words in the sequence bytes of each bin and writes scaled counts into the
 * bin's value slots. The constructor keeps only the params that carry codes, together with their
 * index in the param array. For each bin, handleChunk tallies the 64 possible three-base codes
 * over all of the bin's regions. Each kept param then gets the summed tallies of its codes, scaled
 * by 64 over the summed region length.
 */
package bd.nexus.bam;

import java.util.ArrayList;
import java.util.Arrays;

class GcContentAnnotator
implements ChunkVisitor {

    /**
     * 64 is 4 cubed, the number of three-base words over four bases, so the frame index d below
     * stays in 0..63.
     */
    private static final int WINDOW_SIZE = 64;
    private static final double WINDOW_SIZE_DOUBLE = WINDOW_SIZE;

    GcContentAnnotator( Word[] params ) {
        ArrayList<ParamSlot> slots = new ArrayList<>( params.length );
        for( int i = 0; i < params.length; i++ ) {
            Word param = params[ i ];
            if( param.hasCodes() ) {
                slots.add( new ParamSlot( param, i ) );
            }
        }
        windows = slots.toArray( ParamSlot.EMPTY );
    }

    @Override
    public boolean hasMore() {
         return windows.length > 0;
    }

    @Override
    public void handleChunk( ArrayList<Bin> bins, byte[] chunk ) {
        int[] counts = new int[ WINDOW_SIZE ];
        for( Bin bin : bins ) {
            // Counts are reset for each bin but accumulate across all regions of that bin.
            Arrays.fill( counts, 0 );
            Region[] regions = bin.getRegions();
            int length = 0;
            for( Region region : regions ) {
                int start = region.getStart();
                int end = region.getEnd();
                countFrames( counts, chunk, start, end );
                // Each region adds end - start - 1; for example, start 10 and end 19 add 8.
                length += end - start - 1;
            }
            // A bin whose summed length is not positive keeps its existing values.
            if( length > 0 ) {
                double scale = WINDOW_SIZE_DOUBLE / length;
                double[] values = bin.getValues();
                for( ParamSlot window : windows ) {
                    int sum = 0;
                    for( int i : window.paramType.getCodes() ) {
                        sum += counts[ i ];
                    }
                    values[ window.index ] = scale * sum;
                }
            }
        }
    }

    // -- private

    private void countFrames( int[] counts, byte[] constantBases, int start, int end) {
        // Start is 1-based, so index start - 1 is its first byte. The loop reads up to index end -
        // 1, which makes end inclusive.
        int i = start - 1;
        int d = 0;
        // fill counts the bases still needed, so a word is counted only after three valid bases in
        // a row.
        int fill = 3;
        while( i < end ) {
            // Get base code (A,T,G,C: 0,1,2,3)
            byte base = constantBases[ i++ ];
            int c = Word.baseIndex(  base );

            // Reset (at missing base pair) /Decrement frame counter
            if( c == Word.NO_CODE ) {
                c = 0;
                // An unrecognised base restarts the run so that no counted word spans it; c is set
                // to 0 only so that d stays computable.
                fill = 3;
            } else {
                fill = fill == 0 ? 0 : fill - 1;
            }

            // Calculate frame
            d = ( 4 * d + c ) % WINDOW_SIZE;

            // Count frames if filled
            if( fill == 0 ) {
                counts[ d ] = counts[ d ] + 1;
            }
        }
    }


    // slots - to look-up the value array position for each value produced by this.

    private final ParamSlot[] windows;

}
