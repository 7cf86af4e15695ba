/*
 * Shared registry base that reads a sample's expression-result descriptor from the sample's
 * directory. The result type name comes from the descriptor's folder field and the results path
 * comes from its "File" entry. Both are null when no descriptor file exists.
 */
package bd.nexus.settings.expresults;

import app.bratetix.FileSpec;
import app.bratetix.io.SampleDescriptor;
import bratetix.settings.SettingsStore;
import nexus.data.Sample;
import app.util.AppException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

public abstract class ExpressionResultsBase extends SettingsStore<ExpResultType> implements ExpResultsProvider {
    @Override
    public String getRegistryName() { return "Expression_Results"; }

    public static FileSpec readDescriptor(Sample sample) {
        File file = new File(sample.getDirectory(), DESCRIPTOR_FILE_NAME);

        if (file.exists()) {
            try {
                // Only the first spec parsed from the descriptor is used. An I/O failure is
                // rethrown as AppException.
                return new SampleDescriptor(Collections.emptyMap()).readDescriptor(file, "Sample", true).get(0);
            } catch (IOException ex) {
                throw new AppException(ex, "Failed to read exp results descriptor file");
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the results file recorded under "File" in the sample's descriptor, or null when the
     * sample has no descriptor.
     */
    public static File getResultsFile(Sample sample) {
        // Each call rereads the descriptor file from disk; nothing is cached between calls.
        FileSpec descriptor = readDescriptor(sample);
        if (descriptor == null) {
            return null;
        }
        return new File(descriptor.fileMap.get("File"));
    }

    public static String getResultTypeName(Sample sample) {
        FileSpec descriptor = readDescriptor(sample);
        return (descriptor != null) ? descriptor.folder : null;
    }

}
