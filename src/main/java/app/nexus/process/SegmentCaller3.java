/*
 * Segments a sample's log ratios using its SNP data, then calls copy number and zygosity for the
 * segments and stores every result on the sample. run takes one of three paths. It skips all work
 * when this stage equals the previous one and the stored results are current. It reuses the stored
 * segments when only the key matches. Otherwise it segments afresh and stores the result as two
 * series. The HomozygousRegion field supplies the segmentation settings and the imbalance caller,
 * and it alone decides equality and hashing.
 */
package app.nexus.process;

import genome.valregs.RegionMap;
import genome.io.RegionMapper;
import genome.model.RegionList;
import genome.model.Sex;
import nexus.data.Sample;
import app.ui.UiException;
import app.ui.InputField;
import app.ui.SubProgress;
import app.util.Pair;
import app.util.AppException;
import bd.cgh.segment.SegmentationJob;
import bd.cgh.segment.ValuePair;

import java.io.IOException;

/**
 * Stage that segments a sample and makes its calls.
 */
public class SegmentCaller3 implements Stage {
	/**
	 * equals, hashCode and isSameKey all call methods on this field, so it must not be null.
	 */
	HomozygousRegion cache;

    /**
     * Creates a stage using the given settings.
     */
    public SegmentCaller3 ( HomozygousRegion cache ) {
        this.cache = cache;
    }

    // object

     @Override
     public boolean equals ( Object o ) {
        if ( o instanceof SegmentCaller3 ) {
            return cache.equals( ((SegmentCaller3)o).cache );
        }
        return false;
    }

     @Override
     public int hashCode () { return cache.hashCode(); }

    // stage

    private boolean isSameKey ( Stage l ) {
        // Uses matches rather than equals, so run can reuse the stored segments from a previous
        // stage whose cache matches without being equal, and still redo the calls.
        return l instanceof SegmentCaller3 && cache.matches(
                ((SegmentCaller3)l).cache
        );
    }
    
	@SuppressWarnings("unchecked")
	@Override
    public boolean run ( LazyResult in, Sample sample, Stage previous, InputField progress )
        throws UiException
    {
        // Returning false here writes nothing and leaves the stored segments, snpsegments and
        // calls as they are. Every condition must hold, including that the input is not cached.
        if ( !in.isCached() && this.equals(previous) &&
		 sample.hasData("segments") && sample.hasData ( "snpsegments" ) &&
		 sample.hasData("calls") && !sample.isAnalysisDirty() && 
		 !sample.isAnalysisDirty() &&
		 !sample.isAnalysisDirty() ) {
            System.err.println("" + sample + ":using cached segments and calls");
            return false;
        }

        // load or process segments and imbalances
		RegionList segmentation;
		RegionMap<Double> snpInfo;
        if ( !in.isCached() && isSameKey(previous) &&
            sample.hasData("segments") && sample.hasData("snpsegments") ) {
            try {
                // Rejoins the two series that the other branch splits and stores as segments and
                // snpsegments into one region list.
                segmentation = RegionMap.merge(sample.readDoubles("segments"),
                                               sample.readDoubles("snpsegments")).allRegions();
				snpInfo = sample.readDoubles("snps");
            } catch ( IOException e ) {
                throw new AppException(e);
            }
        } else {
            // Log ratios use the progress range 0 to 0.1.
            RegionMap<Double> logratios =
                new RegionMap<Double>(in.getValues(sample, new SubProgress(progress, 0, .1)) );

            try {
                snpInfo = sample.readDoubles("snps");
                // Segmentation gets the whole progress field, not a sub-range like the log ratios.
                segmentation = SegmentationJob.segment(logratios,
                                                     snpInfo,
                                                     sample.getReference( ),
                                                     cache,
                                                         progress);
                // Splits the segmentation into two series: first is stored as segments and second
                // as snpsegments, the pair that the reuse branch merges back.
                Pair.SamePair segments = ValuePair.toSeries(segmentation);
                sample.writeDoubles(
                    new RegionMap<Double>((RegionList<Double>)segments.first),
                    "segments"
                );
                sample.writeDoubles(
                    new RegionMap<Double>((RegionList<Double>)segments.second),
                    "snpsegments"
                );
            } catch ( IOException e ) {
                throw new AppException(e);
            }
        }
		
		// make the calls
		Sex sampleSex = sample.getSex();
		Sex controlSex = sample.getControlGender();
        // For a male sample with a female control under Illumina processing, the control sex is
        // set to null, so neither callSegments nor callCopyNumbers receives a control sex.
        if ( sampleSex == Sex.Male && controlSex == Sex.Female &&
            sample.getProcessingType( ).equals("Illumina")) {
            controlSex = null;
        }

		// first holds the segment calls and second the zygosity regions, and both are saved as
		// integer records.
		Pair data = 
			cache.imbalance.callSegments(segmentation, snpInfo, sampleSex, controlSex);

		sample.saveRecords( "calls", (Iterable)data.first, RegionMapper.INTEGER_VALUE_TYPE);
		sample.saveRecords( "zygosity", (RegionList)data.second,
					   RegionMapper.INTEGER_VALUE_TYPE);
		sample.saveRows ( "callthresholds", 
					 cache.imbalance.callCopyNumbers(
						 sample.getReference(), sampleSex, controlSex ),
					 ResultLabels.labelNames
			);
		sample.saveMap ( "zygositythresholds", cache.toMap() );
		
		sample.resetGenders();
		sample.resetDiploidRegions();
		
		// Both the reuse and the fresh-segmentation paths reach this point; only the skip path
		// returns false.
		return true;
	}
}
