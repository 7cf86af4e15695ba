package app.nexus.io;

import app.io.DelimitedReader;
import app.util.AppException;
import app.util.CollectionUtils;
import app.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a probe reads table copy data table file, returning a mapping between
 * probes and copy number state.
 */
public class ProbeReader {

    public static final String PROBE_ID_COLUMN = "PROBE_ID";
    public static final String PM_COLUMN = "PM";
    private File file;

    /**
     * Builds a new ProbeReader
     *
     * @param file the table file
     */
    public ProbeReader(File file) {
        this.file = file;
    }

    /**
     * Reads the file returning a pair with and array of the observed probes and
     * another array of the corresponding copy number state.
     *
     * @return probes and copy state pair
     */
    public Pair<String[], double[]> read() {
        DelimitedReader reader = new DelimitedReader(file, true);
        reader.seekHeader(null);

        // data[0] and data[1] follow this column order. A null result is treated as no missing
        // columns.
        List<String> missing = reader.setColumns(
                new String[]{PROBE_ID_COLUMN, PM_COLUMN});
        if (missing == null || missing.isEmpty()) {
            List<String> probes = new ArrayList<String>();
            List<String> values = new ArrayList<String>();
            for (String[] data : reader) {
                probes.add(new String(data[0]));
                values.add(data[1]);
            }

            // PM strings are converted to doubles only at the end. The two arrays are parallel by
            // index.
            return Pair.of(probes.toArray(new String[0]),
                    CollectionUtils.toDoublesFromStrings(values));
        } else {
            // Missing columns raise an AppException with no message.
            throw new AppException();
        }
    }
}
