package bd.nexus.settings;

import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import bd.nexus.operations.ValueProcessor;
import bratetix.settings.OperationSettings;
import bratetix.settings.SettingsCatalog;
import bratetix.settings.SettingsStep;
import bd.nexus.operations.DiffVarianceScore;
import bd.nexus.operations.DiploidRegionsSetting;
import bd.nexus.operations.MedianCenter;
import bd.nexus.operations.NormalizationSetting;
import bd.nexus.operations.NormalizationStep;
import bd.nexus.operations.Normalizer;
import bd.nexus.operations.Transform;
import bd.nexus.operations.ValueTransform;
import app.nexus.process.LogRatioCaller;
import app.nexus.process.Stage;
import bd.nexus.settings.external.ExternalSetting;
import bd.nexus.settings.imagene.BasicOperationSettings;
import bd.nexus.settings.imagene.CopyNumberSettings;
import bd.nexus.settings.imagene.MeanNormalizerSettings;
import bd.nexus.settings.imagene.LinearCorrectionSettings;
import bd.nexus.settings.imagene.LoessCorrectionSettings;
import bd.nexus.settings.imagene.LohSettings;
import bd.nexus.settings.imagene.LohYChrSettings;
import bd.nexus.settings.imagene.NoneSettings;
import bratetix.settings.ProbeSegmentSettings;
import bd.nexus.settings.imagene.ProcessingSettings;
import bratetix.settings.QuadraticCorrectionSettings;
import bd.nexus.settings.imagene.SegmentationSettings;
import bd.nexus.settings.imagene.SmoothingSettings;

import java.util.ArrayList;

/**
 * Configures the sequence of operations to conduct an experiment.
 *
 */
public class AnalysisPipelines extends SettingsCatalog
{
    /**
     * These names become the titles of the settings steps built below.
     */
    public static final String COMBINE_REPLICATES_WITHIN_ARRAY = "Combine Replicates Within Array";
    public static final String SYSTEMATIC_CORRECTION = "Systematic Correction";
    public static final String COMBINE_REPLICATES_BETWEEN_ARRAYS = "Combine Replicates Between Arrays";
    public static final String RECENTER_PROBES = "Recenter Probes";

    public static final String MEAN = "Mean";
    public static final String MEDIAN = "Median";

    public static final String CALLS = "Calls";

    public static final String ROBUST_VARIANCE_QC = "Robust Variance Sample QC Calculation";

    public static final String CONVERSION = "Conversion";

    public static final String ANALYSIS = "Analysis";
    public static final String FASST_SEGMENTATION = "FASST Segmentation";
    public static final String SNP_FASST2_SEGMENTATION = "SNP-FASST2 Segmentation";
    public static final String SNP_RANK_SEGMENTATION = "SNPRank Segmentation";
    public static final String FASST2_SEGMENTATION = "FASST2 Segmentation";

    /**
     * Shared by rankSegmentation and fasstSegmentations, so both list the option under the same
     * name.
     */
    public static final String RANK_SEGMENTATION = "Rank Segmentation";

    /**
     * Returns the normalization settings.
     *
     * @return normalization settings container
     */
    public static SettingsStep<ValueProcessor> normalization()
    {
        // These names are local, unlike the shared constants above, so no other class can refer to
        // them by constant.
        final String NORMALIZATION = "Normalization";
        final String DIVIDE_BY_MEAN = "Divide By Mean";

        final String LOWESS = "Lowess";

        ArrayList<OperationSettings<ValueProcessor>> settings = new ArrayList<>();
        settings.add(new MeanNormalizerSettings(DIVIDE_BY_MEAN));
        settings.add(new SmoothingSettings(LOWESS));

        // Java cannot create a generic array, so a raw zero-length array is passed. toArray then
        // allocates one of the right size, which is an unchecked conversion.
        return new SettingsStep<ValueProcessor>(NORMALIZATION, settings.toArray(new OperationSettings[0]));
    }

    /**
     * Returns settings to combine replicates within an array.
     *
     * @return replicate-combination settings
     */
    public static SettingsStep<Transform> combineReplicatesWithinArray()
    {
        // Same options in the same order as combineReplicates; only the step name differs.
        ArrayList<OperationSettings<Transform>> settings = new ArrayList<>();
        settings.add(new ProcessingSettings(MEAN));
        settings.add(new BasicOperationSettings(MEDIAN));
        settings.add(new SettingsStep.NoneTransformSettings());

        return new SettingsStep<>(COMBINE_REPLICATES_WITHIN_ARRAY, settings.toArray(new OperationSettings[0]));
    }

