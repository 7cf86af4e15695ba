/*
 * Base for segmentation settings that turn stored parameters into a Stage. The constructor runs
 * the subclass's initSettings and then registers the standard gain and loss thresholds.
 * createOperation takes a segmenter from the subclass and reads the threshold values into a
 * GainLossThresholds. It turns those, plus the Y-chromosome gain and policy, into a LogRatioCaller
 * and wraps both in a CachingSegmenter.
 */
package bd.nexus.settings;

import app.nexus.process.CachingSegmenter;
import app.nexus.process.LogRatioCaller;
import app.nexus.process.Segmenter;
import app.nexus.process.Stage;

/**
 * Common methods for settings implementations.
 */
public abstract class SettingsBase extends CopyNumberSettingsBase {
    private boolean active;

    protected abstract void initSettings();

    public SettingsBase(String name) {
        super(name);
        // initSettings runs from this constructor, before any field initializers of the subclass
        // have run.
        initSettings();
        GainLossThresholds.applyStandardThresholds(this);
    }

    protected abstract Segmenter createSource();

    private GainLossThresholds buildThresholds() {
        // The first four thresholds are always read. The three sex-chromosome values become NaN
        // when their parameter is disabled.
        GainLossThresholds thresh = new GainLossThresholds(getDouble(GainLossThresholds.HIGH_GAIN_KEY),
                getDouble(GainLossThresholds.smallGainKey),
                getDouble(GainLossThresholds.smallLossKey),
                getDouble(GainLossThresholds.bigLossKey),
                isParamEnabled(GainLossThresholds.maleSexBigLossKey) ? getDouble(GainLossThresholds.maleSexBigLossKey) : Double.NaN,
                isParamEnabled(GainLossThresholds.sex3to1GainKey) ? getDouble(GainLossThresholds.sex3to1GainKey) : Double.NaN,
                isParamEnabled(GainLossThresholds.sex4to1GainKey) ? getDouble(GainLossThresholds.sex4to1GainKey) : Double.NaN);
        return thresh;
    }

    private LogRatioCaller buildResultSettings(GainLossThresholds thresh) {
        // The Y-chromosome gain is NaN unless the parameter is enabled; applyStandardThresholds
        // does not register this key.
        double yChrGain = isParamEnabled(GainLossThresholds.yChrGainKey) ? getDouble(GainLossThresholds.yChrGainKey) : Double.NaN;
        return new LogRatioCaller(
                thresh.highGain,
                thresh.smallGain,
                thresh.smallLoss,
                thresh.bigLoss,
                thresh.maleBigLoss,
                thresh.sex3to1Gain,
                thresh.sex4to1Gain,
                yChrGain,
                policy);
    }

    @Override
    public Stage createOperation() {
        Segmenter source = createSource();
        GainLossThresholds thresholds = buildThresholds();
        LogRatioCaller displaySettings = buildResultSettings(thresholds);
        return new CachingSegmenter(source, displaySettings);
    }

    /**
     * createOperation does not read this flag; it only stores the selection state.
     */
    public void setActive(boolean selected) {
        active = selected;
    }

    public boolean isActive() {
        return active;
    }
}
