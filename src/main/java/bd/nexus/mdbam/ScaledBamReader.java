/*
 * Collects allele-frequency (BAF) data as a coverage sink. initRegions takes the chromosome list
 * from the config, and open then picks a SnpCounter for coordinate-sorted input or a
 * SnpDepthCounter otherwise. open loads the reference into that counter, so it must follow
 * initRegions and come before accept. Records are passed to the counter, and getValues returns its
 * allele frequencies.
 */
package bd.nexus.mdbam;

import genome.model.ChromosomeInfo;
import genome.model.RegionList;
import nexus.data.BuildSource;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

import java.nio.file.Path;

public class ScaledBamReader extends AbstractSink {

	/////////// Assign fields
	private final int startPos;
	private final int endPos;
	private final int binSize;
	private final Path refPath;
	
	/////////// State fields
	private ChromosomeInfo[] regions = null;
    private PileupCounter calc = null;

//// CONSTRUCTORS

	public ScaledBamReader(int startPos, int endPos, int binSize, Path refPath) {
		this.startPos = startPos;
		this.endPos   = endPos;
		this.binSize  = binSize;
		this.refPath  = refPath;
		
	}

//// INTERFACE METHODS

	@Override
	public void initRegions(BuildSource config) {
		
		// Copy from input to output
		this.regions = config.getChromosomes();
	}
	
	@Override
	public void open(SAMFileHeader.SortOrder order) {
		
		// Pick the counter matching the sort order
		this.calc = order.equals(SAMFileHeader.SortOrder.coordinate)?
			new SnpCounter(startPos, endPos, binSize, regions) :
			new SnpDepthCounter(startPos, endPos, binSize, regions);

		// Load reference
		calc.load(refPath);
	}
	
	@Override
	public boolean accept(SAMRecord rec, int seqLen) {

		// Record BAF coverage
		return calc.accumulate(rec, seqLen);
	}
	
	@Override
	public void setPosition(ReadCountSummary stats, long count) {
		// The read count is stored as the BAF read total.
		stats.bafReads = count;
	}

	@Override
	public RegionList<Double> getValues() {
		return calc.alleleFrequencies();
	}
}
