/*
 * Reads copy-number probe-set entries from a multi-data CHP file. Each entry with a usable
 * position becomes two kinds of single-position regions: the copy-number metric chosen by name,
 * and an allele fraction derived from that value and the allele difference metric. A probe set's
 * position comes from the supplied map when one is given, and otherwise from the chromosome and
 * position stored in the entry itself. Entries with no usable position are dropped without a
 * message. Progress goes to the caller's input field during the loop, and both region lists are
 * built and returned together at the end.
 */
package app.nexus.io;

import affymetrix.calvin.data.CHPMultiDataData;
import affymetrix.calvin.data.ProbeSetMultiDataCopyNumberData;
import affymetrix.calvin.parameter.ParameterNameValue;
import affymetrix.fusion.chp.FusionCHPData;
import affymetrix.fusion.chp.FusionCHPDataReg;
import affymetrix.fusion.chp.FusionCHPMultiDataData;

import genome.model.RegionList;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import app.ui.InputField;
import app.util.AppException;
import app.util.InvalidLocationException;
import app.util.Numbers;
import app.util.Pair;

import java.io.File;
import java.util.List;
import java.util.Map;

public class CopyNumberChpReader
{
    /**
     * Runs once when the class loads, so the multi-data reader is already registered when the read
     * in readCopyNumbers needs it.
     */
    static
    {
        // registers the parsers for affymetrix formats
        FusionCHPMultiDataData.registerReader();
    }
    
    
    /**
     * Maps probe-set names to positions; when null, positions are read from each entry instead.
     */
    private Map<String,GenomicRange> probeMap;
    
    public CopyNumberChpReader(Map<String,GenomicRange> probeMap)
    {
        this.probeMap=probeMap;
        
    }
    
   
    /**
     * Returns the copy-number regions first and the allele fractions second. dataString is the
     * exact metric name taken as the copy value, and pbar receives a fraction in [0, 1). Throws
     * AppException for an unreadable file or a missing entry.
     */
    public Pair<RegionList<Double>,RegionList<Double>> readCopyNumbers(File file,String dataString, InputField pbar)
    {
         RegionCollection signals=SegmentStats.newList();
         FusionCHPData base_data = FusionCHPDataReg.read(file.getPath());
        if (base_data == null)
        {
            throw new AppException("File " + file.getName() + " is not a valid CHP file.");
        }
        
        FusionCHPMultiDataData multi_data = FusionCHPMultiDataData.fromBase(base_data);

        int num_cn_entries = multi_data.getEntryCount(CHPMultiDataData.MultiDataType.CopyNumberMultiDataType);
        RegionCollection af=SegmentStats.newList();
                        
            for (int i = 0; i < num_cn_entries; i++)
            {
                
                // With 200 entries, entry 50 reports 0.25. An empty file never enters the loop, so
                // there is no division by zero.
                pbar.setValue((double)i/num_cn_entries);
                ProbeSetMultiDataCopyNumberData cn_entry = null;

                try
                {
                    cn_entry = multi_data.getCopyNumberEntry(CHPMultiDataData.MultiDataType.CopyNumberMultiDataType, i);
                }
                catch(Exception e)
                {
                    throw new AppException(e,"Error parsing file " + file.getName()+".\nFile may be corrupt.");
                }

                
                if (cn_entry == null)
                {
                    throw new AppException("Failed to get copy number entry at position " + i + ", from \nfile " + file.getName()+
                            " containing total of " + num_cn_entries+" probesets.\nFile may be corrupt.");
                }
                
                // probesets without a known position are skipped rather than reported
                GenomicRange pos=null;
                if (probeMap!=null)
                {
                    // Looks the entry up by probe-set name; a name absent from the map skips the
                    // entry, even when the file has a position for it.
                    pos=probeMap.get(cn_entry.getName());
                    if (pos==null)
                    {
                        continue;
                    }
                }else{
                    String chrom=ProbeSetMultiDataCopyNumberData.chromosomeToString(cn_entry.getChr());
                    int probePosition=cn_entry.getPosition();
  
                    pos=lookupPosition(chrom, probePosition);
                    if (pos==null)
                    {
                        continue;
                    }
                
                }
                
                // NaN marks a metric that is not in this entry's list.
                double copyval=Double.NaN;
                double allelefreq=Double.NaN;
                List metricvals=cn_entry.getMetrics();
                for (Object metric:metricvals)
                {
                    ParameterNameValue metrpnv=(ParameterNameValue) metric;
                    // Both tests run on every metric, so if a name repeats, the last value seen is
                    // kept.
                    if  (metrpnv.getName().equals(dataString))
                    {
                        copyval=metrpnv.getValueFloat();
                    } 
                    if  (metrpnv.getName().equals("Allele Difference"))
                    {
                        allelefreq=metrpnv.getValueFloat();
                    }  
                }
                
                if (Numbers.isFinite(copyval))
                {
                    signals.add(RegionFactory.createDoubleRegion(pos, copyval));
                }
                
                // This is computed whatever the copy-value check decided. A NaN in either input
                // gives NaN, which the test below drops.
                double allele2=computeAlleleFraction(copyval,allelefreq);
                if (!Double.isNaN(allele2))
                {
                    af.add(RegionFactory.createDoubleRegion(pos, allele2));
                }
                
            }
         
        // the genotype count is only reported
        int genotype_num_snps = multi_data.getEntryCount(CHPMultiDataData.MultiDataType.GenotypeMultiDataType);
         // The counts go only to standard output; genotype entries themselves are not read here.
         System.out.println("SNP Count: " + genotype_num_snps);
         System.out.println("Probe Set Count: " + num_cn_entries);
         
        return Pair.of(signals.build(),af.build());
    }
    
    
    private GenomicRange lookupPosition(String chrom,int pos)
    {
        try
        {
            // Builds a one-base range: chromosome "1" and position 12345 give chr1 from 12345 to
            // 12345. A location that GenomicRange rejects gives null, and the entry is skipped.
            return GenomicRange.create("chr"+chrom, pos, pos);
        }catch(InvalidLocationException e)
        {
            return null;
        } 

    }
    // (1 - factor / 2^totalsig) / 2, clamped to [0, 1]
    private double computeAlleleFraction(double totalsig, double factor)
    {
        // Copy value 1 and allele difference 0.5 give (1 - 0.5/2) / 2 = 0.375. NaN fails both
        // comparisons below and is returned unchanged.
        double af=(1.0-(factor/Math.pow(2.0,totalsig)))/2.0;
        if (af>1.0)
        {
            af=1.0;
        }else if (af<0)
        {
           af=0; 
        }
        return af;
        
        
    }
    
  
    
    private double toUnitInterval(double factor)
    {
        // Maps -1..1 onto 0..1: 0.4 gives 0.7, and values beyond either end are clamped.
        double af = (factor/2)+0.5;
        if (af>1.0)
        {
            af=1.0;
        }else if (af<0)
        {
           af=0; 
        }
        return af;
    }

  
}
