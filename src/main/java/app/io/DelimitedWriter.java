/*
 * Writes tab-separated lines to a file, either from whole arrays, from maps keyed by header names,
 * or field by field with startLine, appendField and endLine. writeHeader must come before
 * writeLine or writeRow, since both read the stored header. The field-by-field calls share one
 * buffer, so one line is built at a time in that order.
 */
package app.io;

import app.util.AppException;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Writes rows as a tab-delimited text file.
 */
public class DelimitedWriter {
    PrintWriter out;
    String[] header;
    private String separator;
    private StringBuilder buffer;

    public DelimitedWriter(File file, int bufferSize) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // The writer uses the platform default charset.
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(fileOutputStream, bufferSize))));
            separator = "\t";
        } catch (FileNotFoundException ex) {
            throw new AppException(ex.getMessage());
        }
    }


    public DelimitedWriter(File dir, String fileName) {
        this(new File(dir, fileName));
    }


    public DelimitedWriter(File file) {
        try {
            out = new PrintWriter(file);
        } catch (FileNotFoundException ex) {
            throw new AppException(ex.getMessage());
        }
        separator = "\t";
    }

    /* use this for producing a line slowly, one token at a time */
    public final void startLine(String first) {
        // Starting a line discards any unfinished one.
        buffer = new StringBuilder(first);
    }

    public final void appendField(String value) {
        buffer.append(separator).append(value);
    }

    public final void endLine() {
        writeRaw(buffer.toString());
        // Clearing the buffer makes appendField fail until the next startLine.
        buffer = null;
    }

    public void writeHeader(String[] header) {
        this.header = header;
        writeLine(header);
    }

    public boolean close() {
        if (out != null) {
            out.close();
            // PrintWriter does not throw on write errors; checkError reports whether any occurred.
            return !out.checkError(); // true if no error
        }
        return false;
    }

    public void writeRaw(String s) {
        out.println(s);
    }

    /* writes tab separated fields on one line */
    public void writeLine(String[] elems) {
        // Shorter arrays are allowed; no separator follows the last field.
        if (elems.length>header.length) {
            throw new IndexOutOfBoundsException(""+header.length+" "+elems.length);
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < elems.length; i++) {
            
            String f = elems[i];
            line.append(f);
            if (i<elems.length-1) {
                line.append(separator);
            }
        }
        out.println(line.toString());
    }


    /* Uses the header to select substrings from the map and prints a line */
    public void writeRow(Map<String, String> row) {
        if (header==null) throw new IllegalStateException();
        StringBuilder line = new StringBuilder();
        
        for (int i = 0; i < header.length; i++) {
            
            String column = header[i];
            String f = row.get(column);
            // Keys absent from the map give an empty field, so every line has header.length
            // fields; keys not in the header are ignored.
            if (f!=null) line.append(f);
            if (i<header.length-1) {
                line.append(separator);
            }
        }
        out.println(line.toString());
    }       
}
