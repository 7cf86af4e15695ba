/*
 * Constants shared by implementers: report column labels and the integer codes for call states;
 * three labels come from CnvStates and are fixed when the interface is initialized.
 */
package app.nexus.process;

import nexus.data.CnvStates;

/**
 * Report columns and key values.
 */
public interface ResultLabels
{
    String chromosomeLabel = "Chromosome";

    String highGainLabel = "High Gain";
    int  gainCode = 1;

    int    neutralCode = 2;
    String normalLabel = CnvStates.getGainShortLabel();
    int  zeroCode   = 0;
    String secondaryLabel = CnvStates.getUnchangedLabel();
    int  unknownCode = -1;
    String tertiaryLabel = CnvStates.getLossShortLabel();
    int  lowestCode = -2;
    String bigLossLabel = "Big Loss";

    /**
     * Report column order: five entries, with the chromosome column first.
     */
    String [] labelNames = {
            chromosomeLabel, highGainLabel, normalLabel, tertiaryLabel, bigLossLabel
    };

    String homozygousLowLabel = "Homozygous Low";
    String homozygousHighLabel = "Homozygous High";
    String imbalanceLabel = "Imbalance";
}
