/*
 * Reads a tab-delimited feature table that starts at the "FEATURES\t" header, using the green
 * processed signal if present and otherwise the red one. Flag names from the flagged-spot filter
 * are prefixed with the channel letter to form the column names. Each row yields a probe name, a
 * parsed signal and one boolean per flag column. flaggedSpotFilter.maskFlagged then combines
 * these, so an empty flag array is returned.
 */
package bd.norvitia.process;

import app.io.DelimitedReader;
import app.norvitia.ArrayStore;
import app.util.AppException;
import app.util.DataFormatException;
import app.util.Pair;
import app.util.Triple;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlagFileProcess extends AbstractSingleProcess {
    public FlagFileProcess() {
        // Sets the inherited flaggedSpotsRemoved field for every instance of this process.
        flaggedSpotsRemoved = true;
    }

    @Override
    protected Triple<String[], double[], String[]> getValues(ArrayStore s, Map<String, String> params) {
        File file = readFile(params);
        DelimitedReader reader = new DelimitedReader(file, false);
        reader.seekHeader("FEATURES\t");

        String signalColumn = null;
        String signalFlag = null;

        if (reader.hasColumn("gProcessedSignal")) {
            signalColumn = "gProcessedSignal";
            signalFlag = "g";
        } else if (reader.hasColumn("rProcessedSignal")) {
            signalColumn = "rProcessedSignal";
            signalFlag = "r";
        } else
            throw new AppException("File does not contain processed signal column.");


        List<String> flags = flaggedSpotFilter.getFlagged();

        List<String> prefixedFlags = new ArrayList<String>(flags.size());
        // Blank or null flag names are removed from flags itself, keeping flags and prefixedFlags
        // parallel, e.g. ["Sat", " ", "Out"] on the green channel gives ["gSat", "gOut"] and flags
        // becomes ["Sat", "Out"].
        for (Iterator<String> iterator = flags.iterator(); iterator.hasNext();) {
            String flag = iterator.next();
            if (flag != null && !"".equals(flag.trim()))
                prefixedFlags.add(signalFlag + flag);
            else
                iterator.remove();
        }

        // The unprefixed names are kept as keys for flagData and for error messages.
        String[] flagCols = flags.toArray(new String[0]);


        // With ProbeName at index 0 and the signal at 1, flag column c sits at index c + 2 of each
        // row vector.
        prefixedFlags.add(0, "ProbeName");
        prefixedFlags.add(1, signalColumn);

        List<String> probeIds = new ArrayList<String>();
        List<Double> values = new ArrayList<Double>();
        LinkedHashMap<String, List<Boolean>> flagData = new LinkedHashMap<String, List<Boolean>>();

        reader.setColumns(prefixedFlags.toArray(new String[0]));

        for (String[] rowVector : reader) {


            try {
                // Empty or null probe names and unparsable signals raise DataFormatException,
                // which is rethrown below with the line number and file name.
                probeIds.add(new String(requireNonEmpty(rowVector[0], "ProbeName")));
                values.add(parseValue(rowVector[1]));

            } catch (DataFormatException e) {
                throw new AppException(e.getMessage() + "\n at line " + reader.getLineNumber() + " of " +
                        file.getName());
            }


            for (int c = 0; c < flagCols.length; c++) {
                String flagValue = rowVector[c + 2];
                // A null value means the row has no entry for that flag column, which aborts the
                // whole read.
                if (flagValue == null)
                    throw new AppException("Flag column " + flagCols[c] + " cannot be found.");
                // An empty flag counts as false, and a non-empty one must parse as an integer
                // where only 1 is true, e.g. "0" and "2" are false and "x" is an error.
                boolean flag = flagValue.length() > 0;
                if (flag) {
                    try {
                        flag = Integer.parseInt(flagValue) == 1;
                    } catch (NumberFormatException e) {
                        throw new AppException("Flag column '" + flagCols[c] + "' contains illegal value '"
                                + flagValue + "\n" + reader.describePosition());
                    }
                }
                addFlag(flagData, flagCols[c], flag);
            }
        }

        // Every flagData list holds one boolean per row, parallel to probeIds and values.
        Pair<String[], double[]> result = flaggedSpotFilter.maskFlagged(probeIds, values, flagData);


        return Triple.of(result.first, result.second, new String[0]);
    }

    /**
     * Creates the list for a flag column on first use; the LinkedHashMap keeps columns in
     * first-seen order.
     */
    private void addFlag(LinkedHashMap<String, List<Boolean>> flagData, String field, boolean flag) {
        List<Boolean> values = flagData.get(field);
        if (values == null) {
            values = new ArrayList<Boolean>();
            flagData.put(field, values);
        }
        values.add(flag);
    }


    /**
     * Wraps the parse failure with the offending text so the caller can add the line position.
     */
    private Double parseValue(String value) throws DataFormatException {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new DataFormatException(e.getMessage() + " - " + value);
        }
    }

    private String requireNonEmpty(String v, String field) throws DataFormatException {
        if (v == null || v.length() == 0)
            throw new DataFormatException(field + " is empty");
        return v;
    }
}
