/*
 * Reads a two-colour scan file and turns one channel's foreground and background means into a
 * single value per probe. The 635 channel is used when the file has it, otherwise the 532 channel.
 * The ID, Flags, foreground and background columns are checked and then read through
 * RowValidator's validator, and RowValidator.applyOperation combines foreground and background
 * with the inherited normalizer. dataType only appears in the missing-column message.
 */
package bd.norvitia.process;

import app.bratetix.io.ProbeSource;
import bd.bratetix.process.RowValidator;
import app.norvitia.ArrayStore;
import app.util.AppException;
import app.util.TextUtil;
import app.util.Triple;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DualChannelProcess extends AbstractSingleProcess {
    /**
     * Provides both the row validator used while reading and the operation that combines signal
     * with background.
     */
    private RowValidator ratioCalculator = new RowValidator();
    String dataType;

    public DualChannelProcess(String dataType) {
        this.dataType = dataType;
    }

    @Override
    protected Triple<String[], double[], String[]> getValues(ArrayStore s, Map<String, String> params) {
        HashSet<String> requiredFields = new HashSet<String>();
        requiredFields.add("ID");
        requiredFields.add("Flags");

        File file = readFile(params);
        ProbeSource reader = new ProbeSource(file);
        Set<String> headers = reader.getHeaders();

        String signalColumn = null;
        String bgColumn = null;
        // A file carrying both F635 Mean and F532 Mean is read from the 635 channel only.
        if (headers.contains("F635 Mean")) {
            signalColumn = "F635 Mean";
            bgColumn = "B635 Mean";
        } else if (headers.contains("F532 Mean")) {
            signalColumn = "F532 Mean";
            bgColumn = "B532 Mean";
        } else
            throw new AppException("File " + file.getName() + " does not contain data for either channel 635 or 532");

        requiredFields.add(signalColumn);
        requiredFields.add(bgColumn);

        Set<String> missingHeaders = reader.missingColumns(requiredFields);
        if (!missingHeaders.isEmpty())
            throw new AppException("Missing column(s) " + new TreeSet<String>(missingHeaders)
                    + " of data type \"" + dataType + "\" in file " + params.get(FILE_COLUMN));

        // Returns one list of strings per requested column, keyed by column name.
        Map<String, List<String>> data = reader
                .readColumns(requiredFields, ratioCalculator.getAnyMeansValidator());

        double[] ratio = ratioCalculator
                .applyOperation(normalizer, data.get(signalColumn), data.get(bgColumn));

        // Quotes are stripped from the ids; the flag strings are returned as read.
        return Triple.of(TextUtil.unquoteAll(data.get("ID").toArray(new String[0])),
                ratio, data.get("Flags").toArray(new String[0]));
    }
}
