/*
 * Names the settings BAM CoNIFER, creates a new StubBamProcessor as its operation and leaves XML
 * reading to the base class.
 */
package nexus.settings.bam;

import org.w3c.dom.Element;

/**
 * BAM based processing for CoNIFER.
 */
public class BamConiferSettings extends BamSettingsBase {
	public BamConiferSettings() {
		super("BAM CoNIFER");
	}
	
	@Override
	public StubBamProcessor createOperation() {
		return new StubBamProcessor();
	}

	@Override
	public String applyXml(Element iTop) {
		return super.applyXml(iTop);
	}
}
