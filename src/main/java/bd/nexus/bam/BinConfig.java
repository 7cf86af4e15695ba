/*
 * Holds the bin settings, all derived from one bin size: the high and low thresholds are 1.8 and
 * 0.8 times it, rounded (bin size 100 gives 180 and 80), and the target size equals it.
 */
package bd.nexus.bam;

import java.nio.file.Path;

class BinConfig {
	BinConfig(final Path binnableRegionsFile, int binSize) {
		path = binnableRegionsFile;
		this.binSize = binSize;
		highThreshold = (int) Math.round(1.8 * binSize);
		lowThreshold = (int) Math.round(0.8 * binSize);
		targetSize = binSize;
	}
	
	Path getPath() { return path; }
	int getBinSize() { return binSize; }
	int getHighThreshold() { return highThreshold; }
	int getLowThreshold() { return lowThreshold; }
	int getTargetSize() { return targetSize; }
	Word[] getParamTypes() { return paramTypes; }
	
	
	private final Path path;
	private final int binSize;
	private final int highThreshold;
	private final int lowThreshold;
	private final int targetSize;
	/**
	 * Every Word constant, in declaration order.
	 */
	private final Word[] paramTypes = Word.values();
}
