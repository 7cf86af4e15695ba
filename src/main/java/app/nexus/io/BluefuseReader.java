package app.nexus.io;

import app.bratetix.io.TableReader;
import app.util.AppException;
import app.util.MapUtils;
import app.io.LineParser;

import java.io.File;
import java.io.IOException;

/**
 * BLue Fuse files reader, based on a default table reader. Skip lines from BF
 * output start up to the header line which is the one starting with 'ROW COL'
 * or 'ID' to identifiy the proper BF outpt format.
 */
public class BluefuseReader extends TableReader {

    /**
     * Bilds a Bf output reader. Validates the file starts with a header of the
     * expected format
     *
     * @param file the data file to open
     */
    public BluefuseReader(File file) {
        super(file);
        try {
            // Lines before the header are discarded. The first line starting with "ROW\tCOL" or
            // "ID" is taken as the header, so any line beginning with "ID" qualifies.
            String line = reader.readLine();
            while (line != null && !(line.startsWith("ROW\tCOL")
                    || line.startsWith("ID"))) {
                line = reader.readLine();
            }

            // End of file reached with neither header prefix found.
            if (line == null) {
                throw new AppException("File " + file
                        + "\n is not a Bluefuse output file");
            }
            // Column positions come from the header line. Rows are read after it.
            columnIndex = MapUtils.arrayToIndexMap(
                    LineParser.splitFields(line));
        } catch (IOException ex) {
            throw new AppException(ex);
        }
    }
}
