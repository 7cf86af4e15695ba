/*
 * Holds the user setting for reference reads per copy-number point, with a default of 1000, and
 * builds a BamNgCghProcessor from it. After XML is loaded, applyXml puts the default back if the
 * value is missing, so createOperation always has a number to pass.
 */
package nexus.settings.bam;

import org.w3c.dom.Element;

public class BamNgCghSettings extends BamSettingsBase {
	public static final String REFERENCE_READS_KEY = "reference reads per CN point";
	public static final int DEFAULT_REFERENCE_READS = 1000; 

	public BamNgCghSettings() {
		super("BAM ngCGH (matched)");
		createParam(REFERENCE_READS_KEY, DEFAULT_REFERENCE_READS);
	}

	@Override
	public BamNgCghProcessor createOperation() {
		return new BamNgCghProcessor((Integer)getValue(REFERENCE_READS_KEY));
	}
	
	@Override
	public String applyXml(Element xml) {
		String result = super.applyXml(xml);
		
		// Set default 
		if (getValue(REFERENCE_READS_KEY) == null) {
			setValue(REFERENCE_READS_KEY, DEFAULT_REFERENCE_READS);
		}
		
		return result;
	}
}
