/*
 * Common base for data types. Subclasses supply the processor and channel count. This class
 * supplies a null vendor, a lookup of the combine-replicates step, and checks that a file spec
 * names both its file and its first-channel sample.
 */
package app.norvitia.settings;

import app.bratetix.FileSpec;
import bd.bratetix.operations.Summarizer;
import bratetix.settings.SettingsStep;
import bd.norvitia.process.SampleProcessor;
import app.util.AppException;

/**
 * Base settings class to hold common attributes
 */
public abstract class BaseSettings extends bratetix.settings.ProcessingSettings implements
        DataType {

    protected static final String PERFORM_LOG_2_KEY = "Perform Log 2";

    public BaseSettings(String name) {
        super(name);
    }

    @Override
    public abstract SampleProcessor createProcess();

    @Override
    public abstract int getChannelCount();

    /**
     * Unchecked cast that is only valid when a subclass has added the step from
     * DefaultSettings.createCombineReplicatesSettings, since that step is named by the key looked
     * up here.
     */
    protected SettingsStep<Summarizer> getCombineReplicatesSettings() {
        return (SettingsStep<Summarizer>) getOption(DefaultSettings.COMBINE_REPLICATES_KEY);
    }

    /**
     * Return the vendor that produced this type of file. If the type is not
     * tied to a vendor, return <code>null</code>.
     */
    @Override
    public String getVendor() {
        return null;
    }

    @Override
    public void validateSpec(FileSpec fileSpec) {
        requireSpecified("File", fileSpec);
        requireSpecified("Channel 1 Sample", fileSpec);
    }

    /**
     * A value that is absent or empty fails. For key "File" on array "A1" the message reads "File"
     * is not specified for array "A1".
     */
    public static void requireSpecified(String key, FileSpec spec) {
        String value = spec.fileMap.get(key);
        if(value == null || value.length() == 0) {
            throw new AppException(
                    "\"" + key + "\" is not specified for array \"" + spec.name
                            + "\".");
        }
    }
}
