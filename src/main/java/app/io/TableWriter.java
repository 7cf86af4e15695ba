/*
 * Combines two writers. Instances write BinaryTableWriter's binary format to the given stream. The
 * static methods do not use that format and delegate to TsvWriter.writeFile for text.
 */
package app.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes a labelled numeric table in the binary format of BinaryTableWriter; the static methods
 * write string tables as tab-separated text through TsvWriter.
 */
public class TableWriter extends BinaryTableWriter {

    /**
     * The varargs column names go straight to BinaryTableWriter.
     */
    public TableWriter(FileOutputStream out, String... columns) throws IOException {
        super(out, columns);
    }

    /**
     * Writes a header line of the columns, then one line per row with the row's value for each
     * column.
     */
    public static void writeRows(File file, Iterable<Map<String, String>> rows, String[] columns) throws IOException {
        TsvWriter.writeFile(file, rows, columns);
    }

    /**
     * Same as writeRows; both call TsvWriter.writeFile with identical arguments.
     */
    public static void write(File file, Iterable<Map<String, String>> rows, String[] columns) throws IOException {
        TsvWriter.writeFile(file, rows, columns);
    }
}
