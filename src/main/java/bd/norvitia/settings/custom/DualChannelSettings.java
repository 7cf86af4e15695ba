/*
 * Builds a two channel array setting from one custom data type row. The row's column names are
 * kept in a CustomDataType, which is passed to a ControlChannelProcess whenever a process is
 * created.
 */
package bd.norvitia.settings.custom;

import bd.norvitia.process.ControlChannelProcess;
import bd.norvitia.process.SampleProcessor;
import app.norvitia.settings.BaseArraySettings;

import java.util.Map;

public class DualChannelSettings extends BaseArraySettings {
    private CustomDataType settings;

    public DualChannelSettings(Map<String, String> settings, String name) {
        super(settings.get(name), false, "");
        // The log ratio column is not copied here, so two channel types never carry one.
        this.settings = new CustomDataType(settings.get(name));
        this.settings.setExperimentSignal(settings.get(CustomDataTypes.EXPERIMENT_SIGNAL_KEY));
        this.settings.setControlSignal(settings.get(CustomDataTypes.CONTROL_SIGNAL_KEY));
        this.settings.setProbe(settings.get(CustomDataTypes.PROBE_KEY));
        this.settings.setFlag(settings.get(CustomDataTypes.FLAG_KEY));
        this.settings.setHeaderStarts(settings.get(CustomDataTypes.HEADER_STARTS_KEY));
        this.settings.setMultiple("Multiple".equalsIgnoreCase(settings.get(CustomDataTypes.STRUCTURE_KEY)));
    }

    @Override
    public SampleProcessor createProcess() {
        // Each call creates a fresh process from the current flagged spot, normalization and
        // replicate choices, and gives it the CustomDataType built in the constructor.
        ControlChannelProcess process = new ControlChannelProcess();
        process.setIntensityNormalizer(getRemoveFlaggedSpots().createOperation());
        process.setNormalizer(getNormalization().createOperation());
        process.setScaler(getCombineReplicatesSettings().createOperation());
        process.setCustomSettings(settings);
        return process;
    }

    @Override
    public int getChannelCount() {
        return 2;
    }

    public CustomDataType getSettings() {
        return settings;
    }

}
