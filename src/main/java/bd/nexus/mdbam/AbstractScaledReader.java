/*
 * Loads a reference's header lines into an MdBamConfig and builds sorted ReferenceBinGroups from
 * the same path; subclasses then take records through accept and report getCoverage. load must run
 * first, because regions and reader stay null until it does. computeScore passes per-contig
 * coverage arrays and the bin groups to a QuadraticCorrector and keeps the result for getScore, so
 * getScore needs computeScore to have run. buildValues maps each non-NaN coverage entry onto the
 * span of its bin group.
 */
package bd.nexus.mdbam;

import genome.valregs.RegionFactory;
import genome.model.ChromosomeInfo;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import nexus.data.BuildSource;
import app.util.AppException;

import htsjdk.samtools.SAMRecord;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractScaledReader {

//// CONSTANTS

	static final double LN_2 = Math.log(2.0);
	static final double MIN_SCALE = 0.03125;
	
//// FIELDS
	
	final BuildSource config;
	
	/**
	 * Both stay null until load succeeds.
	 */
	MdBamConfig regions = null;
	ReferenceBinGroups reader = null;
	
//// HEAP VARIABLES
	
	private Double result = null;
	
//// CONSTRUCTORS
	
	AbstractScaledReader(BuildSource config) {
		this.config = config;
	}
	
	abstract public boolean accept(SAMRecord rec, int currPos);
	abstract public RegionList<Double> getCoverage();
	
	public MdBamConfig getRegions() { 
		return regions; 
	}
	
	/**
	 * The config must be built from the header lines before ReferenceBinGroups uses it; an IOException is
	 * rethrown with the path.
	 */
	public void load(Path refPath) {
		
		try {
			// Read the reference lines
			ArrayList<String> lines = BamHeaders.readHeaderLines(refPath);
			regions = new MdBamConfig(lines);

			// Takes the config built just above, so the header lines must be parsed first.
			reader = new ReferenceBinGroups(regions, config);
			reader.load(refPath);
			reader.sortBinGroups();
		}
		catch(IOException ex) {
			throw new AppException("MultiScale BAM: unable to read reference (" +
					refPath + "): " + ex.getMessage());
		}
	}
	
	
	/////////// Score functions
	void computeScore(HashMap<String, double[]> coverage) {

		ArrayList<?> params = regions.getSysCorrParams();
		// A null parameter list counts as zero lines.
		int nrLines = (params == null)? 0 : params.size();
		
		QuadraticCorrector corr = new QuadraticCorrector(nrLines, reader, coverage);
		result = corr.correct();
	}
	
	double getScore() {
		return result;
	}
	
	/////////// Region conversion function
	RegionList<Double> buildValues(ChromosomeInfo[] contigs, 
			ReferenceBinGroups reader, HashMap<String, double[]> coverage) {
		
		// Capacity is the total length of all arrays, e.g. arrays of 3 and 5 give 8; NaN entries
		// are skipped below, so fewer may be added.
		int nrRegns = 0;
		for( double[] vals : coverage.values() )
			nrRegns += vals.length;
		RegionCollection<Double> values = SegmentStats.newListWithCapacity(nrRegns);

		// Populate values list from the per-bin coverage
		for( int i = 0; i < contigs.length; i++ ) {
			
			String name = contigs[i].name;
        	ArrayList<BinStats> binGroups = reader.getBinGroups(name);
			// Contigs with no bin groups or no coverage array add no regions.
			if( binGroups == null )
				continue;
				
			double[] vals = coverage.get(name);
			if( vals == null )
				continue;
			
			for( int j = 0; j < vals.length; j++) {
				
				double val = vals[j];
				if( Double.isNaN(val) )
					continue;

        		// Coverage index j is taken as bin group j, and the region runs from the group's
        		// first start to its last end, using contig index i.
        		BinStats stats = binGroups.get(j);
        		values.add( RegionFactory.createDoubleRegion( i, 
        			stats.getFirstStart(), stats.getLastEnd(), val ));
			}
		}
		
		return values.build();
	}
}
