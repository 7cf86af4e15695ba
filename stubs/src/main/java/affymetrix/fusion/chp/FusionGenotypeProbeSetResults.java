// Stands in for the Affymetrix Fusion/Calvin file SDK: a genotype result of a GCOS CHP file.
package affymetrix.fusion.chp;

/**
 * One probe set's allele call code; refilled by {@link FusionCHPLegacyData#getGenotypingResults}.
 */
public class FusionGenotypeProbeSetResults {

    private byte alleleCall;

    void set(byte alleleCall) {
        this.alleleCall = alleleCall;
    }

    public byte getAlleleCall() {
        return alleleCall;
    }
}
