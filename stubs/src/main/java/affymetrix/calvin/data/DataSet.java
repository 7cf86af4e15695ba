// Stands in for the Affymetrix Fusion/Calvin file SDK: a table of a Command Console data file.
package affymetrix.calvin.data;

import affymetrix.calvin.parameter.ParameterNameValue;
import affymetrix.calvin.parameter.ParameterNameValue.ParameterType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A data set: a table of rows of fixed width, each column of one type, read in place from the
 * mapped file (big-endian).
 */
public class DataSet {

    /** Column types as the file codes them. */
    public static final byte BYTE = 0, UBYTE = 1, SHORT = 2, USHORT = 3, INT = 4, UINT = 5, FLOAT = 6,
            ASCII = 7, TEXT = 8;

    private final String name;
    private final ByteBuffer buf;
    private final int firstRow;
    private final int rows;
    private final String[] columnNames;
    private final byte[] columnTypes;
    private final int[] columnOffsets;
    private final int rowSize;

    /**
     * @param columnSizes the bytes each column takes in a row (for text, its length prefix included)
     */
    public DataSet(String name, ByteBuffer buf, int firstRow, int rows, String[] columnNames, byte[] columnTypes,
            int[] columnSizes) {
        this.name = name;
        this.buf = buf;
        this.firstRow = firstRow;
        this.rows = rows;
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        columnOffsets = new int[columnSizes.length];
        int off = 0;
        for (int i = 0; i < columnSizes.length; i++) {
            columnOffsets[i] = off;
            off += columnSizes[i];
        }
        rowSize = off;
    }

    public String getName() {
        return name;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columnNames.length;
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    /**
     * @return the column of that name, or -1
     */
    public int findColumn(String columnName) {
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    private int position(int row, int col) throws IOException {
        if (row < 0 || row >= rows || col < 0 || col >= columnNames.length) {
            throw new IOException("No cell (" + row + ", " + col + ") in data set " + name + " of " + rows
                    + " rows and " + columnNames.length + " columns");
        }
        int pos = firstRow + row * rowSize + columnOffsets[col];
        if (pos + width(col) > buf.limit()) {
            throw new IOException("Data set " + name + " is cut short at row " + row);
        }
        return pos;
    }

    /**
     * @return the cell as an Integer, Long (UINT), Float or String
     */
    public Object get(int row, int col) throws IOException {
        int p = position(row, col);
        switch (columnTypes[col]) {
        case BYTE:
            return (int) buf.get(p);
        case UBYTE:
            return buf.get(p) & 0xff;
        case SHORT:
            return (int) buf.getShort(p);
        case USHORT:
            return buf.getShort(p) & 0xffff;
        case INT:
            return buf.getInt(p);
        case UINT:
            return buf.getInt(p) & 0xffffffffL;
        case FLOAT:
            return buf.getFloat(p);
        case ASCII: {
            int len = buf.getInt(p);
            checkLength(len, row, col);
            byte[] b = new byte[len];
            for (int i = 0; i < len; i++) {
                b[i] = buf.get(p + 4 + i);
            }
            return trimNul(new String(b, StandardCharsets.US_ASCII));
        }
        case TEXT: {
            int len = buf.getInt(p);
            checkLength(len * 2, row, col);
            char[] c = new char[len];
            for (int i = 0; i < len; i++) {
                c[i] = buf.getChar(p + 4 + 2 * i);
            }
            return trimNul(new String(c));
        }
        default:
            throw new IOException("Unknown type " + columnTypes[col] + " of column " + columnNames[col]);
        }
    }

    private int width(int col) {
        return (col + 1 < columnOffsets.length ? columnOffsets[col + 1] : rowSize) - columnOffsets[col];
    }

    private void checkLength(int bytes, int row, int col) throws IOException {
        if (bytes < 0 || bytes + 4 > width(col)) {
            throw new IOException("Bad text length " + bytes + " at row " + row + " of data set " + name);
        }
    }

    static String trimNul(String s) {
        int end = s.indexOf('\0');
        return end < 0 ? s : s.substring(0, end);
    }

    public float getFloat(int row, int col) throws IOException {
        return ((Number) get(row, col)).floatValue();
    }

    public long getLong(int row, int col) throws IOException {
        return ((Number) get(row, col)).longValue();
    }

    public String getString(int row, int col) throws IOException {
        return get(row, col).toString();
    }

    /**
     * @return the cell as a metric named after its column
     */
    public ParameterNameValue getMetric(int row, int col) throws IOException {
        return new ParameterNameValue(columnNames[col], parameterType(columnTypes[col]), get(row, col));
    }

    private static ParameterType parameterType(byte columnType) {
        switch (columnType) {
        case BYTE:
            return ParameterType.Int8Type;
        case UBYTE:
            return ParameterType.UInt8Type;
        case SHORT:
            return ParameterType.Int16Type;
        case USHORT:
            return ParameterType.UInt16Type;
        case INT:
            return ParameterType.Int32Type;
        case UINT:
            return ParameterType.UInt32Type;
        case FLOAT:
            return ParameterType.FloatType;
        case ASCII:
            return ParameterType.AsciiType;
        case TEXT:
            return ParameterType.TextType;
        default:
            return ParameterType.UnknownType;
        }
    }
}
