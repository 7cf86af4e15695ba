/*
 * Reads tab-separated text into a String[][] with one array per line. readAll drives readRow until
 * end of input, skips rows whose first cell starts with '#', and closes the reader when it
 * finishes. readPadded goes further: it reads a file, then transposes the rows into columns,
 * filling short rows with empty strings. An instance wraps a LineNumberReader, so readRow can also
 * be called directly one line at a time.
 */
package app.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;

public class TabReader {

    /**
     * LineNumberReader counts the lines read so far, which getLineNumber reports.
     */
    LineNumberReader lineReader;

    public TabReader(Reader reader) {
        lineReader = new LineNumberReader(reader);
    }

    public static String[][] readFile(String fileName) throws IOException {
        // Uses the platform default character encoding through FileReader.
        Reader reader = new BufferedReader(new FileReader(fileName));
        String[][] rows = readAll(reader);
        reader.close();
        return rows;
    }

    public static String[][] readPadded(String fileName) throws IOException {
        // The result is column-major: out[column][row].
        return transposePadded(readFile(fileName), "");
    }

    /**
     * The output has as many entries as the longest row has cells. Cells missing from shorter rows
     * get the padding. For example, {{"a","b"},{"c"}} becomes {{"a","c"},{"b",""}}.
     */
    public static String[][] transposePadded(String[][] in, String padding) {
        int outLength = 0;
        for (int i = 0; i < in.length; i++) {
            outLength = Math.max(outLength, in[i].length);
        }
        String[][] out = new String[outLength][in.length];
        for (int i = 0; i < in.length; i++) {
            for (int j = 0; j < in[i].length; j++) {
                out[j][i] = in[i][j];
            }
            for (int j = in[i].length; j < outLength; j++) {
                out[j][i] = padding;
            }
        }
        return out;
    }

    public static String[][] readAll(Reader reader) throws IOException {
        return readAll(reader, true);
    }

    public static String[][] readAll(Reader reader, boolean respectQuotes) throws IOException {
        try {
            TabReader tabReader = new TabReader(reader);
            List<String[]> rows = new LinkedList<String[]>();
            String[] row = null;
            // A null row marks end of input.
            while ((row = tabReader.readRow(respectQuotes)) != null) {
                // rows whose first cell starts with '#' are skipped
                if (row.length > 0 && row[0].startsWith("#")) {
                } else {
                    // An empty row (length 0) is kept, because the comment-line test applies only
                    // when a first cell exists.
                    rows.add(row);
                }
            }
            String[][] out = new String[rows.size()][];
            rows.toArray(out);
            return out;
        } finally {
            // Closes the caller's reader on every exit path, including when readRow throws.
            reader.close();
        }
    }

    /**
     * Returns null at end of input. With respectQuotes the line goes to TextUtil.split, otherwise
     * to TextUtil.splitSimple, both splitting on the tab character.
     */
    public String[] readRow(boolean respectQuotes) throws IOException {
        String line = lineReader.readLine();
        if (line == null) {
            return null;
        }
        if (respectQuotes) {
            return TextUtil.split(line, '\t');
        } else {
            return TextUtil.splitSimple(line, '\t');
        }
    }

    public String[] readRow() throws IOException {
        return readRow(true);
    }

    public void close() {
        if (lineReader != null) {
            try {
                lineReader.close();
            } catch (IOException exception) {
                // Turns the checked IOException into an unchecked one, so close() declares no
                // exception.
                throw new RuntimeException(exception);
            }
        }
    }

    public int getLineNumber() {
        return lineReader.getLineNumber();
    }
}
