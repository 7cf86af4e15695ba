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

/**
 * The class which provides support for characteristics of existing custom data.
 *
 * @see CustomDataType
 */
public class CustomColumnProcess extends AbstractSingleProcess {

    private CustomDataType customSettings;

    /**
     * Reads one sample's values from a custom file. Settings and store are checked before the file
     * is opened.
     */
    @Override
    protected Triple<String[], double[], String[]> getValues(ArrayStore s, Map<String, String> params) {
        File file = readFile(params);

        List<String> probeIds = new ArrayList<String>();

        List<String> intensities = new ArrayList<String>();

        List<String> flags = new ArrayList<String>();

        /* The probe column must be defined in here. Otherwise cannot proceed */
        if (customSettings.getProbe() == null)
            throw new AppException("Probe Id column must be specified in the customs data file.");

        /* It doesn't make sense for a single channel experiment to have second channel sample */
        if (s.getChannel2() != null)
            throw new AppException("Channel 2 Sample should not be specified for a single channel experiment.");

        /* A single channel experiment needs a channel 1 sample */
        if (s.getChannel1SampleModel() == null)
            throw new AppException("Channel 1 Sample must be specified for a single channel experiment.");

        LineSkipReader reader = new LineSkipReader(file, customSettings.getHeaderStarts());
        Set<String> headers = reader.getHeaders();

        if (!headers.contains(customSettings.getProbe()))
            throw new AppException("Line #" + reader.getLineNumber() + " of file " + file.getPath() +
                    " doesn't contain '" + customSettings.getProbe() + "'.");

        // In multiple mode each array has its own column, found by the array's name.
        if (customSettings.isMultiple()) {
            String searchField = s.getArrayName().toLowerCase();
            if (!headers.contains(searchField)) {
                // Try to find a column with the same name
                // It's okay if it's exactly the same except character case, or if it starts with the same
                // but contains extra characters.
                String match = null;
                boolean matchDigit = true;
                for (String header : headers) {
                    // A header equal to the name apart from case wins. Otherwise a header that starts
                    // with the lower-cased name is used, preferring one not continuing with a digit.
                    // For example, array "S1" matches a header "s1 signal" rather than "S10".
                    String lower = header.toLowerCase();
                    if (lower.equals(searchField)) {
                        match = header;
                        break;
                    }
                    if (lower.startsWith(searchField)) {
                        boolean digit = Character.isDigit(lower.charAt(searchField.length()));
                        if (match == null || (matchDigit && !digit)) {
                            match = header;
                            matchDigit = digit;
                        }
                    }
                }
                if (match != null)
                    searchField = match;


                if (!headers.contains(searchField))
                    throw new AppException("Failed to find array " + s.getArrayName() +
                            " in file " + file.getName());
            }
            // Multiple mode collects no flags, so the flag array comes back empty. Probe ids are
            // trimmed but blank ones are kept.
            for (Map<String, String> row : reader) {
                probeIds.add(row.get(customSettings.getProbe()).trim());
                intensities.add(row.get(searchField));
            }
        } else {

            String experimentCol = customSettings.getExperimentSignal();
            String controlCol = customSettings.getLogRatio();
            String flagCol = customSettings.getFlag();
            // Flags are gathered only when a flag column is configured. Otherwise an empty array
            // is returned.
            boolean filter = flagCol != null && !"".equals(flagCol);

            if ((experimentCol == null || "".equals(experimentCol.trim())) &&
                    (controlCol == null || "".equals(controlCol.trim())))
                throw new AppException("Signal or Log Ratio column must be specified " +
                        "in the custom data definition file.");

            // The experiment signal wins when both columns are set. The log ratio is used only
            // when the signal column is blank.
            String columnName = experimentCol != null && !"".equals(experimentCol.trim()) ? experimentCol : controlCol;

            if (!headers.contains(columnName))
                throw new AppException("The header of file " + file.getAbsolutePath() + "\n" +
                        "does not have a column named " + columnName + " needed for data type " + customSettings.getName());

            for (Map<String, String> row : reader) {
                String probeName = row.get(customSettings.getProbe());
                // Rows without a probe name are skipped, so probe ids, intensities and flags stay
                // the same length.
                if (probeName == null || "".equals(probeName.trim())) continue;
                probeIds.add(probeName.trim());

                intensities.add(row.get(columnName));
                if (filter) {
                    flags.add(row.get(flagCol));
                }

            }
        }

        // Intensities stay strings until here, so one conversion covers every row.
        return Triple.of(probeIds.toArray(new String[0]), CollectionUtils.toDoublesFromStrings(intensities),
                flags.toArray(new String[0]));
    }

    public void setCustomSettings(CustomDataType customSettings) {
        this.customSettings = customSettings;
    }

}
