/*
 * Holds the names and values of copy-number gain and loss thresholds. The static helpers register
 * a default value for each threshold key on a settings object. The standard set uses ±0.2 for
 * small gain and loss, and the alternate set uses ±0.18; all other defaults match. Package-private
 * instances hold the values read back from settings, which SettingsBase then passes to a
 * LogRatioCaller.
 */
package bd.nexus.settings;

import bratetix.settings.OperationSettingsBase;
import nexus.data.CnvStates;

public class GainLossThresholds {
    public static final String HIGH_GAIN_KEY = "High Gain";
    /**
     * The small gain and loss key names come from CnvStates labels, so they match its short
     * labels.
     */
    public static final String smallGainKey = CnvStates.getGainShortLabel();
    public static final String smallLossKey = CnvStates.getLossShortLabel();
    public static final String bigLossKey = "Big Loss";
    public static final String maleSexBigLossKey = "Male Sex Chromosomes Big Loss";
    public static final String sex3to1GainKey = "3:1 Sex chromosome gain";
    public static final String sex4to1GainKey = "4:1 Sex chromosome gain";
    /**
     * Neither apply method registers this key, and no field here holds its value.
     */
    public static final String yChrGainKey = "Y-Chr gain";

    final double highGain;
    final double smallGain;
    final double smallLoss;
    final double bigLoss;
    final double maleBigLoss;
    final double sex3to1Gain;
    final double sex4to1Gain;

    public static void applyStandardThresholds(OperationSettingsBase settings) {
        settings.createParam(HIGH_GAIN_KEY, .6);
        settings.createParam(smallGainKey, .2);
        settings.createParam(smallLossKey, -.2);
        settings.createParam(bigLossKey, -1.0);
        settings.createParam(maleSexBigLossKey, -1.0);
        settings.createParam(sex3to1GainKey, 1.2);
        settings.createParam(sex4to1GainKey, 1.7);
    }

    public static void applyAlternateThresholds(OperationSettingsBase settings) {
        settings.createParam(HIGH_GAIN_KEY, .6);
        settings.createParam(smallGainKey, .18);
        settings.createParam(smallLossKey, -.18);
        settings.createParam(bigLossKey, -1.0);
        settings.createParam(maleSexBigLossKey, -1.0);
        settings.createParam(sex3to1GainKey, 1.2);
        settings.createParam(sex4to1GainKey, 1.7);
    }

    private final double logTwo = Math.log(2.0);

    /**
     * The sex-chromosome arguments may be NaN when SettingsBase finds those parameters disabled.
     */
    GainLossThresholds(double highGain, double smallGain, double smallLoss, double bigLoss, double maleBigLoss, double sex3to1Gain, double sex4to1Gain) {
        this.highGain = highGain;
        this.smallGain = smallGain;
        this.smallLoss = smallLoss;
        this.bigLoss = bigLoss;
        this.maleBigLoss = maleBigLoss;
        this.sex3to1Gain = sex3to1Gain;
        this.sex4to1Gain = sex4to1Gain;
    }
}
