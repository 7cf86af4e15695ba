/*
 * Builds matched BAM ngCGH settings with one Conversion step that makes a BamNgCghProcessor, plus
 * a homozygous-removal option. At probe-loading time it gathers the read filters, the BAF SNP file
 * and an optional homozygous threshold into that processor.
 */
package nexus.settings.bam;

import app.ui.table.PropertyModel;
import bratetix.settings.OperationSettings;
import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import nexus.io.probeloader.ProbeLoader;

import java.io.File;

/**
 * Settings which take in matched and tumor BAMs to use ngCGH
 */
public class BamNgCghMatchedSettings extends BafSettings {
	public static final String NAME = "BAM ngCGH (matched)";
	
    static final String REMOVE_HOMOZYGOUS_KEY = "Remove homozygous reference probes";
    static final boolean REMOVE_HOMOZYGOUS_DEFAULT = true;
    
	public BamNgCghMatchedSettings() {
		super(NAME, new SettingsStep[] { buildConversion() }, true);
		
		properties.addProperty(REMOVE_HOMOZYGOUS_KEY, REMOVE_HOMOZYGOUS_DEFAULT);
	}

	private static SettingsStep<AbstractBamProcessor> buildConversion() {
		SettingsStep<AbstractBamProcessor> conversion = new SettingsStep<AbstractBamProcessor>("Conversion", new OperationSettings[0]) {
			@Override
			public AbstractBamProcessor createOperation() {
				// Read at createOperation() time, so later edits to the property take effect. The stored
				// value must be an Integer.
				Integer readsPerCnPoint = (Integer) getPropertyModel().getProperty("reference reads per CN point").getValue();
				return new BamNgCghProcessor(readsPerCnPoint);
			}
		};
		PropertyModel options = conversion.getPropertyModel();
		// Only adds the reads-per-CN-point default if the step's model lacks it, so an existing
		// value is kept.
		if (!options.hasProperty("reference reads per CN point")) {
			options.addProperty("reference reads per CN point", BamNgCghSettings.DEFAULT_REFERENCE_READS);
		}

		return conversion;
	}

	@Override
	protected ProbeLoader createProbeLoader(BuildSource iSource) {
		int depth = properties.getInt("Reject reads with read depth less than");
		int mapq = properties.getInt("Reject reads with MAPQ less than");
		int baseQ = properties.getInt("Reject bases with base quality less than");
		
		File bafFile = resolveTrackFile((File)getValue("SNP file for BAF"));

		// Settings without this property are treated as false rather than failing the lookup.
		boolean removeHomozygous = properties.hasProperty(REMOVE_HOMOZYGOUS_KEY) &&
				properties.getBoolean(REMOVE_HOMOZYGOUS_KEY);

		OperationSettings rankAnalysis = getOption("Analysis").getSettings();
		// The threshold stays NaN unless the Analysis step defines Homozygous Value Threshold.
		boolean homozygousThresholds = rankAnalysis.indexOf("Homozygous Value Threshold") != -1;
		double mirrorThreshold = Double.NaN;
		if (homozygousThresholds) {
			mirrorThreshold = (Double) rankAnalysis.getValue("Homozygous Value Threshold");
			// mirror thresholds above 0.5 onto the lower half
			if (mirrorThreshold > 0.5) {
				// For example 0.8 becomes about 0.2, while 0.3 is kept unchanged.
				mirrorThreshold = 1 - mirrorThreshold;
			}
		}
		
		// Each call builds a fresh processor, so the current reads-per-CN value is used; configure
		// then fills in the filters before it is returned.
		AbstractBamProcessor loader = (AbstractBamProcessor) getOption("Conversion").createOperation();
		loader.configure(bafFile, depth, mapq, baseQ, removeHomozygous, mirrorThreshold);
		
		return loader;
	}
}
