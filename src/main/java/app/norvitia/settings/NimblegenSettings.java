/*
 * Describes single-channel Nimblegen normalized data, processed by a SeqExpressionProcessor whose
 * log-2 flag and final summarizer come from this object's settings.
 */
package app.norvitia.settings;

import bratetix.settings.SettingsStep;
import bd.norvitia.process.SampleProcessor;
import bd.norvitia.process.SeqExpressionProcessor;

public class NimblegenSettings extends BaseSettings {
    public NimblegenSettings() {
        super("Nimblegen Normalized Data");
        // Same text as BaseSettings.PERFORM_LOG_2_KEY, so log 2 is on by default.
        setParameter("Perform Log 2", true);
        setSteps(new SettingsStep[] { DefaultSettings.createCombineReplicatesSettings() });
    }

    @Override
    public SampleProcessor createProcess() {
        SeqExpressionProcessor process = new SeqExpressionProcessor();
        Object performLogValue = getValue("Perform Log 2");
        if(performLogValue != null) {
            // The value is parsed as text: true or "TRUE" turns log 2 on, and any other text turns
            // it off. A null value leaves the processor's own setting.
            process.setLogTransform(Boolean.parseBoolean(performLogValue.toString()));
        }
        // This relies on the combine-replicates step set in the constructor yielding a Summarizer.
        process.setFinalTransform(getCombineReplicatesSettings().createOperation());
        return process;
    }

    @Override
    public int getChannelCount() {
        return 1;
    }

    @Override
    public String getVendor() {
        return "Nimblegen";
    }
}
