/*
 * Scores a sample by the probe-value segment on chromosome key that contains the position
 * threshold. The score is direction times the sign of the segment's value, divided by the segment
 * length, so short segments score larger. A missing key or no covering segment scores 0.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.RegionList;
import nexus.data.Sample;
import nexus.data.SampleResults;

public class SegmentScorer extends CachedScoreComparator
{
    private SampleResults source ;
    public SegmentScorer(SampleResults source)
    {
        this.source = source ;
    }
    
    @Override
    protected double computeScore(Sample sample)
    {
        if (key == null) return 0 ;
        RegionList<Integer> segments = source.getProbeValues(sample)
                .regionsOf(key) ;

        Region region = null ; 

        // A miss returns -(insertion point) - 1, which is turned back into the insertion point;
        // idx is then the first segment at or after valueRange and idx-1 the one before.
        int idx = segments.binarySearch(valueRange) ;
        if (idx < 0) idx = -1 - idx ;

        Region before = null ;
        Region after = null ;
        
        if (idx >= 0 && idx < segments.size()) after  = segments.get(idx) ;
        if (idx-1 >= 0 && idx - 1 < segments.size()) before = segments.get(idx-1) ;
        
        // The later candidate is checked first; a segment counts only if it lies on key's
        // chromosome and its inclusive start..end contains threshold.
        if (after != null && after.getChromosome() == GenomicRange.indexOfChromosome(key) &&
                after.getStart() <= threshold && threshold <= after.getEnd()) region = after ;
        else if (before != null && before.getChromosome() == GenomicRange.indexOfChromosome(key) &&
                before.getStart() <= threshold && threshold <= before.getEnd()) region = before ;
        
        
        // Length is inclusive; e.g. value -5, direction 1, start 100, end 199 gives -1/100 =
        // -0.01.
        if (region != null) return direction * Math.signum(((Integer) region.getValue()).intValue()) / (1.0 + region.getEnd() - region.getStart()) ;
        else return 0 ;
    }

}
