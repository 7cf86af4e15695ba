/*
 * Every operation except getKind can fail with a FormatException for bad content or an IOException
 * for file access, so callers must handle both around load, read and save.
 */
package nexus.io.binary;

import genome.valregs.RegionMap;
import app.util.FormatException;

import java.io.File;
import java.io.IOException;

/**
 * A region track stored in a file. load opens the file, read returns its regions and save
 * releases or writes what the source holds.
 */
public interface DataSource<T> {

    void load(File inFile) throws FormatException, IOException;

    /**
     * The format version of the loaded file, or -1 when none was read.
     */
    int getKind();

    RegionMap<T> read() throws FormatException, IOException;

    void save() throws FormatException, IOException;
}
