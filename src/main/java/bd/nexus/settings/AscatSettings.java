/*
 * Segmentation settings that pass the gain and loss thresholds to the base class. createOperation
 * builds a new analyzer on each call from the inherited thresholds, probe limits and gamma.
 */
package bd.nexus.settings;

import nexus.ascat.AscatAnalyzer;
import nexus.ascat.AscatPlatforms;
import nexus.ascat.AscatSampleAnalyzer;

public class AscatSettings extends SegmentationSettingsBase<AscatAnalyzer>
    {
    
                public static final String NAME = "ASCAT 2.1";

                
                /**
                 * Package-private, so only code in this package can create these settings.
                 */
                AscatSettings(double gain_threshold, double loss_threshold)
                    {
                    super(NAME, gain_threshold, loss_threshold);
                    }
    
    @Override
    public AscatAnalyzer createOperation()
        {
        return new AscatSampleAnalyzer(new AscatPlatforms(getHomozygousValueThreshold(), getBreakpointSignificanceThreshold(), getMaxProbeSpacing(),
                getMinProbesPerSegment(), getHighCopyGainThreshold(), getGamma()), null);
        }

    }
