package bd.nexus.mdbam;

import genome.model.RegionList;
import nexus.data.BuildSource;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

/** The read-specific utility methods */
public interface CoverageSink {

	// Receive reference info on a record by record basis
	public void 		initRegions(BuildSource config);
	/**
	 * Called after initRegions; the shown sinks build their per-order state from the regions given
	 * there.
	 */
	public void 		open( SAMFileHeader.SortOrder order );
	public boolean 		accept(SAMRecord rec, int currPos);
	public void 		setPosition( ReadCountSummary stats, long val);
	public RegionList<Double> getValues();
	public boolean 		isFinished();
	
}
