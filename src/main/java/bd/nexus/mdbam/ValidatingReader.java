/*
 * Produces copy-number coverage by wrapping an AbstractScaledReader: ScaledCoverage for
 * coordinate-sorted input, ReadBinCounter otherwise. initRegions must come first, since open reads
 * the organism and assembly from the stored source. After loading the reference, open compares
 * them with the reference's species and build and throws AppException on either mismatch. Later
 * calls forward records, coverage and score to the wrapped reader.
 */
package bd.nexus.mdbam;

import genome.model.RegionList;
import nexus.data.BuildSource;
import app.util.AppException;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

import java.nio.file.Path;

public class ValidatingReader extends AbstractSink {

	/////////// Assign fields
	private final Path refPath;
	
	/////////// State fields
    private BuildSource       data = null;
    private AbstractScaledReader reader = null;
    
//// CONSTRUCTORS

	public ValidatingReader(Path refPath) {
		this.refPath = refPath;
	}
	
//// INTERFACE METHODS

	@Override
	public void initRegions(BuildSource data) {
		this.data = data;
	}
	
	@Override
	public void open(SAMFileHeader.SortOrder order) {
		
		// Pick the reader matching the sort order
		this.reader = order.equals(SAMFileHeader.SortOrder.coordinate)? 
				new ScaledCoverage(data) :
				new ReadBinCounter(data);

		// Load reference
		reader.load(refPath);
		
		// Check that the reference matches the sample genome
        String species = data.getOrganism();
        String build   = data.getAssembly();
        MdBamConfig configParams = reader.getRegions();
        
        // The species is checked before the build, so a species mismatch is reported even if the
        // build also differs.
        if( !species.equals(configParams.getGenomeSpecies()) ) {
            String msg = "MultiScale BAM: genome species mismatch (" + 
            		species + " != " + configParams.getGenomeSpecies() + ")";
    		throw new AppException(msg);
        }
        
        if( !build.equals(configParams.getGenomeBuild()) ) {
            String msg = "MultiScale BAM: genome build mismatch (" + 
            		build + " != " + configParams.getGenomeBuild() + ")";
    		throw new AppException(msg);
        }
	}
	
	@Override
	public boolean accept(SAMRecord rec, int currPos) {
		return reader.accept(rec, currPos);
	}
	
	@Override
	public void setPosition(ReadCountSummary stats, long count) {
		// The read count is stored as the copy-number read total.
		stats.cnReads = count;
	}

	@Override
	public RegionList<Double> getValues() {
		return reader.getCoverage();
	}
	/**
	 * Needs the wrapped reader's computeScore to have run first.
	 */
	public double getScore() {
		return reader.getScore();
	}

}
