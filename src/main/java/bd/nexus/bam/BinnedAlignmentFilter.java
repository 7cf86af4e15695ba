/*
 * Adapts a bin-based depth collector to the CoverageSink calls. The constructor keeps the BED path
 * and bin size, initRegions keeps the chromosome source, and open builds the bins and picks a
 * collector by sort order. accept forwards each record to that collector, getValues returns its
 * corrected values and getDensity its filtered percentage. Calls must therefore run in the order
 * constructor, initRegions, open, then accept and the readers.
 */
package bd.nexus.bam;

import genome.model.RegionList;
import nexus.data.BuildSource;

import bd.nexus.mdbam.CoverageSink;
import bd.nexus.mdbam.ReadCountSummary;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

import java.nio.file.Path;

public class BinnedAlignmentFilter implements CoverageSink {
	public BinnedAlignmentFilter(Path bedFile, int binSize) {
		config = new BinConfig(bedFile, binSize);
	}
	
	@Override
	public void initRegions(BuildSource chrInfo) { binSource = chrInfo; }
	
	/**
	 * initRegions must be called before open, because the bins are built from binSource here.
	 */
	@Override
	public void open(SAMFileHeader.SortOrder sortOrder) {
		final BinGroups binGroups = new BinBuilder(binSource, config).build();
		final SystematicCorrector sysCorr = new SystematicCorrector(config);
		// Coordinate-sorted input uses SortedBinFilter. Any other sort order uses
		// BinnedRecordFilter.
		filter = (sortOrder.equals(SAMFileHeader.SortOrder.coordinate)) ?
		         new SortedBinFilter(binSource, binGroups, sysCorr) :
		         new BinnedRecordFilter(binSource, binGroups, sysCorr);
	}
	
	@Override
	public boolean accept(SAMRecord samrec, int chrIdx) {
		return filter.accept(samrec, chrIdx);
	}
	
	@Override
	public void setPosition(
			ReadCountSummary summary, long readPosition)
	{
		// The read position is stored unchanged as the summary's cnReads.
		summary.cnReads = readPosition;
	}
	
	@Override
	public RegionList<Double> getValues() { return filter.correctedValues(); }
	
	/**
	 * Always returns true, whatever has been accepted.
	 */
	@Override
	public boolean isFinished() { return true; }
	
	public double getDensity() { return filter.getPercentFiltered(); }
	
	
	private final BinConfig config;
	private BuildSource binSource;
	/**
	 * Stays null until open, so accept, getValues and getDensity called earlier throw
	 * NullPointerException.
	 */
	private DepthCollector filter = null;
}
