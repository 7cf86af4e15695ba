/*
 * Collects header parameters and grouped data sets in insertion order, then serializes them into
 * an in-memory buffer when write is called. Forward offsets such as next-group, next-set and
 * data-start are unknown while bytes are being produced, so zeros are written and each slot's
 * position is recorded together with its real value in patches. All patches are stored into the
 * buffer before the file is written.
 */
package affymetrix.calvin.parsers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes small Command Console data files for the tests, in the layout GenericFileReader reads.
 */
public class GenericFileWriter {

    private final String typeId;
    /**
     * LinkedHashMap keeps parameters and groups in the order they were added, which is the order
     * they take in the output; putting an existing name keeps its original place.
     */
    private final Map<String, Object> params = new LinkedHashMap<String, Object>();
    private final Map<String, List<Object[]>> groups = new LinkedHashMap<String, List<Object[]>>();

    public GenericFileWriter(String typeId) {
        this.typeId = typeId;
    }

    /** A String becomes text/plain, an Integer integer-32, a Float float. */
    public GenericFileWriter param(String name, Object value) {
        params.put(name, value);
        return this;
    }

    /**
     * Adds a data set; columns are given as name, type code and byte size, then the rows.
     */
    public GenericFileWriter set(String group, String name, String[] cols, byte[] types, int[] sizes, Object[]... rows) {
        // Each set is stored as an Object array of name, cols, types, sizes and rows, which write
        // unpacks by index; the three column arrays must have equal length.
        groups.computeIfAbsent(group, g -> new ArrayList<Object[]>()).add(new Object[] { name, cols, types, sizes, rows });
        return this;
    }

    public void write(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<int[]> patches = new ArrayList<int[]>(); // {where, value}
        out.writeByte(59);
        out.writeByte(1);
        out.writeInt(groups.size());
        // This records where the first-group offset slot goes, and the zero written next is later
        // patched with the start of the first group.
        int firstGroup = out.size();
        out.writeInt(0);
        string(out, typeId);
        string(out, "0000-test");
        wstring(out, "2026-01-01T00:00:00Z");
        wstring(out, "en-US");
        out.writeInt(params.size());
        for (Map.Entry<String, Object> p : params.entrySet()) {
            wstring(out, p.getKey());
            Object v = p.getValue();
            if (v instanceof String) {
                byte[] b = ((String) v).getBytes(StandardCharsets.UTF_16BE);
                out.writeInt(b.length);
                out.write(b);
                wstring(out, "text/plain");
            } else if (v instanceof Integer) {
                out.writeInt(4);
                out.writeInt((Integer) v);
                wstring(out, "text/x-calvin-integer-32");
            } else {
                out.writeInt(4);
                out.writeFloat((Float) v);
                wstring(out, "text/x-calvin-float");
            }
        }
        out.writeInt(0); // parents
        int prevNextGroup = firstGroup;
        for (Map.Entry<String, List<Object[]>> g : groups.entrySet()) {
            // This points the previous slot, which is the header's first-group slot or the prior
            // group's next-group slot, at the start of this group.
            patches.add(new int[] { prevNextGroup, out.size() });
            // This group's next-group slot is patched only if another group follows, so the last
            // group keeps 0 there.
            prevNextGroup = out.size();
            out.writeInt(0);
            int firstSet = out.size();
            out.writeInt(0);
            out.writeInt(g.getValue().size());
            wstring(out, g.getKey());
            int prevNextSet = firstSet;
            for (Object[] s : g.getValue()) {
                // The first patch links the group's first-set slot to this set, and later patches
                // link the previous set's next-set slot.
                patches.add(new int[] { prevNextSet, out.size() });
                // A set starts with its data-start slot, which is patched once the column headers
                // are written, followed by its own next-set slot.
                int firstRow = out.size();
                out.writeInt(0);
                prevNextSet = out.size();
                out.writeInt(0);
                wstring(out, (String) s[0]);
                out.writeInt(0);
                String[] cols = (String[]) s[1];
                byte[] types = (byte[]) s[2];
                int[] sizes = (int[]) s[3];
                Object[][] rows = (Object[][]) s[4];
                out.writeInt(cols.length);
                for (int c = 0; c < cols.length; c++) {
                    wstring(out, cols[c]);
                    out.writeByte(types[c]);
                    out.writeInt(sizes[c]);
                }
                out.writeInt(rows.length);
                // The rows begin right after the row count, so this position becomes the set's
                // data-start offset.
                patches.add(new int[] { firstRow, out.size() });
                for (Object[] row : rows) {
                    for (int c = 0; c < cols.length; c++) {
                        cell(out, types[c], sizes[c], row[c]);
                    }
                }
            }
        }
        ByteBuffer buf = ByteBuffer.wrap(bytes.toByteArray());
        for (int[] p : patches) {
            // Absolute putInt writes big-endian without moving the buffer position, which matches
            // the byte order of DataOutputStream.
            buf.putInt(p[0], p[1]);
        }
        Files.write(file.toPath(), buf.array());
    }

    /**
     * Writes one fixed-width cell. Codes 0–1, 2–3 and 4–5 write 1, 2 and 4 bytes from the number's
     * int value, and only the low bits of larger values are kept.
     */
    private static void cell(DataOutputStream out, byte type, int size, Object v) throws IOException {
        switch (type) {
        case 0:
        case 1:
            out.writeByte(((Number) v).intValue());
            break;
        case 2:
        case 3:
            out.writeShort(((Number) v).intValue());
            break;
        case 4:
        case 5:
            out.writeInt(((Number) v).intValue());
            break;
        case 6:
            out.writeFloat(((Number) v).floatValue());
            break;
        // Writes a 4-byte length, the ASCII bytes and zero padding up to the column size; for
        // example, size 16 with "abc" gives 4 + 3 + 9 bytes, while text longer than size - 4
        // throws NegativeArraySizeException.
        case 7: {
            byte[] b = ((String) v).getBytes(StandardCharsets.US_ASCII);
            out.writeInt(b.length);
            out.write(b);
            out.write(new byte[size - 4 - b.length]);
            break;
        }
        // Every other code writes a character count, two bytes per char, and padding to the column
        // size.
        default: {
            String s = (String) v;
            out.writeInt(s.length());
            out.writeChars(s);
            out.write(new byte[size - 4 - 2 * s.length()]);
        }
        }
    }

    /**
     * writeBytes keeps only the low byte of each char, so this form suits single-byte text.
     */
    private static void string(DataOutputStream out, String s) throws IOException {
        out.writeInt(s.length());
        out.writeBytes(s);
    }

    private static void wstring(DataOutputStream out, String s) throws IOException {
        out.writeInt(s.length());
        out.writeChars(s);
    }
}
