/*
 * Adds shared key names for the homozygous, heterozygous imbalance, LOH length and SNP density
 * thresholds on top of CopyNumberSettingsBase, without creating any parameters.
 */
package bd.nexus.settings;

public abstract class LohThresholdSettingsBase extends CopyNumberSettingsBase {

	public static final String HOMOZYGOUS_FREQUENCY_KEY = "Homozygous Frequency Threshold";
	public static final String HOMOZYGOUS_VALUE_KEY = "Homozygous Value Threshold";
	public static final String HETEROZYGOUS_IMBALANCE_KEY = "Heterozygous Imbalance Threshold";
	public static final String MIN_LOH_LENGTH_KEY = "Minimum LOH Length (KB)";
	public static final String MIN_SNP_PROBE_DENSITY_KEY = "Minimum SNP Probe Density (Probes/MB)";

	public LohThresholdSettingsBase(String name) {
		super(name);
	}

}
