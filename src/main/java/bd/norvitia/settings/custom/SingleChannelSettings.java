/*
 * Builds a one channel setting from a custom data type row. The constructor uses the Structure and
 * LogRatio columns to decide which steps the user sees, and createProcess turns the chosen step
 * values into a CustomColumnProcess. Both rely on the same CustomDataType, so the step list and
 * the process wiring agree.
 */
package bd.norvitia.settings.custom;

import bd.bratetix.operations.SpotFilter;
import bratetix.settings.SettingsStep;
import bd.norvitia.process.CustomColumnProcess;
import bd.norvitia.process.SampleProcessor;
import app.norvitia.settings.BaseSettings;
import app.norvitia.settings.DefaultSettings;
import app.norvitia.settings.NormalizationSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SingleChannelSettings extends BaseSettings {
    private CustomDataType settings;

    public SingleChannelSettings(Map<String, String> settings, String name) {
        super(settings.get(name));
        this.settings = new CustomDataType(settings.get(name));
        this.settings.setMultiple(isMultipleStructure(settings.get(CustomDataTypes.STRUCTURE_KEY)));
        this.settings.setExperimentSignal(settings.get(CustomDataTypes.EXPERIMENT_SIGNAL_KEY));
        this.settings.setProbe(settings.get(CustomDataTypes.PROBE_KEY));
        this.settings.setFlag(settings.get(CustomDataTypes.FLAG_KEY));
        this.settings.setLogRatio(settings.get(CustomDataTypes.LOG_RATIO_KEY));
        this.settings.setHeaderStarts(settings.get(CustomDataTypes.HEADER_STARTS_KEY));

        // Steps are registered in this order: optional flagged spot removal, then normalization,
        // then replicate combining.
        List<SettingsStep<?>> allSettings = new ArrayList<>();
        // Multiple-structure types get no flagged spot step, so that option exists only for
        // non-multiple rows.
        if (!this.settings.isMultiple()) {
            allSettings.add(DefaultSettings.removeFlaggedSpotsSetting(""));
        }
        // Without a log ratio column the raw signal still needs log transforming, so the Perform
        // Log 2 parameter is switched on.
        if (this.settings.getLogRatio() == null || "".equals(this.settings.getLogRatio())) {
            setParameter("Perform Log 2", true);
        }
        allSettings.add(new NormalizationSettings());
        allSettings.add(DefaultSettings.createCombineReplicatesSettings());
        setSteps(allSettings.toArray(new SettingsStep<?>[0]));
    }

    protected SettingsStep<SpotFilter> getRemoveFlaggedSpotsOption() {
        return getOption("Remove Flagged Spots");
    }

    @Override
    public SampleProcessor createProcess() {
        CustomColumnProcess process = new CustomColumnProcess();
        // The flagged spot option is looked up only in this branch, which matches the constructor
        // adding it only for non-multiple types. With no Flag column the filter is set to null.
        if (!settings.isMultiple()) {
            if (settings.getFlag() != null && !"".equals(settings.getFlag().trim())) {
                process.setFlaggedSpotFilter(getRemoveFlaggedSpotsOption().createOperation());
            } else {
                process.setFlaggedSpotFilter(null);
            }
        }
        // a log ratio column is already log transformed
        if (settings.getLogRatio() != null && !"".equals(settings.getLogRatio().trim())) {
            process.setLogTransform(false);
        } else {
            process.setLogTransform((Boolean) getValue("Perform Log 2"));
        }
        process.setCustomSettings(settings);
        process.setTransform(((NormalizationSettings) getOption("Normalization")).createOperation());
        process.setFinalTransform(getCombineReplicatesSettings().createOperation());
        return process;
    }

    @Override
    public int getChannelCount() {
        return 1;
    }

    private boolean isMultipleStructure(final String structure) {
        return "Multiple".equalsIgnoreCase(structure);
    }

    public CustomDataType getSettings() {
        return settings;
    }

}
