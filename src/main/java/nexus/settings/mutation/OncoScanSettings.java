/*
 * Handles OncoScan MBZIP mutation archives read through OncoScanEncryptor. getBaseName gathers
 * sorted column headers from the non-Assays entries. processGroup pairs the Assays entry with the
 * other entry and writes mutations through AffyMipMutationTrack. createHandler builds a
 * ScoreThreshold from the "Score threshold" parameter, which defaults to 5.0, and that handler
 * reapplies the score filter to a sample unless the sample's stored settings already used the same
 * threshold.
 */
package nexus.settings.mutation;

import app.io.TextTableReader;
import app.bratetix.FileSpec;
import nexus.data.BuildSource;
import nexus.data.Sample;
import app.nexus.process.SettingsLoader;
import bd.nexus.tool.oncoscan.OncoScanEncryptor;
import app.ui.FileDialogs;
import app.ui.InputField;
import app.util.AppException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OncoScanSettings extends MutationProcessing {
    public static String FORMAT_NAME = "Affymetrix OncoScan MBZIP";
    private static String SCORE_KEY = "Score threshold";

    public OncoScanSettings() {
        super(FORMAT_NAME);
        setParameter(SCORE_KEY, 5.0);
    }

    @Override
    public Handler createHandler(BuildSource source) {
        // Parsing the toString form accepts a stored Double or numeric text. Non-numeric text
        // throws NumberFormatException.
        return new ScoreThreshold(Double.parseDouble(getValue(SCORE_KEY).toString()));
    }

    @Override
    public List<String> getBaseName(File file) {
        TextTableReader reader = null;
        List<String> headers = new ArrayList<>();
        try {
            for (String name : OncoScanEncryptor.getEntries(file.getPath())) {
                // Entries named like "*_Assays" are skipped, so headers come only from the other
                // entries.
                if (FileDialogs.stripExtension(name).endsWith("_Assays")) {
                    continue;
                }
                reader = new TextTableReader(new InputStreamReader(OncoScanEncryptor.getInputStream(file.getPath(),
                        name)), file.getPath(), OncoScanEncryptor.getFileEntrySize(file.getPath(), name));
                headers.addAll(reader.getHeaders());
                // Only one occurrence of this entry's first column name is removed from the
                // accumulated list.
                headers.remove(reader.columnName(0));
                Collections.sort(headers);
            }
        } catch (IOException ex) {
            throw new AppException(ex, "Failed to read file " + file.getName());
        } catch (GeneralSecurityException ex) {
            throw new AppException(ex, "Failed to read file " + file.getName());
        } finally {
            // The reader variable is reassigned for each entry, so only the last reader created is
            // reset here.
            if (reader != null) {
                reader.reset();
            }
        }
        return headers;
    }

    @Override
    protected boolean processGroup(String name, List<FileSpec> files, InputField notifier) {
        // The archive path is taken from the first file's tag, so the list must be non-empty.
        String fileName = files.get(0).tag;
        try {
            List<String> entries = OncoScanEncryptor.getEntries(fileName);
            // Exactly two entries are required: one Assays entry and one copy-number entry.
            if (entries.size() != 2) {
                throw new AppException("Failed to create samples using file " + new File(fileName).getName() + "\n" +
                        "File should contain only Assays and Copy Number data.");
            }

            InputStreamReader assayReader = null;
            InputStreamReader cnReader = null;
            // Classification uses the name without its extension. If both or neither entry end in
            // "_Assays", one reader stays null and is passed on as null.
            for (String entry : entries) {
                if (FileDialogs.stripExtension(entry).endsWith("_Assays")) {
                    assayReader = new InputStreamReader(OncoScanEncryptor.getInputStream(fileName, entry));
                } else {
                    cnReader = new InputStreamReader(OncoScanEncryptor.getInputStream(fileName, entry));
                }
            }
            AffyMipMutationTrack ct = new AffyMipMutationTrack();
            ct.writeMutations(name, assayReader, cnReader, files);
            return true;
        } catch (IOException e) {
            // I/O errors are rethrown without a message, while security errors carry the archive
            // path.
            throw new AppException(e);
        } catch (GeneralSecurityException e) {
            throw new AppException(e, "Failed to read file\n" + fileName);
        }
    }

    /**
     * Inner class, so each handler is tied to an OncoScanSettings instance.
     */
    public class ScoreThreshold implements Handler {
        private double threshold;

        ScoreThreshold(double threshold) {
            this.threshold = threshold;
        }

        @Override
        public void process(Sample sample, InputField notifier) {
            MutationProcessing settings = SettingsLoader.loadMutationSettings(sample);
            if (settings != null) {
                Handler handler = settings.createHandler(sample.getReference());
                // Thresholds are compared exactly, e.g. stored 5.0 and current 5.0 returns with no
                // filtering, while 5.0 against 6.0 refilters.
                if (handler instanceof ScoreThreshold && threshold == ((ScoreThreshold)handler).threshold) {
                    return;
                }
            }
            AffyMipMutationTrack ct = new AffyMipMutationTrack();
            // The cast requires AffyMipMutationTrack to return a ScoreFilter for this reference.
            AffyMipMutationTrack.ScoreFilter scoreFilter = (AffyMipMutationTrack.ScoreFilter) ct.createHandler(sample.getReference());
            scoreFilter.setThreshold(threshold);
            scoreFilter.process(sample, notifier);
        }

        @Override
        public List<String> getHeaders() {
            // The handler adds no columns, so it reports an empty header list.
            return Collections.EMPTY_LIST;
        }
    }
}
