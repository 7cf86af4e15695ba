// Stands in for the Affymetrix Fusion/Calvin file SDK: the header of a GCOS (XDA) CHP file.
package affymetrix.fusion.chp;

/**
 * What a GCOS CHP file's header tells of its results.
 */
public class FusionCHPHeader {

    /** Assay types: what the results hold. */
    public static final int EXPRESSION = 0, GENOTYPING = 1, RESEQUENCING = 2, UNIVERSAL = 3;

    private final int numProbeSets;
    private final int assayType;

    FusionCHPHeader(int numProbeSets, int assayType) {
        this.numProbeSets = numProbeSets;
        this.assayType = assayType;
    }

    public int getNumProbeSets() {
        return numProbeSets;
    }

    public int getAssayType() {
        return assayType;
    }
}
