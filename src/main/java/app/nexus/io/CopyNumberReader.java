/*
 * Reads a copy data table through an AffymetrixCnReader and turns each row into an integer region
 * at a single position, valued by its copy number state. Required columns are checked first; if
 * any are missing, an error is shown in the UI and a SilentException ends the read. Rows that do
 * not form a valid region are dropped, and the reader is reset in a finally block whether or not
 * the read succeeds.
 */
package app.nexus.io;

import app.framework.SilentException;
import app.ui.ApplicationUi;
import app.util.InvalidRegionException;
import genome.model.RegionList;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * copy data table files reader.
 */
public class CopyNumberReader {

    public static final String CHROMOSOME_COLUMN = "Chromosome";
    public static final String POSITION_COLUMN = "Position";
    public static final String CN_STATE_COLUMN = "CNState";

    /**
     * @param file the file from wich to extract segments
     * @return the segment positions and states in the given file.
     * @throws IOException if the file can't be read
     */
    public RegionList<Integer> read(File file)
            throws IOException {

        AffymetrixCnReader defaultReader = null;
        try {
            defaultReader = new AffymetrixCnReader(file);
            Set<String> missing = defaultReader.missingColumnsIn(
                    new String[]{CHROMOSOME_COLUMN, POSITION_COLUMN,
                        CN_STATE_COLUMN});
            if (!missing.isEmpty()) {
                // The message lists the missing names together with the reader's position
                // description.
                ApplicationUi.getInstance()
                        .showError("Missing column(s) " + missing + "\n\n"
                                + defaultReader.describePosition());
                // The error has already been shown, so the exception carries no message of its
                // own.
                throw new SilentException();
            }

            RegionCollection<Integer> ioList = SegmentStats.newList();
            for (Map<String, String> region : defaultReader) {

                // The raw value gets a "chr" prefix, so "7" becomes "chr7".
                String chromosome = "chr" + region
                        .get(CHROMOSOME_COLUMN);

                double startBP = Double.parseDouble(region
                        .get(POSITION_COLUMN));
                // Start and end are equal, so each row marks one point.
                double endBP = startBP;

                // For example, CNState 2 gives 0, 1 gives -1 and 4 gives 2.
                int state = Integer.parseInt(
                        region.get(CN_STATE_COLUMN))
                        - 2; // shift to negative state
                try {
                    ioList.add(RegionFactory.createIntegerRegion(
                            GenomicRange.create(chromosome, startBP, endBP),
                            state));
                } catch (InvalidRegionException ex) {
                    // rows that don't form a valid region are skipped
                }
            }

            return ioList.build();
        } finally {
            // Null when the constructor threw, so there is nothing to reset.
            if (defaultReader != null) {
                defaultReader.reset();
            }
        }
    }
}
