/*
 * write opens every file of every splitter and writes the headers before reading a row. Open files
 * are flattened into parallel lists (writers, fileKeys, owners) sharing index w. Each source row
 * is then read once. Its location values are built once and reused for every file, and each file
 * gets a line only if one of its values is not empty. After a normal finish, messages records the
 * splitters that got nothing.
 */
package app.bratetix.io;

import app.bratetix.io.ColumnSplitting.ColumnSplitter;
import app.io.RowSource;
import app.ui.InputField;
import app.ui.UiException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes the rows of a wide source table into the files of several splitters in one pass. Every
 * file gets the location columns, then the value columns of its splitter, each under its output
 * name; a row is written to a file when at least one of that file's values is not empty.
 */
public class RowWriter {
    /**
     * Progress and cancel are checked every 1000 rows. A 2500-row source is checked after rows
     * 1000 and 2000 only.
     */
    private static final int PROGRESS_STEP = 1000;

    private final Map<String, String> locationColumns;
    private final Map<String, String> valueColumns;
    private final char separator;
    /**
     * Set only when write ends normally; if write throws, the value from the previous call
     * remains.
     */
    private List<String> messages;

    /**
     * @param locationColumns source column to output column, written to every file
     * @param valueColumns    value column key (the source column is the splitter name followed by
     *                        the key) to output column
     * @param separator       the field separator of the output files
     */
    public RowWriter(Map<String, String> locationColumns, Map<String, String> valueColumns, char separator) {
        this.locationColumns = locationColumns;
        this.valueColumns = valueColumns;
        this.separator = separator;
    }

    /**
     * Reads the source once. A cancel on the feedback stops the writing with a UiException; the
     * files are closed in every case.
     */
    public void write(RowSource source, List<? extends ColumnSplitter> splitters, InputField feedback)
            throws IOException {
        List<Writer> writers = new ArrayList<Writer>();
        List<List<String>> fileKeys = new ArrayList<List<String>>();
        List<ColumnSplitter> owners = new ArrayList<ColumnSplitter>();
        // Indexed by splitter position, not by file, so a splitter counts as written once any of
        // its files gets a row.
        boolean[] written = new boolean[splitters.size()];
        try {
            for (ColumnSplitter splitter : splitters) {
                for (int f = 0; f < splitter.getFiles().size(); f++) {
                    List<String> keys = splitter.getColumns(f);
                    // FileWriter uses the platform's default charset. If a later file fails to
                    // open, the finally block closes those already opened.
                    Writer out = new BufferedWriter(new FileWriter(splitter.getFiles().get(f)));
                    writers.add(out);
                    fileKeys.add(keys);
                    owners.add(splitter);
                    // The header follows the iteration order of locationColumns, the same order
                    // the row loop reads it in, so header and data columns line up.
                    List<String> header = new ArrayList<String>(locationColumns.values());
                    for (String key : keys) {
                        header.add(valueColumns.get(key));
                    }
                    writeLine(out, header);
                }
            }
            int count = 0;
            for (Map<String, String> row : source) {
                List<String> location = new ArrayList<String>(locationColumns.size());
                for (String column : locationColumns.keySet()) {
                    // A column missing from the row is written as an empty string.
                    location.add(valueOf(row, column));
                }
                for (int w = 0; w < writers.size(); w++) {
                    ColumnSplitter splitter = owners.get(w);
                    List<String> line = new ArrayList<String>(location);
                    boolean hasValue = false;
                    for (String key : fileKeys.get(w)) {
                        String value = valueOf(row, splitter.sourceColumn(key));
                        // Only value columns decide whether the line is written. With keys LogR
                        // and BAF, the values "" and "0.5" are written, while "" and "" are
                        // skipped even if the location is filled.
                        hasValue |= value.length() > 0;
                        line.add(value);
                    }
                    if (hasValue) {
                        writeLine(writers.get(w), line);
                        written[splitters.indexOf(splitter)] = true;
                    }
                }
                if (++count % PROGRESS_STEP == 0 && feedback != null) {
                    if (feedback.isCancelled()) {
                        // Thrown inside the try, so the finally block still closes every file, and
                        // messages is not updated.
                        throw new UiException();
                    }
                    feedback.setProgress(source.getProgress());
                }
            }
        } finally {
            for (Writer out : writers) {
                out.close();
            }
        }
        // Cleared so that a run in which every splitter got a row leaves null, as getMessages
        // promises.
        messages = null;
        for (int i = 0; i < written.length; i++) {
            if (!written[i]) {
                if (messages == null) {
                    messages = new ArrayList<String>();
                }
                messages.add(splitters.get(i).getName());
            }
        }
    }

    /**
     * The names of the splitters that received no row in the last write, or null when all did.
     */
    public List<String> getMessages() {
        return messages;
    }

    private static String valueOf(Map<String, String> row, String column) {
        String value = row.get(column);
        return value == null ? "" : value;
    }

    private void writeLine(Writer out, List<String> fields) throws IOException {
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                out.write(separator);
            }
            out.write(fields.get(i));
        }
        // Lines always end with '\n', whatever the platform.
        out.write('\n');
    }
}
