/*
 * Defines the BAM CoNIFER conversion settings as a single step named Conversion, holding one
 * BamConiferSettings operation, passed to the ConversionSettings constructor.
 */
package nexus.settings.bam;

import bratetix.settings.OperationSettings;
import bratetix.settings.SettingsStep;

public class BamConiferSetting extends ConversionSettings {
	public static final String NAME = "BAM CoNIFER";
	public BamConiferSetting() {
		super(NAME, new SettingsStep[]{createConversionSetting()});
	}
	private static SettingsStep createConversionSetting() {
		return new SettingsStep<>("Conversion", new OperationSettings[]{new BamConiferSettings()});
	}
	
}