    /**
     * Returns settings to conduct systematic correction.
     *
     * @param currentMdValue value passed to each correction setting
     * @return correction settings
     */
    public static SettingsStep<Normalizer> systematicCorrection(String currentMdValue)
    {
        final String NONE = "None";

        ArrayList<OperationSettings<Normalizer>> settings = new ArrayList<>();
        // The no-op option is listed first, ahead of the three corrections.
        settings.add(new NoneSettings());
        // Each correction receives the same currentMdValue.
        settings.add(new LinearCorrectionSettings(currentMdValue));
        settings.add(new QuadraticCorrectionSettings(currentMdValue));
        settings.add(new LoessCorrectionSettings(currentMdValue));

        return new SettingsStep<>(SYSTEMATIC_CORRECTION, settings.toArray(new OperationSettings[0]), NONE);
    }

    /**
     * Returns replicate-combination settings under the given step name.
     *
     * @param name name of the settings step
     * @return replicate-combination settings
     */
    public static SettingsStep<Transform> combineReplicates(String name)
    {
        ArrayList<OperationSettings<Transform>> settings = new ArrayList<>();
        settings.add(new ProcessingSettings(MEAN));
        settings.add(new BasicOperationSettings(MEDIAN));
        settings.add(new SettingsStep.NoneTransformSettings());

        return new SettingsStep<>(name, settings.toArray(new OperationSettings[0]));
    }

    /**
     * Returns the rank segmentation settings.
     *
     * @param defaultMaxThreads value passed to the segmentation settings
     * @return rank segmentation operation settings
     */
    public static ArrayList<OperationSettings<Stage>> rankSegmentation(double defaultMaxThreads)
    {
        ArrayList<OperationSettings<Stage>> settings = new ArrayList<>();
        settings.add(new ProbeSegmentSettings(RANK_SEGMENTATION, defaultMaxThreads, false));

        return settings;
    }

    /**
     * Builds the analysis segmentation steps for the current product.
     *
     * @param defaultMaxThreads value passed to the segmentation settings
     * @param isVerbose flag that allows the SNP segmentation settings where licensed
     * @return analysis settings step
     */
    public static SettingsStep<Stage> analysisSteps(double defaultMaxThreads, boolean isVerbose)
    {
        ArrayList<OperationSettings<Stage>> settings;

        // Product codes are checked in order. NA and NM must match exactly, while NR matches in
        // any case, e.g. "nr".
        if("NA".equals(ProductInfo.getProductCodeStatic()))
        {
            settings = snpSegmentations(defaultMaxThreads, isVerbose);
        }
        else if("NR".equalsIgnoreCase(ProductInfo.getProductCodeStatic()))
        {
            // Rank segmentation alone, and the NR product gets no external settings.
            settings = rankSegmentation(defaultMaxThreads);
        }
        else {
            if ("NM".equals(ProductInfo.getProductCodeStatic()))
            {
                settings = nmSegmentations(defaultMaxThreads);
            }
            else
            {
                settings = fasstSegmentations(defaultMaxThreads, isVerbose);
            }

            // External settings are appended only for NM and other products, after the built-in
            // options; NA and NR never get them. Each helper returns a fresh list, so appending
            // here changes no list another caller holds.
            for (ExternalSetting externalSetting : ExternalSetting.listExternalSettings()) {
                settings.add(externalSetting);
            }
        }
        return new SettingsStep<>(ANALYSIS, settings.toArray(new OperationSettings[0]));
    }

    /**
     * Returns the segmentation settings used by the NM product.
     *
     * @param defaultMaxThreads not used
     * @return NM segmentation settings
     */
    public static ArrayList<OperationSettings<Stage>> nmSegmentations(double defaultMaxThreads)
    {
        // defaultMaxThreads is not passed on; both options are constructed without it.
        ArrayList<OperationSettings<Stage>> settings = new ArrayList<>();
        settings.add(new KsSettings());
        settings.add(new RunningMedianSettings());

        return settings;
    }

    /**
     * Returns the probe recentering settings.
     *
     * @return recentering settings
     */
    public static SettingsStep<NormalizationStep> recenterProbes()
    {
        final String NONE = "None";

        ArrayList<OperationSettings<NormalizationStep>> settings = new ArrayList<>();
        settings.add(new MedianCenter());
        settings.add(new DiploidRegionsSetting());
        settings.add(new NormalizationSetting());

        return new SettingsStep<>(RECENTER_PROBES, settings.toArray(new OperationSettings[0]), NONE);
    }

