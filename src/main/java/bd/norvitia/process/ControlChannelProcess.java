/*
 * Reads probe ids plus an experiment and a control signal column from a delimited file, taking
 * every column name from a custom data type, and returns them as a triple for the log-normalizing
 * pipeline in LogNormalizeProcess. Required names are first checked as configured, then as present
 * in the file header. After reading, rows go through the spot filter when a flag column is
 * configured, and probes matching the array's control names are removed. setCustomSettings must be
 * called before loadData.
 */
package bd.norvitia.process;

import app.bratetix.io.LineSkipReader;
import app.norvitia.ArrayStore;
import bd.norvitia.settings.custom.CustomDataType;
import app.util.AppException;
import app.util.CollectionUtils;
import app.util.Triple;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ControlChannelProcess extends LogNormalizeProcess {

    /**
     * Supplies the probe, signal and flag column names, the header markers and whether one file
     * holds several arrays.
     */
    private CustomDataType customSettings;

    @Override
    protected Triple<String[], double[], double[]> loadData(ArrayStore s, Map<String, String> params) {

        File file = readFile(params);
        if (!file.exists()) {
            throw new AppException("File " + file.getName() + "does not exist.");
        }

        String probeCol = customSettings.getProbe();
        // When one file holds several arrays, signal column names are the array name glued to the
        // configured name with no separator, e.g. array "A1" and signal "Signal" give "A1Signal".
        String prefix = customSettings.isMultiple() ? s.getArrayName() : "";
        String signal1Col = prefix + customSettings.getExperimentSignal();
        String signal2Col = prefix + customSettings.getControlSignal();
        String flagCol = customSettings.getFlag();

        // Unlike the signal checks below, the probe name is trimmed, so a name of only spaces is
        // rejected here.
        if (probeCol == null || "".equals(probeCol.trim()))
            throw new AppException("Probe column must be specified for data type \"" + s.getProcessingType()
                    + "\" in the custom data type file.");

        if (signal1Col == null || "".equals(signal1Col))
            throw new AppException("Signal column for the experiment channel must be specified for data type \""
                    + s.getProcessingType() + "\" in the custom data type file.");


        if (signal2Col == null || "".equals(signal2Col))
            throw new AppException("Signal column for the control channel must be specified for data type \""
                    + s.getProcessingType() + "\" in the custom data type file.");

        LineSkipReader reader = new LineSkipReader(file, customSettings.getHeaderStarts());

        Set<String> headers = reader.getHeaders();

        if (!headers.contains(probeCol))
            throw new AppException("Failed to locate probe column." + probeCol);

        if (!headers.contains(signal1Col))
            throw new AppException("Failed to locate experiment signal column " + signal1Col);

        if (!headers.contains(signal2Col))
            throw new AppException("Failed to locate control signal column " + signal2Col);


        List<String> probeIds = new ArrayList<String>();

        List<String> values1 = new ArrayList<String>();

        List<String> values2 = new ArrayList<String>();

        List<String> flags = new ArrayList<String>();

        // Flag filtering is switched on only by a non-blank flag column name.
        boolean filter = flagCol != null && !"".equals(flagCol.trim());

        // The four lists grow in step, one entry per data row, so index i refers to the same row
        // in each.
        for (Map<String, String> rowData : reader) {
            probeIds.add(rowData.get(probeCol));
            values1.add(rowData.get(signal1Col));
            values2.add(rowData.get(signal2Col));
            if (filter) {
                flags.add(rowData.get(flagCol));
            }
        }


        // All three arrays have one entry per data row; the signal strings are converted to
        // doubles here.
        Triple<String[], double[], double[]> data = Triple.of(probeIds.toArray(new String[0]),
                CollectionUtils.toDoublesFromStrings(values1),
                CollectionUtils.toDoublesFromStrings(values2));

        if (filter) {
            // The spot filter runs only when it has flagged values configured; its result replaces
            // the whole triple.
            if (!intensityNormalizer.getFlagged().isEmpty())
                data = intensityNormalizer.filter(data.first, flags.toArray(new String[0]), flags.toArray(new String[0]),
                        data.second, data.third, true);
        }
        String[] probeNames = s.getControlNames();
        // Probes whose ids match the array's control names are dropped before normalization; with
        // no control names the data is returned as filtered.
        if (probeNames.length > 0) {
            smoother.setPatterns(probeNames);
            data = smoother.removeMatching(data.first, data.second, data.third, false);
        }

        return data;
    }

    public void setCustomSettings(CustomDataType customSettings) {
        this.customSettings = customSettings;
    }


}
