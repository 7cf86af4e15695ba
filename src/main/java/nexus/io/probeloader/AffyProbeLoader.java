/*
 * Loads a sample's CEL file, found through ProbeFiles, by handing it together with the reference's
 * CEL directory to CelProcessor, which reports to the progress field and returns the two region
 * lists stored in the ValuePair.
 */
package nexus.io.probeloader;

import genome.model.RegionList;
import app.framework.SilentException;
import nexus.data.BuildSource;
import nexus.data.Sample;
import app.nexus.io.affycel.CelProcessor;
import app.nexus.process.ChannelLoader;
import app.nexus.process.ValuePair;
import app.ui.InputField;
import app.util.AppException;
import app.util.Pair;

import java.io.File;
import java.io.IOException;

public class AffyProbeLoader extends BaseProbeDataLoader
{
    @Override
    public boolean isEquivalent(ChannelLoader obj)
    {
        // Loaders of this type hold no settings, so any two of them count as equivalent.
        return obj instanceof AffyProbeLoader;
    }
    
    @Override
    public ValuePair load(Sample sample, String suffix,
          InputField progress)
    {
        File file=ProbeFiles.probeFile(sample,suffix);
        try
        {
            return loadCel(sample.getReference(),file,progress);
        }
        catch(IOException e)
        {
            // The IOException is printed and rethrown as an AppException naming the sample.
            e.printStackTrace();
            throw new AppException(e,"IO Error in processing sample "
                    +sample.getLabel());
        }
    }
    
    private ValuePair loadCel(BuildSource reference,File file,InputField progress) throws IOException
    {
        Pair pair=CelProcessor.loadCelWithProgress(file,
                reference.getAffyCelDir(),progress);
        // If the progress field is editable once loading returns, a SilentException ends the load
        // instead of returning a result.
        if(progress.isEditable())
            throw new SilentException();
        // Both halves of the pair must be RegionLists, or the cast fails.
        return new ValuePair(
                (RegionList)pair.first,
                (RegionList)pair.second);
    }

    @Override
    public boolean isAvailable(Sample sample, String suffix)
    {
        return ProbeFiles.probeFile(sample,suffix).exists();
    }
}