    /**
     * Returns the segmentation settings; the SNP ones are included only when the flag is set and
     * SNP is licensed or the product is NS.
     *
     * @param defaultMaxThreads value passed to the segmentation settings
     * @param isVerbose flag that allows the SNP segmentation settings
     * @return segmentation operation settings
     */
    private static ArrayList<OperationSettings<Stage>> fasstSegmentations(double defaultMaxThreads, boolean isVerbose)
    {
        ArrayList<OperationSettings<Stage>> settings = new ArrayList<>();

        // SNP options need both the flag and either a SNP license or the NS product. When present,
        // they come before the FASST2 and Rank options.
        if(isVerbose && (LicenseManager2.isSnpLicensed() || "NS".equals(ProductInfo.getProductCodeStatic())))
        {
            settings.add(new LohSettings(SNP_FASST2_SEGMENTATION, defaultMaxThreads));
            settings.add(new LohYChrSettings(SNP_RANK_SEGMENTATION, defaultMaxThreads));
        }

        settings.add(new SegmentationSettings(FASST2_SEGMENTATION, defaultMaxThreads));
        settings.add(new ProbeSegmentSettings(RANK_SEGMENTATION, defaultMaxThreads, false));

        return settings;
    }

    /**
     * Returns the SNP segmentation settings.
     *
     * @param defaultMaxThreads value passed to the segmentation settings
     * @param isVerbose not used
     * @return SNP segmentation settings
     */
    private static ArrayList<OperationSettings<Stage>> snpSegmentations(double defaultMaxThreads, boolean isVerbose)
    {
        ArrayList<OperationSettings<Stage>> settings = new ArrayList<>();
        // isVerbose has no effect; the result always holds the single SNP-FASST2 option.
        settings.add(new LohSettings(SNP_FASST2_SEGMENTATION, defaultMaxThreads));

        return settings;
    }

    /**
     * Builds the SNP-only analysis settings step.
     *
     * @param defaultMaxThreads value passed to the segmentation settings
     * @param isVerbose not used
     * @return SNP analysis settings step
     */
    public static SettingsStep<Stage> snpAnalysisSteps(double defaultMaxThreads, boolean isVerbose)
    {
        ArrayList<OperationSettings<Stage>> settings;

        // Unlike analysisSteps, there is no product-code check and no external settings.
        settings = snpSegmentations(defaultMaxThreads, isVerbose);

        return new SettingsStep<>(ANALYSIS, settings.toArray(new OperationSettings[0]));
    }

    /**
     * Returns the call settings.
     *
     * @return call settings
     */
    public static SettingsStep<LogRatioCaller> callSteps()
    {
        final String THRESHOLD = "Threshold";

        ArrayList<OperationSettings<LogRatioCaller>> settings = new ArrayList<>();

        CopyNumberSettings callSettings = new CopyNumberSettings(THRESHOLD);
        settings.add(callSettings);

        return new SettingsStep<>(CALLS, settings.toArray(new OperationSettings[0]));
    }

    /**
     * Returns the robust variance sample QC settings, with the outliers to remove given in percent.
     *
     * @return robust variance settings
     */
    public static SettingsStep<ValueTransform> robustVarianceQc()
    {
        final String PERCENT_OUTLIERS_TO_REMOVE = "Percent outliers to remove";

        // The step has no option list; its operation is built from the single parameter instead.
        SettingsStep<ValueTransform> settingsStep = new SettingsStep<ValueTransform>(ROBUST_VARIANCE_QC, new OperationSettings[] {})
        {
            /**
             * Builds the robust variance transform from the outlier percentage.
             *
             * @return transform used in analysis
             */
            @Override
            public ValueTransform createOperation()
            {
                // The value must be a Double. The parameter is created from the literal 3.0, which
                // autoboxes to Double, and it is read on each call, so the current value is used.
                double percent = (Double)getPropertyModel().getValue(PERCENT_OUTLIERS_TO_REMOVE);
                // Percent becomes a fraction: the default 3.0 gives 0.03, and the upper bound 25.0
                // gives 0.25.
                return new DiffVarianceScore(percent/100);
            }
        };

        // Registered after the step is built but before it is returned, so the parameter exists
        // before createOperation can run. It defaults to 3 percent within 0 to 25.
        settingsStep.getPropertyModel().addProperty(PERCENT_OUTLIERS_TO_REMOVE, 3.0).setRange(0.0, 25.0);

        return settingsStep;
    }
}
