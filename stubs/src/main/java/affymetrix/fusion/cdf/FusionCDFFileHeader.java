// Stands in for the Affymetrix Fusion/Calvin file SDK: the header of a CDF file.
package affymetrix.fusion.cdf;

/**
 * The array's size and probe set count.
 */
public class FusionCDFFileHeader {

    /**
     * Unlike the SDK header, this stub keeps no QC probe set count or format version.
     */
    private final int rows;
    private final int cols;
    private final int numProbeSets;

    FusionCDFFileHeader(int rows, int cols, int numProbeSets) {
        this.rows = rows;
        this.cols = cols;
        this.numProbeSets = numProbeSets;
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public int getNumProbeSets() {
        return numProbeSets;
    }
}
