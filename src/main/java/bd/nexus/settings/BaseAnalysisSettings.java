/*
 * Builds a probe-processing analysis process from settings steps that are looked up by name. The
 * constructor appends an analysis step and a robust variance QC step after the subclass's own
 * steps. createProcess takes a loader from the subclass and builds a CorrectionPipeline from
 * recentering, within-array combining and normalization. It passes that pipeline, the
 * between-array combine, the analysis stage and the gender assigner to a ProbeProcessor, then sets
 * the processor's scorer from the QC step. Missing optional steps fall back to do-nothing
 * operations, so the pipeline is never given null.
 */
package bd.nexus.settings;

import app.framework.ProductInfo;
import bratetix.settings.OperationSettings;
import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import nexus.io.probeloader.MultichannelProbeLoader;
import nexus.io.probeloader.ProbeFileConstants;
import nexus.io.probeloader.ProbeLoader;
import bd.nexus.operations.IdentityTransform;
import bd.nexus.operations.GenderAssigner;
import bd.nexus.operations.IdentityOperation;
import bd.nexus.operations.NormalizationStep;
import bd.nexus.operations.Normalizer;
import bd.nexus.operations.PassThrough;
import bd.nexus.operations.Transform;
import bd.nexus.operations.ValueTransform;
import app.nexus.process.AnalysisProcess;
import app.nexus.process.CorrectionPipeline;
import app.nexus.process.ProbeProcessor;
import app.nexus.process.ChannelLoader;
import app.nexus.process.Stage;

public abstract class BaseAnalysisSettings extends ImportSettingsBase {
    protected static String defaultName = ProbeFileConstants.FILE_LABEL;

    protected BaseAnalysisSettings(String name, SettingsStep[] steps, double confidence, boolean longLine) {
        super(name, appendSteps(steps, confidence, longLine));
    }

    private static SettingsStep[] appendSteps(SettingsStep[] steps, double confidence, boolean longLine) {
        // The copy is two slots longer than the input. For example, 3 subclass steps give 5 slots:
        // indices 0 to 2 keep the input order, the analysis step goes at 3 and the QC step at 4.
        SettingsStep[] dest = new SettingsStep[steps.length + 2];
        for (int i = 0; i < steps.length; i++) dest[i] = steps[i];
        dest[dest.length - 2] = AnalysisPipelines.analysisSteps(confidence, longLine);
        dest[dest.length - 1] = AnalysisPipelines.robustVarianceQc();
        return dest;
    }

    /**
     * Sets the scorer from the robust variance QC step in the same way createProcess does, for
     * pipelines built elsewhere.
     */
    protected void configureUnit(ProbeProcessor pipeline) {
        ValueTransform filter = robustVarianceTask().createOperation();
        pipeline.setScorer(filter);
    }

    private NormalizationStep recenterOperation() {
        // Recentering applies only when the product code is not "NM" and a "Recenter Probes"
        // option exists. In every other case IdentityOperation is used.
        if (!"NM".equals(ProductInfo.getProductCodeStatic())) {
            SettingsStep<NormalizationStep> recenterStep = getOption("Recenter Probes");
            if (recenterStep != null)
                return recenterStep.createOperation();
        }
        return new IdentityOperation();
    }

    protected SettingsStep<ValueTransform> robustVarianceTask() {
        return getOption("Robust Variance Sample QC Calculation");
    }

    protected ProbeLoader configureLoader(ChannelLoader dataSource, String channel) {
        return new MultichannelProbeLoader(dataSource, channel);
    }

    protected SettingsStep<Stage> analysisTask() {
        return getOption("Analysis");
    }

    /**
     * The default assigner is NO_OP; subclasses may override this to assign gender.
     */
    protected GenderAssigner defaultOptions() {
        return GenderAssigner.NO_OP;
    }

    @Override
    public AnalysisProcess createProcess(BuildSource buildParams) {
        // The subclass supplies the loader first, because the processor's constructor needs it.
        ProbeLoader loader = createProbeLoader(buildParams);
        // Arguments in order: the correction pipeline (recenter, within-array combine, normalize),
        // the between-array combine, the analysis stage and the gender assigner.
        ProbeProcessor p = new ProbeProcessor(loader, buildPostProcessor(),
                combineBetweenArraysOperation(), analysisTask().createOperation(),
                defaultOptions());
        // The scorer is not a constructor argument, so it is set once the processor exists.
        ValueTransform filter = robustVarianceTask().createOperation();
        p.setScorer(filter);
        return p;
    }

    private CorrectionPipeline buildPostProcessor() {
        return new CorrectionPipeline(recenterOperation(),
                combineWithinArrayOperation(), normalizer());
    }

    private Normalizer normalizer() {
        SettingsStep<Normalizer> systematic = getOption("Systematic Correction");
        // If no "Systematic Correction" step exists, PassThrough is used as the normalizer.
        return (systematic == null) ? new PassThrough() : systematic.createOperation();
    }

    protected Transform combineWithinArrayOperation() {
        return lookupOperation("Combine Replicates Within Array");
    }

    protected Transform combineBetweenArraysOperation() {
        return lookupOperation("Combine Replicates Between Arrays");
    }

    private Transform lookupOperation(String name) {
        SettingsStep<Transform> ops = getOption(name);
        // An absent step falls back to IdentityTransform, so callers never get null.
        return (ops == null) ? new IdentityTransform() : ops.createOperation();
    }

    /**
     * Sets the gain and loss thresholds on each analysis operation that defines them.
     * The major loss value is also used for the male sex chromosome big loss.
     *
     * @param bigGain   high gain threshold level
     * @param gain      minor gain copy number threshold level
     * @param minorLoss minor loss copy number threshold level
     * @param majorLoss big loss threshold level
     */
    protected void applyGainLossThresholds(double bigGain, double gain, double minorLoss, double majorLoss) {
        // Nothing checks this lookup for null, so an "Analysis" step must already be registered
        // before this is called.
        SettingsStep<Stage> analysisStep = getOption("Analysis");

        for (OperationSettings settings : analysisStep.getOperations()) {
            // A key is overwritten only when the operation already has a value for it, so
            // operations without a threshold are never given one.
            if (settings.getValue(GainLossThresholds.HIGH_GAIN_KEY) != null)
                settings.setValue(GainLossThresholds.HIGH_GAIN_KEY, bigGain);
            if (settings.getValue(GainLossThresholds.smallGainKey) != null)
                settings.setValue(GainLossThresholds.smallGainKey, gain);
            if (settings.getValue(GainLossThresholds.smallLossKey) != null)
                settings.setValue(GainLossThresholds.smallLossKey, minorLoss);
            if (settings.getValue(GainLossThresholds.bigLossKey) != null)
                settings.setValue(GainLossThresholds.bigLossKey, majorLoss);
            // The male sex chromosome big loss reuses majorLoss. For example, majorLoss = -1.0
            // sets both the big loss key and this key to -1.0.
            if (settings.getValue(GainLossThresholds.maleSexBigLossKey) != null)
                settings.setValue(GainLossThresholds.maleSexBigLossKey, majorLoss);
        }
    }

    /**
     * Subclasses decide how the probe data for the given build source is loaded.
     */
    protected abstract ProbeLoader createProbeLoader(BuildSource buildParams);
}
