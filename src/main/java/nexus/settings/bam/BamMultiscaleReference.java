/*
 * Configures BAM loading for the multiscale-reference variant of the BAF settings. It builds a
 * BamLoader from the read-depth, MAPQ, base-quality and SNP-file options, and normalizes the
 * Systematic Correction step after settings are read.
 */
package nexus.settings.bam;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import nexus.io.probeloader.BamLoader;
import nexus.io.probeloader.ProbeLoader;

import java.io.File;

import org.w3c.dom.Element;

public class BamMultiscaleReference extends BafSettings {
	public static final String NAME = "BAM (multiscale reference)";
	public BamMultiscaleReference() {
		super(NAME, true);
		getOption("Systematic Correction").setDescription("Systematic correction is only used with reference files generated prior to version 10");
	}

	@Override
	protected ProbeLoader createProbeLoader(BuildSource buildSource) {
		Object MAPQonly = getValue("Reject reads with read depth less than");
		Object MAPQ = getValue("Reject reads with MAPQ less than");
		Object baseQC = getValue("Reject bases with base quality less than");
		File bafFile = resolveTrackFile((File)getValue("SNP file for BAF"));
		// Unset options fall back to 20 read depth, 30 MAPQ and 20 base quality.
		return new BamLoader(bafFile, MAPQonly == null ? 20 : (Integer)MAPQonly, MAPQ == null ? 30 : (Integer)MAPQ, baseQC == null ? 20 : (Integer)baseQC);
	}

	@Override
	public String readValue(Element node) {
		String result = super.readValue(node);
		SettingsStep systematicCorrection = getOption("Systematic Correction");
		// Settings read without the step applied get it applied as None; settings already holding
		// None have the step reset instead.
		if (!systematicCorrection.isApplied()) {
			systematicCorrection.markApplied();
			systematicCorrection.setOperation("None");
		} else if ("None".equals(systematicCorrection.getSettings().getName())) {
			systematicCorrection.reset();
		}
		return result;
	}
}
