// Stands in for the Affymetrix Fusion/Calvin file SDK: access to the older binary (XDA) files.
package affymetrix.fusion;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Maps an XDA file (CEL version 4, binary CDF, GCOS CHP), all little-endian, and reads its
 * strings.
 */
public final class LegacyFile {

    private LegacyFile() {
    }

    public static ByteBuffer map(String fileName) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(fileName, "r"); FileChannel ch = f.getChannel()) {
            if (ch.size() > Integer.MAX_VALUE) {
                throw new IOException(fileName + " is larger than 2 GB");
            }
            ByteBuffer buf = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());
            buf.order(ByteOrder.LITTLE_ENDIAN);
            return buf;
        }
    }

    /**
     * @return the file's first little-endian int, or -1 when it is shorter than four bytes
     */
    public static int magic(String fileName) {
        try (RandomAccessFile f = new RandomAccessFile(fileName, "r")) {
            if (f.length() < 4) {
                return -1;
            }
            return Integer.reverseBytes(f.readInt());
        } catch (IOException e) {
            return -1;
        }
    }

    /** A string: its byte count (int), then the bytes. */
    public static String readString(ByteBuffer buf) throws IOException {
        int len = buf.getInt();
        if (len < 0 || len > buf.remaining()) {
            throw new IOException("Bad string length " + len + " at byte " + (buf.position() - 4));
        }
        byte[] b = new byte[len];
        buf.get(b);
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    /** A fixed-width, NUL-padded field of the given byte count. */
    public static String readFixed(ByteBuffer buf, int width) {
        byte[] b = new byte[width];
        buf.get(b);
        int end = 0;
        while (end < width && b[end] != 0) {
            end++;
        }
        return new String(b, 0, end, StandardCharsets.ISO_8859_1);
    }
}
