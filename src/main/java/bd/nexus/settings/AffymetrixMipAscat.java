/*
 * Defines the analysis settings for MIP data run through ASCAT. The constructor passes the name
 * and the analyses built for it to the superclass, adds call-rate and relative-standard-deviation
 * thresholds, and applies the homozygous default to the "Analysis" option. createProcess reads
 * both thresholds back into a MIP probe loader and pairs it with the ASCAT operation in a matched
 * analysis.
 */
package bd.nexus.settings;

import nexus.ascat.AscatAnalyzer;
import nexus.ascat.AscatMatchedAnalysis;
import nexus.data.BuildSource;
import nexus.io.probeloader.MipRawProbeLoader;
import app.nexus.process.AnalysisProcess;
import bd.nexus.settings.affy.HomozygousFrequencyDefaults;

/**
 * ASCAT for Mip data
 *
 */
public class AffymetrixMipAscat extends AnalysisSettingsBase {
	public static final String AFFY_MIP_ASCAT = "Affymetrix MIP ASCAT";
	
	public AffymetrixMipAscat() {
		super(
				AFFY_MIP_ASCAT,
				buildAnalyses(
						AFFY_MIP_ASCAT,
						0.00001d,
						1.0d));
		// These property keys must stay identical to the strings read back in createProcess.
		properties.addProperty("Call rate greater than", 90d);		
		properties.addProperty("Relative standard deviation less than", 0.3d);
		// This runs after super, so it acts on the "Analysis" option built from the analyses
		// passed there.
		HomozygousFrequencyDefaults.applyHomozygousThreshold(this.getOption("Analysis"));		
	}
	
	@Override
	public AnalysisProcess createProcess(BuildSource buildSource){
		MipRawProbeLoader rawProbeLoader2 = new MipRawProbeLoader(
				properties.getDouble("Call rate greater than"),
				properties.getDouble("Relative standard deviation less than"));
		return new AscatMatchedAnalysis(
				rawProbeLoader2, 
				(AscatAnalyzer)this.getAnalysisSettings().createOperation(),
				getCorrectionSettingsOption(), 
				getRobustVarianceQcSettings());
	}

}
