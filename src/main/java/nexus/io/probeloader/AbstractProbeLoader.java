/*
 * Loads one sample's probe values as a list of regions holding log2 ratios. A subclass supplies
 * probe ids and two value arrays through readSampleData. load takes log2 of both arrays in place
 * and gets positions in one of two ways: it maps the ids through the reference's mapping, or it
 * calls getProbes when no ids are given. It then normalizes the arrays with the injected
 * normalizer and subtracts them. mapProbes and computeRatios keep the arrays aligned by index.
 * ProblemLog is cleared before each mapping and then collects ids whose range start exceeds its
 * end.
 */
package nexus.io.probeloader;

import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import bd.bratetix.operations.Corrector;
import nexus.data.Sample;
import bd.nexus.data.organsim.MappingSource;
import app.nexus.process.ChannelLoader;
import app.nexus.process.ValuePair;
import app.ui.InputField;
import app.util.AppException;
import app.util.ArrayUtils;
import app.util.Pair;
import app.util.ProblemLog;
import app.util.Triple;

import java.util.Map;

public abstract class AbstractProbeLoader extends BaseProbeDataLoader
{
    protected Corrector operation;
    
    protected bd.bratetix.operations.SpotFilter
        secondaryOperation;
    
    private bd.bratetix.operations.Normalizer<GenomicRange[]> normalizer;
    
    public AbstractProbeLoader(
            Corrector operation,
            bd.bratetix.operations.SpotFilter secondaryOperation,
            bd.bratetix.operations.Normalizer<GenomicRange[]> normalizer)
    {
        this.operation=operation;
        this.secondaryOperation=secondaryOperation;
        this.normalizer=normalizer;
    }
    
    /**
     * True only if obj is also an AbstractProbeLoader and its normalizer, filter and corrector all
     * compare equal; a null filter or corrector on this loader makes the result false.
     */
    public boolean hasSameOperations(ChannelLoader obj)
    {
        if(!(obj instanceof AbstractProbeLoader))
            return false;
        AbstractProbeLoader a=(AbstractProbeLoader)obj;
        boolean fine=normalizer.equals(a.normalizer);
        fine&=secondaryOperation!=null&&secondaryOperation.equals((a.secondaryOperation));
        fine&=operation!=null&&operation.equals(a.operation);
        return fine;
    }

    @Override
    public ValuePair load(Sample sample, String suffix, InputField progress)
    {
        Triple<String[],double[],double[]> fitErrors=
              readSampleData(sample,suffix);
        double[] cols=fitErrors.second, errors=fitErrors.third;
        
        // Both arrays are overwritten with their log2 values, so normalization and the later
        // difference work in log space.
        ArrayUtils.log2InPlace(cols);
        ArrayUtils.log2InPlace(errors);
        
        // Cleared before mapping so the log lists only the ids from this sample.
        ProblemLog.getInstance().clear();
        GenomicRange[] mappedProbes=null;
        if(fitErrors.first != null)
        {
            // Probe ids are given: place them through the annotation
            MappingSource annot=ProbeFiles
                    .findMapping(sample.getReference(),
                         sample.getSettings());
            mappedProbes=mapProbes(fitErrors.first,
                    annot);
            ProbeFiles.promptIgnoreFailures();
        }
        else
            mappedProbes=getProbes();
        Pair normalized=
                normalizer.normalize(mappedProbes,cols,errors);
        // The normalized pair is cast to two double arrays and subtracted, e.g. 3.0 and 1.0 give
        // 2.0, a ratio of 4.
        cols=logRatios((double[])normalized.first,
                (double[])normalized.second);
        RegionList<Double> regions=computeRatios(mappedProbes,cols);
        // Empty when no entry of mappedProbes is non-null, since computeRatios skips the nulls.
        if(regions.isEmpty())
            throw new AppException("No valid probes for sample "
                    +sample.getLabel()+"\nMost likely the probe mapping is not compatible"
                    + " with the ids.");
        ValuePair vp=new ValuePair(regions,null);
        return vp;
    }
    
    /**
     * Returns an array aligned with probes: each id is looked up in the mapping, and if absent it
     * is parsed as a range. Ids that neither step resolves stay null. Reversed ranges are kept but
     * logged. It throws only when not one id resolves.
     */
    private GenomicRange[] mapProbes(String probes[],MappingSource annotation)
    {
        GenomicRange[] ranges=new GenomicRange[probes.length];
        Map<String,GenomicRange> map=annotation.getMapping();
        int count=0;
        for(int i=0;i<probes.length;i++)
        {
            ranges[i]=map.get(probes[i]);
            if(ranges[i]!=null)
            {
                count++;
                if(ranges[i].getStart()>ranges[i].getEnd())
                    ProblemLog.getInstance().add(probes[i]);
            }
            else
            {
                ranges[i]=GenomicRange.parse(probes[i]);
                if(ranges[i]!=null)
                {
                    count++;
                    if(ranges[i].getStart()>ranges[i].getEnd())
                        ProblemLog.getInstance().add(probes[i]);
                }
            }
        }
        if(count==0)
            throw new AppException(getNoProbesMessage());
        return ranges;
    }
    
    /**
     * Both channels are log2 values, so the ratio of the first to the second is their difference.
     */
    private static double[] logRatios(double[] first, double[] second)
    {
        double[] ratios=new double[first.length];
        for(int i=0;i<ratios.length;i++)
            ratios[i]=first[i]-second[i];
        return ratios;
    }
    
    protected abstract Triple<String[],double[],double[]> readSampleData(
            Sample sample, String suffix);
    
    /**
     * Pairs probes[i] with logR[i], so logR must be at least as long as probes; null probes are
     * dropped, which shortens the list.
     */
    private RegionList<Double> computeRatios(GenomicRange[] probes,double[] logR)
    {
        RegionCollection<Double> regions=
                SegmentStats.newListWithCapacity(probes.length);
        for(int i=0;i<probes.length;i++)
            if(probes[i]!=null)
                regions.add(RegionFactory.createDoubleRegion(
                        probes[i],logR[i]));
        return regions.build();
    }
    
    /**
     * Hook for subclasses whose data carries no probe ids.
     */
    protected GenomicRange[] getProbes()
    {
        return null;
    }

    protected String getNoProbesMessage()
    {
        return "No probes were mapped into regions. Corrupted data file";
    }
}
