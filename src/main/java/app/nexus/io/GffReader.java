package app.nexus.io;

import app.ui.InputField;
import app.util.AppException;
import app.util.InvalidRegionException;
import genome.model.RegionList;
import genome.model.RegionSet;
import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * GFF segments file reader.
 */
public class GffReader {

    private static final int SEQNAME_INDEX = 0;
    private static final int START_INDEX = 3;
    private static final int END_INDEX = 4;
    private static final int SCORE_INDEX = 5;
    private File file;
    private int lineNumber;
    /**
     * Current line's fields, shared with parseColumn.
     */
    private String[] fields;

    /**
     * Builds a GFF reader for the provided file
     *
     * @param file the file to read
     */
    public GffReader(File file) {
        this.file = file;
        this.lineNumber = 0;
    }

    /**
     * Reads a GFF file returning a collection of segments
     *
     * @param progress progress feedback
     * @return the segments in the file
     * @throws IOException in case of a problem during parsing
     */
    public RegionList<Double> readSegments(
            InputField progress)
            throws IOException {
        RegionSet segmentsList = new RegionSet();
        BufferedReader gffreader = new BufferedReader(new FileReader(file));
        double readDone = 0;
        String row;
        long filesize = file.length();
        while ((row = gffreader.readLine()) != null) {
            lineNumber++;
            try {
                // Progress counts each line's bytes in the default charset without its terminator,
                // so the final value can stay a little under 1.
                readDone += row.getBytes().length;
                fields = row.split("\t");
                // Lines whose first field starts with "#" are skipped. Any other line with fewer
                // than 6 tab-separated fields aborts the read and reports its line number.
                if (fields.length != 0 && !fields[SEQNAME_INDEX].startsWith("#")) {
                    if (fields.length < 6) {
                        throw new AppException("\nPlease make sure that file \""
                                + file.getName() + "\" is a valid GFF file.\nFound "
                                + fields.length
                                + " columns when expecting at least 6 columns at line number "
                                + lineNumber + ".");
                    }
                    String sequenceName = fields[SEQNAME_INDEX];
                    double pos = parseColumn(START_INDEX);
                    double pos2 = parseColumn(END_INDEX);
                    double value = parseColumn(SCORE_INDEX);

                    // The sequence name must resolve to a chromosome index. Lines that do not form
                    // a valid region are dropped by the catch below, before the progress update.
                    segmentsList.add(RegionFactory.createDoubleRegion(
                            GenomicRange.requireChromosomeIndex(sequenceName),
                            pos, pos2, value));
                }

                progress.setValue(readDone / filesize);
            } catch (InvalidRegionException ex) {
                // lines that don't form a valid region are skipped
            }
        }
        gffreader.close();

        return segmentsList.build();
    }

    // extracts a value for a column reporting an error if the extraction failed
    private double parseColumn(int field) {
        // Both a missing field and a non-numeric one give the same message. Columns are reported
        // 1-based, so index 3 shows as column 4.
        try {
            return Double.parseDouble(fields[field]);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new AppException("No numeric value was found at line "
                    + lineNumber + " column " + (field + 1)
                    + " of file\n" + file.getName());
        } catch (NumberFormatException ex) {
            throw new AppException("No numeric value was found at line "
                    + lineNumber + " column " + (field + 1)
                    + " of file\n" + file.getName());
        }
    }
}
