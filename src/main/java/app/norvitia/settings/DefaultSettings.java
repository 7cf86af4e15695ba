/*
 * Factory methods that build the option lists for the normalization and combine-replicates steps.
 * Each call creates a new step with new option objects, so two data types that call them never
 * hold the same option instances.
 */
package app.norvitia.settings;

import bd.bratetix.operations.Summarizer;
import bratetix.settings.OperationSettings;
import bratetix.settings.SettingsCatalog;
import bratetix.settings.SettingsStep;
import bd.norvitia.operations.Normalizer;

import java.util.ArrayList;

/**
 * A class that provides standard implementations of settings steps that might
 * need to appear in multiple {@link ProcessingSettings} implementations.
 */
public class DefaultSettings extends SettingsCatalog {

    /**
     * BaseSettings.getCombineReplicatesSettings looks the step up by this name, so changing it
     * breaks that lookup.
     */
    public static final String COMBINE_REPLICATES_KEY = "Combine Replicates Within Array";


    /**
     * Options appear in the order added, with "None" (a pass-through normalizer) first and
     * quantile second.
     */
    public static SettingsStep<Normalizer> createNormalizationSettings() {
        ArrayList<OperationSettings> ops = new ArrayList<OperationSettings>();
        ops.add(new NoneNormalizationSettings());
        ops.add(new QuantileNormalizationSetting());
        ops.add(new PercentileNormalizationSettings());
        ops.add(new LowessSettings());
        ops.add(new SubgridLowessSettings());
        return new SettingsStep<Normalizer>("Normalization", ops
                .toArray(new OperationSettings[0]));
    }

    /**
     * The step is named by COMBINE_REPLICATES_KEY and offers none, mean and median summarizers, in
     * that order.
     */
    public static SettingsStep<Summarizer> createCombineReplicatesSettings() {
        ArrayList<OperationSettings> ops = new ArrayList<OperationSettings>();
        ops.add(new NoneSettings());
        ops.add(new MeanSettings());
        ops.add(new MedianSettings());
        return new SettingsStep<Summarizer>(COMBINE_REPLICATES_KEY, ops
                .toArray(new OperationSettings[0]));
    }
}
