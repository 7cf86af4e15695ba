/*
 * Reads a delimited text file (tab by default) row by row as String arrays, optionally keeping
 * only chosen columns. A caller first positions at the header with seekHeader, which builds the
 * name-to-position map that hasColumn, setColumns and column sorting rely on. setColumns then
 * fixes which positions each row carries. hasNext and next share one-row lookahead state through
 * advance, and the file is closed as soon as its end is reached.
 */
package app.io;

import app.util.AppException;
import app.util.MapUtils;
import app.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Synchronous reader of character-delimited files such as TSV (tab-separated-values).
 * 
 */
public class DelimitedReader implements TableReader, Iterable<String[]> {

    /**
     * Set only by the first constructor.
     */
    private File file;
    private boolean skipComments;
    private LineNumberReader reader;
    /**
     * True once the end was hit and the reader closed, so advance stops reading.
     */
    private boolean atEnd;
    /**
     * Header name to field position; null until seekHeader runs.
     */
    private Map<String, Integer> columnIndex;
    /**
     * With a column selection this one array is refilled for every row, so callers must copy it
     * before calling next again.
     */
    private String[] row;
    /**
     * Requested field positions; after sortColumns they become positions inside sortedColumns
     * instead.
     */
    private int[] columns;
    /**
     * When null, advance splits the whole line.
     */
    private int[] sortedColumns;
    private boolean trim;
    private char delimiter = '\t';
    /**
     * True while a parsed row waits in row and has not yet been handed out by next.
     */
    private boolean rowReady;

    public DelimitedReader(File file, boolean skipComments) {
        this.file = file;
        this.skipComments = skipComments;
        try {
            reader = new LineNumberReader(new BufferedReader(new FileReader(file), 64 * 1024));
        } catch (FileNotFoundException e) {
            throw new AppException("File not found: " + file.getPath());
        }
    }

    /* constructor for reading part of a tab-delimited file */
    public DelimitedReader(File file, int[] columns) {
        try {
            reader = new LineNumberReader(new BufferedReader(new FileReader(file), 64 * 1024));
            this.columns = columns;
            // Here columnIndex is still null, so sortColumns leaves columns as absolute positions
            // and sortedColumns stays null.
            if (columns != null) {
                sortColumns();
                row = new String[columns.length];
            }
        } catch (FileNotFoundException e) {
            throw new AppException("File not found: " + file.getPath());
        }
    }

    /**
     * Consumes every line up to and including the first one starting with the prefix; returns null
     * if the file ends first.
     */
    public String skipToLine(String startsWith) {
        String s = readLine();
        while (s != null && !s.startsWith(startsWith)) {
            s = readLine();
        }
        return s;
    }

    public void seekHeader(String startWith) {
        String s = readLine();
        // A null prefix takes the first line read (after comments when skipped) as the header.
        while (s != null && startWith!= null && !s.startsWith(startWith)) {
            s = readLine();
        }
        if (s != null) {
            columnIndex = MapUtils.arrayToIndexMap(HeaderUtil.tokenize(s));
        } else {
            throw new AppException("End of file reached while looking for header of file "+file.getPath());
        }
    }

    private String readLine() {
        try {
            String s = reader.readLine();
            // Only lines whose first character is '#' count as comments.
            while (s != null && skipComments && s.startsWith("#")) {
                s = reader.readLine();
            }
            return s;
        } catch (IOException e) {
            throw new AppException(e);
        }
    }

    @Override
    public boolean hasColumn(String name) {
        return columnIndex.keySet().contains(name);
    }


    public boolean hasColumnIgnoreCase(String name) {
        for (String key : columnIndex.keySet()) {
            if (name.equalsIgnoreCase(key)) return true;
        }
        return false;
    }

    /* sorts columns for efficiency of splitIndexed
     * we will need to remap the selected columns for inserting them in the correct order
     */
    private void sortColumns() {
        // Example: a 20-column header gives 3*20/4 = 15, so selecting 14 columns sorts them and 15
        // does not.
        if (columnIndex != null && columns.length < 3*columnIndex.size()/4) { // we are taking few columns
            sortedColumns = columns.clone();
            Arrays.sort(sortedColumns);
            int sortedIndices[] = new int[columns.length];
            for (int i = 0; i<columns.length; i++) {
                // For columns {5,1,3}, sortedColumns is {1,3,5} and columns becomes {2,0,1};
                // duplicates still land on an equal value.
                sortedIndices[i] = Arrays.binarySearch(sortedColumns, columns[i]);
            }
            columns = sortedIndices;
        }
    }

    /* Configures the reader to select specific columns.
     * If a column name is not found, it gets added to the list of 
     * missing columns which the method returns.
     * if this list is null, no columns are missing.
     * */
    @Override
    public List<String> setColumns(String[] names) {
        List<String> missing = null;

        this.columns = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            Integer existingColumnIndex = columnIndex.get(names[i]);
            // A name not in the header leaves its slot at the int default 0.
            if (existingColumnIndex == null) {
                if (missing == null) {
                    missing = new ArrayList<String>(names.length);
                }
                missing.add(names[i]);
            } else {
                columns[i] = existingColumnIndex;
            }
        }
        sortColumns();


        this.row = new String[names.length];
        return missing; // null if no missing columns
    }

    @Override
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public File getFile() {
        return file;
    }

    public int getLineNumber() {
        return reader.getLineNumber();
    }

    public String describePosition() {
        return "at line " + getLineNumber() + " of file " + file.getPath();
    }


    private void advance() {
        if (rowReady || atEnd) {
            return;
        }

        try {
            String s = null;
            // Empty lines are skipped, not returned as rows.
            do {
                s = readLine();
            } while (s != null && s.length() == 0);
            if (s != null) {
                String[] fields = null;
                if (sortedColumns == null) {
                    fields = TextUtil.splitOn(s, delimiter, trim);
                } else {
                    fields = TextUtil.splitIndexed(s, delimiter, sortedColumns, false);
                }

                if (columns != null) {
                    for (int i = 0; i < columns.length; i++) {
                        row[i] = fields[columns[i]];
                    }
                } else {
                    // Without a selection each row is a fresh array from the split.
                    row = fields;
                }

                rowReady = true;

            } else {
                reader.close();
                atEnd = true;
            }
        } catch (IOException ex) {
            throw new AppException(ex);
        }
    }

    @Override
    public boolean hasNext() {
        if (!rowReady) {
            advance();
        }
        return rowReady;
    }

    @Override
    public String[] next() {
        // Works without a prior hasNext; at the end it returns null rather than throwing.
        advance();
        if (rowReady) {            
            rowReady = false;
            return row;
        } else {
            return null;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<String[]> iterator() {
        // Returns itself, so the rows can be looped over only once.
        return this;
    }
}
