package app.io;

import app.util.AppException;
import app.util.HeaderException;
import app.util.MapUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A rudimentary class for reading plain text tables with column headers.
 * Each column contains values of type String.
 * To iterate over the rows, 
 * for (Map<String, String> row : records) {
 *   ...
 * }
 * 
 */
public class TextTableReader implements RowSource {

    LineNumberReader reader;
    Map<String, Integer> columnIndex;
    Map<String, String> currentRecord;
    String source;
    boolean eof;
    /**
     * These are doubles so that getProgress divides without integer truncation.
     */
    private double totalLength;
    private double bytesRead;
    
    public TextTableReader(File file) {
        this(file, false);
    }
    
    public TextTableReader(File file, boolean skipComments) {
        try {
            init(new FileReader(file), file.getPath(), file.length(), skipComments);
        } catch (FileNotFoundException e) {
            throw new AppException("File not found: " + file.getPath());
        }
    }
    
    /** Constructor with column selection (whereby the iterator returns only
     * the selected columns */
    public TextTableReader(File file, String[] columns) {
        this(file);
        try {
            // Header problems are rethrown as an AppException naming the file.
            HeaderUtil.selectColumns(columnIndex, columns);
        } catch (HeaderException ex) {
            throw new AppException("Damaged header of file \""+file+"\".\n"+ex.getMessage());
        }
    }

    public TextTableReader(Reader reader, String sourceLabel, long totalLength) {
        init(reader, sourceLabel,  totalLength, false);
    }

    private void init(Reader reader, String sourceLabel, long totalLength, boolean skipComments) {
        this.source = sourceLabel;
        this.totalLength = totalLength;
        this.reader = new LineNumberReader(new BufferedReader(reader));  
        try {
            String line = this.reader.readLine();
            if (line!=null) {
                // This counts characters, not line terminators, so progress ends below 1. Three
                // 10-character lines ending in "\n" make a 33-byte file but add only 30, giving
                // about 0.91. Characters equal bytes only in single-byte encodings.
                bytesRead += line.length();
                if (skipComments) {                    
                    // Only leading comment lines are skipped. A later line starting with '#' is
                    // read as data.
                    while (line!=null && line.startsWith("#")) {
                        line = this.reader.readLine();
                        if (line!=null) bytesRead += line.length();
                    }
                }
            }

            // A file holding only comment lines is reported as empty too.
            if (line==null) throw new AppException("The file "+sourceLabel+" is empty");
            // The first non-comment line becomes the header, and column positions come from its
            // tokens.
            columnIndex = MapUtils.arrayToIndexMap(HeaderUtil.tokenize(line));
        } catch (IOException ex) {
            throw new AppException(ex);
        }
        
    }
    
    /** Constructor with preselected column index */
    public TextTableReader(File file, Map<String, Integer> columnIndex) {
        this(file, columnIndex, false);
    }

    public TextTableReader(File file, Map<String, Integer> columnIndex, boolean skipComments) {
        totalLength = file.length();
        try {
            // No header is read here and the supplied columnIndex is used as is, so without
            // skipComments the first line is returned as a record.
            reader = new LineNumberReader(new FileReader(file));
            this.columnIndex = columnIndex;// list of columns to include, if any
            if (skipComments) {
                String  line = reader.readLine();
                if (line!=null) bytesRead +=line.length();
                // skip initial lines starting with comment character '#'
                while (line != null && line.startsWith("#") ) {
                    line = reader.readLine();
                    if (line!=null) bytesRead +=line.length();
                }
                if (line!=null) {
                String[] tokens;
                // With skipComments, the first non-comment line is preloaded as the pending
                // record, not taken as a header.
                tokens = HeaderUtil.tokenize(line); // first uncommented line becomes the first record
                currentRecord = MapUtils.mapIndicesToValuesWithDefault(this.columnIndex, tokens, "");
                }
            }
        } catch (FileNotFoundException e) {
            throw new AppException("File not found: " + file.getPath());
        } catch (IOException ex) {
            throw new AppException(ex);
        }
    }

    /** Replaces existing column names with those in a supplied list, matching
     * them ignoring case. Only the columnIndex is affected. Useful when reading
     * some data to identify a row and then replacing the headers with those
     * that are specified in an externally supplied list.
     */
    public void renameColumns(String[] newHeaders) {
        for (String h : newHeaders) {
            // Names are matched ignoring case, and only the first match for each new name is
            // renamed. The break is required because continuing over keySet after remove would
            // throw ConcurrentModificationException.
            for (String old : columnIndex.keySet()) {
                if (old.equalsIgnoreCase(h)) {
                    Integer index = columnIndex.remove(old);
                    columnIndex.put(h, index);
                    break;
                }
            }
        }
    }
  
    @Override
    public void reset() {
        try {
            // This only closes the stream; it does not rewind.
            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Set<String> getHeaders() {
        return columnIndex.keySet();
    }

    public int getLineNumber() {
        return reader.getLineNumber();
    }
       
    
    private void readRecord() {
        // If a record is already held or the end was reached, this does nothing, which keeps
        // exactly one record of lookahead.
        if (currentRecord != null || eof) {
            return;
        }
        try {
            String line = reader.readLine();
            if (line != null) {
                bytesRead += line.length();
                String[] tokens;
                tokens = HeaderUtil.tokenize(line);
                currentRecord = MapUtils.mapIndicesToValuesWithDefault(this.columnIndex, tokens, "");
            } else {
                reader.close();
                eof = true;
            }
        } catch (IOException ex) {
            throw new AppException(ex);
        }

    }

    @Override
    public Iterator<Map<String, String>> iterator() {
       // All iterators share one reader and one pending record, so they advance a single stream
       // together.
       return new RecordIterator();
    }

    /** Provides the source of this stream of records in text format, intended for
     * presentation to the user, not to be parsed further. */
    @Override
    public String getSource() {
        return "File "+source;
    }
    
    /** Yields a label that can be used to identify this record when it is reported to
     * the user. The specific format of this label is not guaranteed but will usually
     * contain whatever information is most meaningful to the user, and can be used
     * to locate the corresponding record in the source.
     * examples of labels: 
     *    at line 52
     */
    @Override
    public String getLabel() {
        // Gives the number of the last line read. After hasNext, that is the pending record's
        // line.
        return "at line "+reader.getLineNumber();
    }

    /** Returns the name of the column with the given index, or null if there is none. */
    public String columnName(int columnAbsoluteIndex) {
        for (Map.Entry<String, Integer> e : columnIndex.entrySet()) {
            // The Integer is unboxed, so values are compared, not references. If two names share
            // an index, the first match in map order wins.
            if (e.getValue() == columnAbsoluteIndex) return e.getKey();
        }
        return null;
    }

    /** returns the fraction of this file that has been read so far (between 0 and 1) */
    @Override
    public double getProgress() {
        // A zero totalLength gives NaN or Infinity rather than an exception.
        return bytesRead/totalLength;
    }

    private class RecordIterator implements Iterator<Map<String, String>> {

        @Override
        public boolean hasNext() {
            if (currentRecord == null) readRecord();
            return currentRecord != null;
        }

        @Override
        public Map<String, String> next() {
            // After the last record this returns null.
            readRecord();
            Map<String, String> r = currentRecord;
            currentRecord = null;
            return r;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
