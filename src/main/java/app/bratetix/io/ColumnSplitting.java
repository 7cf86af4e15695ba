/*
 * Describes how one wide table is split into per-sample files. Each ColumnSplitter keeps files and
 * columns as parallel lists kept in step by addFile, so index f of getFiles matches getColumns(f).
 * RowWriter walks these lists and calls sourceColumn to find each value in a source row.
 */
package app.bratetix.io;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splitting of a wide table, holding the columns of many samples side by side, into one table per
 * sample. A source column belongs to a splitter when its name is the splitter's name followed by
 * one of the value column keys, e.g. "S1" and "LogR" give "S1LogR". RowWriter does the writing.
 */
public final class ColumnSplitting {

    /**
     * Only a holder for the nested class; never instantiated.
     */
    private ColumnSplitting() {
    }

    /**
     * One output group, usually a sample: its name and the files it writes, each with the value
     * column keys that go into it.
     */
    public static class ColumnSplitter {
        private final String name;
        private final List<File> files = new ArrayList<File>();
        private final List<List<String>> columns = new ArrayList<List<String>>();

        public ColumnSplitter(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Adds an output file taking the given value column keys, in that order.
         */
        public void addFile(List<String> valueKeys, File file) {
            files.add(file);
            // The keys are copied, so later changes to the caller's list do not alter this file's
            // columns.
            columns.add(new ArrayList<String>(valueKeys));
        }

        public List<File> getFiles() {
            return Collections.unmodifiableList(files);
        }

        /**
         * The value column keys of the file at the given index of getFiles.
         */
        public List<String> getColumns(int fileIndex) {
            // An index that is not below the number of files throws IndexOutOfBoundsException.
            return Collections.unmodifiableList(columns.get(fileIndex));
        }

        /**
         * The source column holding the value of the given key for this splitter.
         */
        public String sourceColumn(String valueKey) {
            // Plain concatenation with no separator, which must match the source table's column
            // names exactly.
            return name + valueKey;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
