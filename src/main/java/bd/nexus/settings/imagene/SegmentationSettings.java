/*
 * Holds the same significance, spacing and probe-count settings as the probe segmentation step,
 * but builds a Segment as the segmenter.
 */
package bd.nexus.settings.imagene;

import app.nexus.process.Segment;
import app.nexus.process.Segmenter;
import bd.nexus.settings.SettingsBase;

import org.w3c.dom.Element;

public class SegmentationSettings extends SettingsBase {

	public SegmentationSettings(String name, double threshold) {
		super(name);
		// The threshold passed in overrides the 0.00001 default that initSettings creates.
		this.setValue("Significance Threshold", threshold);
	}

	@Override
	protected void initSettings() {
		createParam("Significance Threshold", 0.00001);
		createParam("Max Contiguous Probe Spacing (Kbp)", 1000);
		createParam("Min number of probes per segment", 3);
	}

	@Override
	protected Segmenter createSource() {
		// probe spacing is configured in Kbp, converted to bp here
		Segment segment = new Segment(this.getDouble("Significance Threshold"),
				this.getDouble("Max Contiguous Probe Spacing (Kbp)") * 1000.0,
				this.getInt("Min number of probes per segment"));
		// CachingSegmenter attaches the segment caller (it needs the sample's sexes) before
		// segmenting.
		return segment;
	}

	@Override
	public String applyXml(Element list) {
		String out = super.applyXml(list);
		// If the loaded XML has no minimum probe count, it is set to 1 instead of the initSettings
		// default of 3.
		if (this.getValue("Min number of probes per segment") == null) {
			this.setValue("Min number of probes per segment", 1);
		}
		return out;
	}

}
