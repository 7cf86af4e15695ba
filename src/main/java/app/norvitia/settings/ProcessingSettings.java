package app.norvitia.settings;

import bd.bratetix.operations.Corrector;
import bd.bratetix.operations.SpotFilter;
import bratetix.settings.SettingsStep;

import java.util.ArrayList;

/**
 * Intermediate class that contains convenient getters for the main settings
 * groups.
 */
public abstract class ProcessingSettings extends BaseSettings {

    /**
     * Create the main processing settings.
     * 
     * @param name
     *            the name of the settings
     * @param includeBackgroundCorrection
     *            <code>true</code> to include background correction in the
     *            default settings set.
     * @param removeFlaggedSpotsName
     *            the label to use on the remove-flagged-spots settings step.
     */
    public ProcessingSettings(String name,
            boolean includeBackgroundCorrection, String removeFlaggedSpotsName) {
        super(name);

        ArrayList<SettingsStep> steps;
        steps = new ArrayList<SettingsStep>();
        // Background correction is optional. When it is left out, getBackgroundCorrection asks for
        // a step this instance does not hold.
        if(includeBackgroundCorrection) {
            steps.add(DefaultSettings.backgroundCorrectionOptions());
        }
        // Steps are set in this order: flagged-spot removal, normalization, then replicate
        // combining.
        steps
                .add(DefaultSettings
                        .removeFlaggedSpotsSetting(removeFlaggedSpotsName));
        steps.add(new NormalizationSettings());
        steps.add(DefaultSettings.createCombineReplicatesSettings());

        setSteps(steps
                .toArray(new SettingsStep[0]));
    }

    protected SettingsStep<Corrector> getBackgroundCorrection() {
        return (SettingsStep<Corrector>)getOption("Background Correction");
    }

    /**
     * The key is fixed while the step label comes from the constructor argument, so the two must
     * agree for this lookup to find the step.
     */
    protected SettingsStep<SpotFilter> getRemoveFlaggedSpots() {
        return (SettingsStep<SpotFilter>)getOption("Remove Flagged Spots");
    }

    protected NormalizationSettings getNormalization() {
        return (NormalizationSettings)getOption("Normalization");
    }
}
