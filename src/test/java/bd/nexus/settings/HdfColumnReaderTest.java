/*
 * Builds a minimal little-endian HDF5 file in memory and checks HdfColumnReader on it. The file
 * has a root group that links to a data set named table, and the data set holds fixed 16-byte
 * rows. write places each structure at a fixed offset, objectHeader lays out the messages, and
 * member appends each compound field. The test covers a missing path returning false, column
 * lookup by name, typed reads on the current row, nextRow, and exportDataset writing tab-separated
 * text with a header line.
 */
package bd.nexus.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads a compound data set from a small HDF5 file written here byte by byte.
 */
public class HdfColumnReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * -1 as a long has all 64 bits set, and it fills the address fields the file leaves undefined.
     */
    private static final long UNDEFINED = -1L;

    /** An object header (version 1) holding the given messages, each as type and body. */
    private static void objectHeader(ByteBuffer b, Object... typeAndBody) {
        // Each message takes 8 header bytes plus its body rounded up to 8, so a 3-byte body costs
        // 16 and the total goes into the prefix before the messages.
        int size = 0;
        for (int i = 1; i < typeAndBody.length; i += 2) {
            size += 8 + padded(((byte[]) typeAndBody[i]).length);
        }
        // The message count is half the argument count, because the arguments come in type and
        // body pairs.
        b.put((byte) 1).put((byte) 0).putShort((short) (typeAndBody.length / 2)).putInt(1).putInt(size).putInt(0);
        for (int i = 0; i < typeAndBody.length; i += 2) {
            byte[] body = (byte[]) typeAndBody[i + 1];
            // The double cast unboxes the Object to int before narrowing it to short, and the size
            // field records the padded length, which the zero bytes after the body make up.
            b.putShort((short) (int) (Integer) typeAndBody[i]).putShort((short) padded(body.length)).putInt(0);
            b.put(body).put(new byte[padded(body.length) - body.length]);
        }
    }

    private static int padded(int n) {
        // Rounds up to a multiple of 8: 5 gives 8, 8 stays 8 and 9 gives 16.
        return (n + 7) / 8 * 8;
    }

    private static byte[] bytes(ByteBuffer b) {
        // Copies only the bytes written so far, since the backing array is longer.
        return Arrays.copyOf(b.array(), b.position());
    }

    private static ByteBuffer le() {
        // Gives a 512-byte scratch buffer with the same byte order as the file, used to build one
        // message body.
        return ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void member(ByteBuffer b, String name, int offset, byte[] type) {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        // The name is followed by at least one zero byte and padded to 8: "Chr" gets 5 zeros
        // (padded(4) = 8) and "ProbeSet" gets 8 (padded(9) = 16).
        b.put(n).put(new byte[padded(n.length + 1) - n.length]);
        b.putInt(offset).put(new byte[4 + 4 + 4 + 16]);
        b.put(type);
    }

    /** A file whose data set /table has rows of ProbeSet (8-byte string), Chr (int) and Value (float). */
    private File write(String[] names, int[] chrs, float[] values) throws IOException {
        // rowSize 16 is an 8-byte string, a 4-byte int and a 4-byte float, matching the member
        // offsets 0, 8 and 12, and the buffer ends right after the last row: three rows give 768 +
        // 48 = 816 bytes.
        int root = 96, table = 256, data = 768, rowSize = 16;
        ByteBuffer f = ByteBuffer.allocate(data + rowSize * names.length).order(ByteOrder.LITTLE_ENDIAN);
        f.put(new byte[] { (byte) 0x89, 'H', 'D', 'F', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0, 0, 8, 8, 0 });
        f.putShort((short) 4).putShort((short) 16).putInt(0);
        // The buffer capacity is written into the header as the file length, and it holds because
        // f.array() is written whole below.
        f.putLong(0).putLong(UNDEFINED).putLong(f.capacity()).putLong(UNDEFINED);
        f.putLong(0).putLong(root).putInt(0).putInt(0).put(new byte[16]);

        ByteBuffer linkInfo = le().put((byte) 0).put((byte) 0).putLong(UNDEFINED).putLong(UNDEFINED);
        // The byte 5 before the name is the length of "table", and the long after the name is the
        // offset where that data set's header starts.
        ByteBuffer link = le().put((byte) 1).put((byte) 0).put((byte) 5).put("table".getBytes(StandardCharsets.US_ASCII)).putLong(table);
        f.position(root);
        // The root header at offset 96 holds three messages, and the last one is the link to the
        // data set.
        objectHeader(f, 2, bytes(linkInfo), 10, new byte[] { 0, 0 }, 6, bytes(link));

        ByteBuffer space = le().put((byte) 1).put((byte) 1).put((byte) 0).put((byte) 0).putInt(0).putLong(names.length);
        // The member count 3 must agree with the three member calls that follow.
        ByteBuffer type = le().put((byte) 0x16).putShort((short) 3).put((byte) 0).putInt(rowSize);
        member(type, "ProbeSet", 0, bytes(le().put((byte) 0x13).put(new byte[3]).putInt(8)));
        member(type, "Chr", 8, bytes(le().put((byte) 0x10).put((byte) 0x08).putShort((short) 0).putInt(4)
                .putShort((short) 0).putShort((short) 32)));
        member(type, "Value", 12, bytes(le().put((byte) 0x11).put((byte) 0x20).put((byte) 31).put((byte) 0).putInt(4)
                .putShort((short) 0).putShort((short) 32).put((byte) 23).put((byte) 8).put((byte) 0).put((byte) 23)
                .putInt(127)));
        ByteBuffer fill = le().put((byte) 2).put((byte) 2).put((byte) 0).put((byte) 0);
        // Holds the offset of the rows and their total byte length, and the cast to long comes
        // before the multiplication.
        ByteBuffer layout = le().put((byte) 3).put((byte) 1).putLong(data).putLong((long) rowSize * names.length);
        f.position(table);
        // The data set header at offset 256 carries four messages, which describe its space, type,
        // fill and layout.
        objectHeader(f, 1, bytes(space), 3, bytes(type), 5, bytes(fill), 8, bytes(layout));

        f.position(data);
        for (int i = 0; i < names.length; i++) {
            // Each name is cut or zero-padded to exactly 8 bytes, so "SNP_A-1" ends in one zero
            // byte, which the reader has to drop for the assertions below.
            f.put(Arrays.copyOf(names[i].getBytes(StandardCharsets.US_ASCII), 8)).putInt(chrs[i]).putFloat(values[i]);
        }
        File file = tmp.newFile("t.h5");
        // The gaps between the structures stay zero in the array written to disk.
        Files.write(file.toPath(), f.array());
        return file;
    }

    @Test
    public void readsRowsOfACompoundDataSet() throws Exception {
        File h5 = write(new String[] { "SNP_A-1", "CN_2", "SNP_A-3" }, new int[] { 1, 7, 24 },
                new float[] { 0.5f, -1.25f, 2f });
        HdfColumnReader r = new HdfColumnReader();
        // A data set that is not there gives false rather than an exception, and close is called
        // before the same reader is opened again.
        assertFalse("no data set of that name", r.openDataset(h5.getPath(), "/missing"));
        r.close();
        assertTrue(r.openDataset(h5.getPath(), "/table"));
        // Columns are numbered in member order, so Value is 2.
        assertEquals(2, r.columnIndex("Value"));
        // Reads act on the current row, which is the first row right after openDataset.
        assertEquals("SNP_A-1", r.getString(0));
        assertEquals(1, r.getInt(1));
        r.nextRow();
        assertEquals("CN_2", r.getString(0));
        // The float -1.25 comes back exactly, so a zero tolerance is enough.
        assertEquals(-1.25f, r.getFloat(2), 0f);
        r.close();

        File tsv = tmp.newFile("t.tsv");
        assertTrue(r.exportDataset(h5.getPath(), "/table", tsv));
        // The header line lists the member names, and the float 2 is written as "2.0".
        assertEquals(Arrays.asList("ProbeSet\tChr\tValue", "SNP_A-1\t1\t0.5", "CN_2\t7\t-1.25", "SNP_A-3\t24\t2.0"),
                Files.readAllLines(tsv.toPath()));
    }
}
