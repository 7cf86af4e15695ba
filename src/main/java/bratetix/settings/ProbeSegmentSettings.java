/*
 * Holds segmentation parameters and builds a SegmentKey from them. The constructor replaces the
 * significance default with the given p-value and fixes the enabled flag passed on to the
 * segmenter.
 */
package bratetix.settings;

import app.nexus.process.Segmenter;
import app.nexus.process.SegmentKey;
import bd.nexus.settings.SettingsBase;

import org.w3c.dom.Element;

public class ProbeSegmentSettings extends SettingsBase {
    private final boolean enabled;

    public ProbeSegmentSettings(String s, double pvalue, boolean enabled) {
        super(s);
        setValue("Significance Threshold", pvalue);
        this.enabled=enabled;
    }

    @Override
    protected void initSettings() {
        createParam("Significance Threshold", 0.00001);
        createParam("Max Contiguous Probe Spacing (Kbp)", 1000);
        createParam("Min number of probes per segment", 3);
    }

    @Override
    protected Segmenter createSource() {
        // Probe spacing is stored in Kbp but passed in bases, so the default 1000 becomes
        // 1000000.0. The probe count is cast to Integer, so the stored value must be one.
        return new SegmentKey(
                getDouble("Significance Threshold"),
                1000.0 * getDouble("Max Contiguous Probe Spacing (Kbp)"),
                (Integer) getValue("Min number of probes per segment"),enabled);
    }

    @Override
    public String applyXml(Element element) {
        String s = super.applyXml(element);
        // A missing count would make the Integer unboxing in createSource throw, hence the
        // fallback.
        if (getValue("Min number of probes per segment") == null) {
            // fall back to a single probe when no value was stored
            setValue("Min number of probes per segment", 1);
        }
        return s;
    }


}
