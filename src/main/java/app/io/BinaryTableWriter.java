/*
 * Writes a binary table through a buffered DataOutputStream: a header holding the column count and
 * each column name in modified UTF-8, then, for each row, a label followed by one double per
 * column. Rows are written after construction and before close, which flushes the buffer and
 * closes the file.
 */
package app.io;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

public class BinaryTableWriter {

    private DataOutputStream out;
    private int columnCount;
    private int rowCount;


    public BinaryTableWriter( File file, List<String> columns ) throws IOException {
        this( new FileOutputStream( file ), columns.toArray( new String[0] ) );
    }

    public BinaryTableWriter( FileOutputStream fos, String... columns ) throws IOException {
        out = new DataOutputStream( new BufferedOutputStream( fos ) );
        columnCount = columns.length;
        out.writeInt( columns.length );
        for ( String col : columns ) {
            out.writeUTF( col );
        }
    }

    public void writeRow( String label, double... values ) throws IOException {
        // Keeps every row the same width as the header, so a reader can take exactly columnCount
        // doubles after each label.
        if ( values.length != columnCount ) throw new IllegalArgumentException();
        out.writeUTF( label );
        for ( double val : values ) {
            out.writeDouble( val );
        }
        rowCount++;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void close() {
        try {
            out.close();
            out = null;
        } catch ( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }


}
