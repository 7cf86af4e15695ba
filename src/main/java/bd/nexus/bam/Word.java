/*
 * Lists the parameters, each with a probe flag, an optional parent and codes for zero or more
 * three-base words. encode builds each code by reading the bases as base-4 digits in the order
 * baseIndex gives, so a code matches the frame index that GcContentAnnotator builds from sequence
 * bytes. Entries with no code words get an empty code array, and hasCodes tells them apart.
 */
package bd.nexus.bam;

enum Word
{
    GCSUBBINS( false, null ),
    /**
     * The only entry built with the probe flag set to true.
     */
    GCPROBE( true, null ),
    /**
     * This entry and GCSPROBEABN are the only two that have a parent.
     */
    GCSUBBINSABN( false, GCSUBBINS ),
    GCSPROBEABN( false, GCPROBE ),
    /**
     * Examples: AAA encodes to 0, AAT to 1 and TAA to 16, and CCC gives 63, the largest code.
     */
    AAA( false, null, "AAA" ),
    AAT( false, null, "AAT" ),
    AAG( false, null, "AAG" ),
    AAC( false, null, "AAC" ),
    ATA( false, null, "ATA" ),
    ATT( false, null, "ATT" ),
    ATG( false, null, "ATG" ),
    ATC( false, null, "ATC" ),
    AGA( false, null, "AGA" ),
    AGT( false, null, "AGT" ),
    AGG( false, null, "AGG" ),
    AGC( false, null, "AGC" ),
    ACA( false, null, "ACA" ),
    ACT( false, null, "ACT" ),
    ACG( false, null, "ACG" ),
    ACC( false, null, "ACC" ),
    TAA( false, null, "TAA" ),
    TAT( false, null, "TAT" ),
    TAG( false, null, "TAG" ),
    TAC( false, null, "TAC" ),
    TTA( false, null, "TTA" ),
    TTT( false, null, "TTT" ),
    TTG( false, null, "TTG" ),
    TTC( false, null, "TTC" ),
    TGA( false, null, "TGA" ),
    TGT( false, null, "TGT" ),
    TGG( false, null, "TGG" ),
    TGC( false, null, "TGC" ),
    TCA( false, null, "TCA" ),
    TCT( false, null, "TCT" ),
    TCG( false, null, "TCG" ),
    TCC( false, null, "TCC" ),
    GAA( false, null, "GAA" ),
    GAT( false, null, "GAT" ),
    GAG( false, null, "GAG" ),
    GAC( false, null, "GAC" ),
    GTA( false, null, "GTA" ),
    GTT( false, null, "GTT" ),
    GTG( false, null, "GTG" ),
    GTC( false, null, "GTC" ),
    GGA( false, null, "GGA" ),
    GGT( false, null, "GGT" ),
    GGG( false, null, "GGG" ),
    GGC( false, null, "GGC" ),
    GCA( false, null, "GCA" ),
    GCT( false, null, "GCT" ),
    GCG( false, null, "GCG" ),
    GCC( false, null, "GCC" ),
    CAA( false, null, "CAA" ),
    CAT( false, null, "CAT" ),
    CAG( false, null, "CAG" ),
    CAC( false, null, "CAC" ),
    CTA( false, null, "CTA" ),
    CTT( false, null, "CTT" ),
    CTG( false, null, "CTG" ),
    CTC( false, null, "CTC" ),
    CGA( false, null, "CGA" ),
    CGT( false, null, "CGT" ),
    CGG( false, null, "CGG" ),
    CGC( false, null, "CGC" ),
    CCA( false, null, "CCA" ),
    CCT( false, null, "CCT" ),
    CCG( false, null, "CCG" ),
    CCC( false, null, "CCC" ),
    BINWIDTH( false, null ),
    ;

    /**
     * The varargs let an entry omit code words, which gives a zero-length array. A non-base letter
     * in any code word throws during enum initialisation.
     */
    Word( boolean probe, Word parent, String... codeWords ) {
        this.probe = probe;
        this.parent = parent;
        this.codes = encodeAll( codeWords );
    }

    boolean isProbe() {
        return probe;
    }

    boolean hasCodes() {
        return codes.length > 0;
    }

    int[] getCodes() {
        return codes;
    }

    boolean hasParent() {
        return parent != null;
    }

    Word getParent() {
        return parent;
    }

    /**
     * Both return the bin's outer bounds: the first region's start and the last region's end.
     */
    int startOf( Bin bin ) {
        return bin.getStart();
    }

    int endOf( Bin bin ) {
        return bin.getEnd();
    }

    // A: 0, T: 1, G: 2, C: 3, otherwise -1
    static int baseIndex( byte base ) {
        // Upper and lower case letters give the same index, and any other byte gives NO_CODE.
        switch( base ) {
            case 'A' :
            case 'a' : {
                return 0;
            }
            case 'T' :
            case 't' : {
                return 1;
            }
            case 'G' :
            case 'g' : {
                return 2;
            }
            case 'C' :
            case 'c' : {
                return 3;
            }
            default : {
                return NO_CODE;
            }
        }
    }

    // private

    private static int encode( String word ) {
        int x = 0;
        for( char c : word.toCharArray() ) {
            int i = baseIndex( ( byte ) c );
            // Thrown for any character other than A, T, G or C in either case.
            if( i == Word.NO_CODE ) throw new IllegalArgumentException( "Words must contain only 'digit' characters" );
            // Multiplying by 4 before adding makes the first base the most significant digit.
            x = 4 * x + i;
        }
        return x;
    }

    private static int[] encodeAll( String ... codewords ) {
        int[] codes = new int[ codewords.length ];
        for( int i = 0; i < codes.length; i++ ) {
            codes[ i ] = encode( codewords[ i ] );
        }
        return codes;
    }

    private final boolean probe;
    private final int[] codes;
    private final Word parent;

    /**
     * -1 can never equal a valid base index, which lies in 0..3.
     */
    static final int NO_CODE = -1;
}
