/*
 * Defines LOH segmentation parameters and turns them into a segmenting stage. The constructor
 * registers the significance, probe spacing, probe count, homozygous/heterozygous, LOH length and
 * SNP density parameters, and GainLossThresholds adds the gain/loss thresholds. createOperation
 * builds a HomozygousRegion from these values plus a CopyNumberCaller and wraps it in a
 * SegmentCaller2. applyXml derives the Y-Chr gain when loaded settings lack it.
 */
package bratetix.settings;

import app.nexus.process.CopyNumberCaller;
import app.nexus.process.HomozygousRegion;
import app.nexus.process.SegmentCaller2;
import app.nexus.process.Stage;
import bd.nexus.settings.GainLossThresholds;
import bd.nexus.settings.LohThresholdSettingsBase;

import org.w3c.dom.Element;

public class LohSettings extends LohThresholdSettingsBase {
    public LohSettings(String s, final double pvalue) {
        super(s);
        createParam("Significance Threshold", pvalue);
        createParam("Max Contiguous Probe Spacing (Kbp)", 1000.0);
        createParam("Min number of probes per segment", 3);
        // buildSegmenter reads "High Gain", "Big Loss" and the sex-chromosome thresholds, and this
        // constructor never creates them directly.
        GainLossThresholds.applyAlternateThresholds(this);
        createParam("Homozygous Frequency Threshold", 0.85);
        createParam("Homozygous Value Threshold", 0.8);
        createParam("Heterozygous Imbalance Threshold", 0.4);
        createParam("Minimum LOH Length (KB)", 500);
        createParam("Minimum SNP Probe Density (Probes/MB)", 0.0);
    }

    @Override
    public Stage createOperation() {
        return new SegmentCaller2(buildSegmenter());
    }

    private double getYChrGain() {
        // Y-Chr gain may not be a parameter at all, so a null value becomes NaN for the caller. A
        // present value must be a Double.
        Object o = params.getValue("Y-Chr gain");
        return o == null ? Double.NaN : ((Double) o).doubleValue();
    }

    private HomozygousRegion buildSegmenter() {
        double significance = getDouble("Significance Threshold");
        double probeSpacing = getDouble("Max Contiguous Probe Spacing (Kbp)");
        double homValue = getDouble("Homozygous Value Threshold");
        double homFreq = getDouble("Homozygous Frequency Threshold");
        // The cast needs the stored value to be an Integer, matching the int default given in the
        // constructor.
        int probeNum = ((Integer) getValue("Min number of probes per segment")).intValue();
        // The minimum LOH length is converted from KB to bases, so the default 500 becomes
        // 500000.0. The policy comes from the inherited field.
        CopyNumberCaller caller = new CopyNumberCaller(getDouble("High Gain"),
                getDouble(GainLossThresholds.smallGainKey),
                getDouble(GainLossThresholds.smallLossKey),
                getDouble("Big Loss"),
                getDouble("Male Sex Chromosomes Big Loss"),
                getDouble("Heterozygous Imbalance Threshold"), getDouble("3:1 Sex chromosome gain"),
                getDouble("4:1 Sex chromosome gain"), getYChrGain(), 1000.0 * getDouble("Minimum LOH Length (KB)"),
                getDouble("Minimum SNP Probe Density (Probes/MB)"), policy);
        return new HomozygousRegion(probeSpacing, probeNum, significance, caller, homValue, homFreq);
    }

    @Override
    public String applyXml(Element element) {
        String s = super.applyXml(element);
        // settings stored without a Y-Chr gain take it from the small loss threshold
        if (params.hasProperty("Y-Chr gain") && !hasParam(element, "Y-Chr gain")) {
            // The sign is flipped, so a small loss threshold of -0.1 gives a Y-Chr gain of 0.1.
            // This only happens when this instance has the parameter and the element does not
            // store it.
            setValue("Y-Chr gain", -getDouble(GainLossThresholds.smallLossKey));
        }
        return s;
    }
}
