/*
 * Holds the significance, spacing and minimum probe-count settings for probe segmentation and
 * turns them into a SegmentationTask.
 */
package bd.nexus.settings.imagene;

import app.nexus.process.SegmentationTask;
import app.nexus.process.Segmenter;
import bd.nexus.settings.SettingsBase;

import org.w3c.dom.Element;

public class ProbeSegmentationSettings extends SettingsBase {

	public ProbeSegmentationSettings(String name, double defaultSST) {
		super(name);
		// This replaces the 0.00001 significance default from initSettings with the value the
		// caller passes in.
		this.setValue("Significance Threshold", defaultSST);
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
		SegmentationTask task = new SegmentationTask(this.getDouble("Significance Threshold"),
				this.getDouble("Max Contiguous Probe Spacing (Kbp)")
						* 1000.0,
				this.getInt("Min number of probes per segment"));
		return task;
	}

	@Override
	public String applyXml(Element list) {
		String out = super.applyXml(list);
		// Settings loaded without a minimum probe count get 1, not the default of 3 that
		// initSettings creates.
		if (this.getValue("Min number of probes per segment") == null) {
			this.setValue("Min number of probes per segment", 1);
		}
		return out;
	}

}
