/*
 * Supplies pooled-reference BAM settings whose probe loader is a BamRatioLoader built from the BAF
 * SNP file and the read filters.
 */
package nexus.settings.bam;

import nexus.data.BuildSource;
import nexus.io.probeloader.BamRatioLoader;
import nexus.io.probeloader.ProbeLoader;

import java.io.File;

public class PooledReferenceSettings extends BafSettings {
	public static final String NAME = "BAM (pooled reference)";
	
	public PooledReferenceSettings() {
		super(NAME, true);
	}

	@Override
	protected ProbeLoader createProbeLoader(BuildSource iSource) {
		Object depth = getValue("Reject reads with read depth less than");
		Object mapq = getValue("Reject reads with MAPQ less than");
		Object baseQ = getValue("Reject bases with base quality less than");
		
		File bafFile = resolveTrackFile((File) getValue("SNP file for BAF"));
		
		// Unset filters fall back to depth 20, MAPQ 30 and base quality 20; set values must be
		// Integers or the cast fails.
		ProbeLoader loader = new BamRatioLoader(bafFile, depth == null ? 20 : (int) depth, mapq == null ? 30 : (int) mapq, baseQ == null ? 20 : (int) baseQ);
		
		return loader;
	}
}
