// Stands in for the Affymetrix Fusion/Calvin file SDK: reader of Command Console data files.
package affymetrix.calvin.parsers;

import affymetrix.calvin.data.DataSet;
import affymetrix.calvin.data.GenericData;
import affymetrix.calvin.parameter.ParameterNameValue;
import affymetrix.calvin.parameter.ParameterNameValue.ParameterType;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the Command Console ("generic", Calvin) layout, big-endian: a file header (magic 59,
 * version 1, group count, first group position), the generic data header with its parameters and
 * parent headers, then linked data groups of linked data sets, each with its columns and rows.
 */
public final class GenericFileReader {

    public static final int MAGIC = 59;
    public static final int VERSION = 1;

    private GenericFileReader() {
    }

    /**
     * @return whether the file starts as a Command Console data file
     */
    public static boolean isGenericFile(String fileName) {
        try (RandomAccessFile f = new RandomAccessFile(fileName, "r")) {
            return f.length() > 10 && f.readUnsignedByte() == MAGIC && f.readUnsignedByte() == VERSION;
        } catch (IOException e) {
            return false;
        }
    }

    public static GenericData read(String fileName) throws IOException {
        ByteBuffer buf;
        try (RandomAccessFile f = new RandomAccessFile(fileName, "r"); FileChannel ch = f.getChannel()) {
            if (ch.size() > Integer.MAX_VALUE) {
                throw new IOException(fileName + " is larger than 2 GB");
            }
            buf = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());
        }
        buf.order(ByteOrder.BIG_ENDIAN);
        try {
            if ((buf.get() & 0xff) != MAGIC || (buf.get() & 0xff) != VERSION) {
                throw new IOException(fileName + " is not a Command Console data file");
            }
            int groups = buf.getInt();
            int groupPos = buf.getInt();
            GenericData data = readHeader(fileName, buf);
            for (int g = 0; g < groups; g++) {
                buf.position(groupPos);
                int nextGroup = buf.getInt();
                int setPos = buf.getInt();
                int sets = buf.getInt();
                String groupName = readWString(buf);
                for (int s = 0; s < sets; s++) {
                    buf.position(setPos);
                    int firstRow = buf.getInt();
                    setPos = buf.getInt();
                    String setName = readWString(buf);
                    // Data set parameters are read here only to step past them and are then
                    // dropped, whereas the SDK's data set header keeps them for lookup.
                    readParameters(buf);
                    int cols = buf.getInt();
                    String[] names = new String[cols];
                    byte[] types = new byte[cols];
                    int[] sizes = new int[cols];
                    for (int c = 0; c < cols; c++) {
                        names[c] = readWString(buf);
                        types[c] = buf.get();
                        sizes[c] = buf.getInt();
                    }
                    int rows = buf.getInt();
                    data.addDataSet(groupName, new DataSet(setName, buf, firstRow, rows, names, types, sizes));
                }
                groupPos = nextGroup;
            }
            return data;
        } catch (BufferUnderflowException | IllegalArgumentException | IndexOutOfBoundsException e) {
            throw new IOException(fileName + " is cut short or corrupt", e);
        }
    }

    private static GenericData readHeader(String fileName, ByteBuffer buf) throws IOException {
        String typeId = readString(buf);
        // The file identifier, creation time and locale are read only to skip them and are not
        // kept, whereas the SDK's generic data header holds and returns them.
        readString(buf); // unique file identifier
        readWString(buf); // creation time
        readWString(buf); // locale
        List<ParameterNameValue> params = readParameters(buf);
        int parents = buf.getInt();
        List<GenericData> parentHeaders = new ArrayList<GenericData>();
        for (int i = 0; i < parents; i++) {
            parentHeaders.add(readHeader(null, buf));
        }
        return new GenericData(fileName, typeId, params, parentHeaders);
    }

    private static List<ParameterNameValue> readParameters(ByteBuffer buf) throws IOException {
        int n = buf.getInt();
        List<ParameterNameValue> params = new ArrayList<ParameterNameValue>();
        for (int i = 0; i < n; i++) {
            String name = readWString(buf);
            byte[] value = new byte[checkLength(buf.getInt(), buf)];
            buf.get(value);
            String mime = readWString(buf);
            params.add(decode(name, value, mime));
        }
        return params;
    }

    /**
     * Decodes a parameter value by its MIME type: integers big-endian over the bytes given (at
     * most four), floats as four bytes, text/plain as UTF-16BE and text/ascii as ASCII, both up to
     * the first NUL.
     */
    static ParameterNameValue decode(String name, byte[] value, String mime) {
        String kind = mime.startsWith("text/x-calvin-") ? mime.substring("text/x-calvin-".length()) : mime;
        switch (kind) {
        case "integer-8":
            return new ParameterNameValue(name, ParameterType.Int8Type, (int) integer(value, true));
        case "unsigned-integer-8":
            return new ParameterNameValue(name, ParameterType.UInt8Type, (int) integer(value, false));
        case "integer-16":
            return new ParameterNameValue(name, ParameterType.Int16Type, (int) integer(value, true));
        case "unsigned-integer-16":
            return new ParameterNameValue(name, ParameterType.UInt16Type, (int) integer(value, false));
        case "integer-32":
            return new ParameterNameValue(name, ParameterType.Int32Type, (int) integer(value, true));
        case "unsigned-integer-32":
            return new ParameterNameValue(name, ParameterType.UInt32Type, integer(value, false));
        case "float":
            return new ParameterNameValue(name, ParameterType.FloatType,
                    Float.intBitsToFloat((int) integer(value, true)));
        case "text/plain":
            return new ParameterNameValue(name, ParameterType.TextType,
                    nulTrimmed(new String(value, StandardCharsets.UTF_16BE)));
        case "text/ascii":
            return new ParameterNameValue(name, ParameterType.AsciiType,
                    nulTrimmed(new String(value, StandardCharsets.US_ASCII)));
        default:
            return new ParameterNameValue(name, ParameterType.UnknownType,
                    nulTrimmed(new String(value, StandardCharsets.ISO_8859_1)));
        }
    }

    private static long integer(byte[] value, boolean signed) {
        int n = Math.min(4, value.length);
        long v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | (value[i] & 0xff);
        }
        if (signed && n > 0) {
            int shift = 64 - 8 * n;
            v = (v << shift) >> shift;
        }
        return v;
    }

    private static String nulTrimmed(String s) {
        int end = s.indexOf('\0');
        return end < 0 ? s : s.substring(0, end);
    }

    private static int checkLength(int len, ByteBuffer buf) throws IOException {
        if (len < 0 || len > buf.remaining()) {
            throw new IOException("Bad length " + len + " at byte " + buf.position());
        }
        return len;
    }

    /** An 8-bit string: its byte count (int32), then the bytes. */
    static String readString(ByteBuffer buf) throws IOException {
        byte[] b = new byte[checkLength(buf.getInt(), buf)];
        buf.get(b);
        return nulTrimmed(new String(b, StandardCharsets.US_ASCII));
    }

    /** A 16-bit string: its character count (int32), then the UTF-16BE characters. */
    static String readWString(ByteBuffer buf) throws IOException {
        int n = buf.getInt();
        checkLength(n * 2, buf);
        char[] c = new char[n];
        for (int i = 0; i < n; i++) {
            c[i] = buf.getChar();
        }
        return nulTrimmed(new String(c));
    }
}
