/*
 * Analysis settings whose step list is the caller's steps followed by replicate combination within
 * arrays, systematic correction, probe recentering, and combination between arrays. Probe
 * recentering is left out when the product code is NM, and the between-array step starts with its
 * operation set to None. Both constructors build that list before calling the base class, and the
 * shorter constructor turns SNP correction off.
 */
package bd.nexus.settings;

import app.framework.ProductInfo;
import bratetix.settings.SettingsStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ReplicateSettings extends BaseAnalysisSettings
{

    protected ReplicateSettings(String name, SettingsStep[] callSteps, double baselineThreshold, boolean doSNPCorrection)
    {
        super(name, createSteps(name, callSteps), baselineThreshold, doSNPCorrection);
    }
     
    protected ReplicateSettings(String name, SettingsStep[] callSteps, double baselineThreshold)
    {
        super(name, createSteps(name, callSteps), baselineThreshold, false);
    }
    
    /**
     * Static because it runs inside the super call, before the instance exists.
     */
    private static SettingsStep[] createSteps(String name, SettingsStep[] callSteps)
    {
        boolean isNM = "NM".equals(ProductInfo.getProductCodeStatic());
        
        List<SettingsStep> steps = new ArrayList<SettingsStep>();
        steps.addAll(Arrays.asList(callSteps));
        
        steps.add(AnalysisPipelines.combineReplicates("Combine Replicates Within Array"));
        steps.add(AnalysisPipelines.systematicCorrection(name));
        if (!isNM)
            steps.add(AnalysisPipelines.recenterProbes());

        SettingsStep combineSetting = AnalysisPipelines.combineReplicates("Combine Replicates Between Arrays");
        combineSetting.setOperation("None");

        steps.add(combineSetting);
        
        return steps.toArray(new SettingsStep[0]);
    }
}
