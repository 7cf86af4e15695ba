/*
 * Reads a sample's NimbleGen text table row by row and turns each row's corrected ratio into a
 * region. If ProbeFiles gives no probe map for the sample, the row's chromosome and position
 * columns give a single-point range. Otherwise the probe id is looked up in the map, and an id
 * that is absent or empty throws with the line number. A null column value raises a
 * NullPointerException, which is reported as a wrong file type. Rows whose numbers fail to parse
 * are skipped.
 */
package nexus.io.probeloader;

import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import app.io.TextTableReader;
import nexus.data.Sample;
import app.nexus.process.ChannelLoader;
import app.nexus.process.ValuePair;
import app.ui.InputField;
import app.util.AppException;
import app.util.InvalidValueException;

import java.io.File;
import java.util.Map;

public class NimbleGenProbeLoader extends BaseProbeDataLoader
{
    /**
     * Column names looked up in each row of the table.
     */
    private static final String
        PROBE_ID_KEY="PROBE_ID",
        CHROMOSOME_KEY="CHROMOSOME",
        CHR_POSITION_KEY="CHR_POSITION",
        RATIO_CORRECTED_KEY="RATIO_CORRECTED";
    
    
    @Override
    public boolean isEquivalent(ChannelLoader obj)
    {
        return obj instanceof NimbleGenProbeLoader;
    }

    @Override
    public ValuePair load(Sample sample, String suffix, InputField progress)
    {
        File file=ProbeFiles.probeFile(sample,suffix);
        TextTableReader reader=new TextTableReader(file);
        
        RegionCollection regions=SegmentStats.newList();
        
        Map<String,GenomicRange> map=ProbeFiles.loadProbeMap(sample);
        for(Map<String,String> data:reader)
            try
            {
                double ratio=Double.parseDouble(data.get(RATIO_CORRECTED_KEY));
                // The map is loaded once before the loop, so every row takes the same branch.
                if(map==null)
                {
                    // No probe map: take the position straight from the file
                    String chr=normalizeChromosome(data.get(CHROMOSOME_KEY));
                    // The position is parsed as a double and used as both start and end of the
                    // region.
                    double position=
                            Double.parseDouble(data.get(CHR_POSITION_KEY));
                    regions.add(RegionFactory.createDoubleRegion(
                            GenomicRange.requireChromosomeIndex(chr),
                            position,position,ratio));
                }
                else
                {
                    GenomicRange r=null;
                    String id=data.get(PROBE_ID_KEY);
                    // An empty id leaves r null and so lands in the unmapped-probe error.
                    if(ProbeFiles.isNonEmpty(id))
                        r=map.get(id);
                    if(r!=null)
                        regions.add(RegionFactory.createDoubleRegion(r,ratio));
                    else
                        throw new AppException("Unable to map probe \""
                                +id+"\" at line "+reader.getLineNumber()+" of "+file);
                }
            }
            catch(NullPointerException e)
            {
                e.printStackTrace();
                throw new AppException("Not a NimbleGen Normalized data file");
            }
            catch(NumberFormatException|InvalidValueException e){}
        return new ValuePair(regions.build(),null);
    }
    
    // Drops a leading zero from the chromosome number, e.g. chr01 -> chr1
    private String normalizeChromosome(String chr)
    {
        // Only the one zero after the prefix is removed, so chr005 becomes chr05, while chr10 is
        // left unchanged.
        if(chr.startsWith("chr0"))
            return "chr"+chr.substring(4);
        return chr;
    }

    @Override
    public boolean isAvailable(Sample sample, String suffix)
    {
        // Only checks that the file exists, not that its columns match.
        return ProbeFiles.probeFile(sample,suffix).exists();
    }
}
