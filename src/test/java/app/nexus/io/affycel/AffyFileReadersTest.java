/*
 * Builds small Affymetrix CEL, CDF and CHP files in little-endian binary and in text, then checks
 * what CelFile, CdfFile and GenotypeChpReader read from them: chip type, grid size, intensities,
 * probe sets and their cells, and genotype calls. The helper methods write length-prefixed and
 * fixed-width strings into a buffer and save only its filled part. The legacy CHP reader takes
 * probe set names from a CdfFile, so that test reads both files together.
 */
package app.nexus.io.affycel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import affymetrix.calvin.parsers.GenericFileWriter;

import app.util.AppException;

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
 * Reads small CEL, CDF and CHP files written here in the arrays' own layouts.
 */
public class AffyFileReadersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * All the binary files here are little-endian, and the buffers are sized above what each file
     * needs.
     */
    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void putString(ByteBuffer b, String s) {
        // The prefix is the character count, which equals the byte count for text ISO-8859-1 can
        // encode.
        b.putInt(s.length());
        b.put(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void putFixed(ByteBuffer b, String s, int width) {
        byte[] f = new byte[width];
        // The rest of the field stays zero; a string longer than the width makes arraycopy throw.
        System.arraycopy(s.getBytes(StandardCharsets.ISO_8859_1), 0, f, 0, s.length());
        b.put(f);
    }

    private File write(String name, ByteBuffer b) throws IOException {
        File f = tmp.newFile(name);
        // Only the bytes up to the buffer's position are saved, so the unused tail of the buffer
        // is not written.
        Files.write(f.toPath(), Arrays.copyOf(b.array(), b.position()));
        return f;
    }

    /** A 3 x 2 array whose cell i (= y * 3 + x) has intensity 10 * i + 1. */
    private File xdaCel() throws IOException {
        ByteBuffer b = le(1000);
        b.putInt(64).putInt(4).putInt(2).putInt(3).putInt(6);
        putString(b, "Cols=3\nRows=2\nDatHeader=[0..46000]  t:CLS=3 RWS=2 XIN=1 YIN=1 VE=30 2.0 01/01/26 \u0014 \u0014 Test-Array.1sq \u0014 \n");
        putString(b, "Percentile");
        putString(b, "Percentile:75;");
        b.putInt(2).putInt(0).putInt(0).putInt(0);
        // Each cell is two floats and a short, 10 bytes, written in index order 0 to 5.
        for (int i = 0; i < 6; i++) {
            b.putFloat(10 * i + 1).putFloat(0.5f).putShort((short) 9);
        }
        return write("a.CEL", b);
    }

    /** Two probe sets: SNP_A-1 with groups {(0,0) a/t, (1,0) a/a} and {(2,0) g/c}; CN_1 with {(0,1) c/g, (1,1) t/a}. */
    private File xdaCdf() throws IOException {
        int[][][] cells = { { { 0, 0, 'a', 't' }, { 1, 0, 'a', 'a' } }, { { 2, 0, 'g', 'c' } }, { { 0, 1, 'c', 'g' }, { 1, 1, 't', 'a' } } };
        int[][] groupsOfSet = { { 0, 1 }, { 2 } };
        ByteBuffer b = le(2000);
        b.putInt(67).putInt(1).putShort((short) 3).putShort((short) 2).putInt(2).putInt(0);
        putString(b, "");
        putFixed(b, "SNP_A-1", 64);
        putFixed(b, "CN_1", 64);
        // Two int slots are reserved here, one per probe set, and each is filled with that set's
        // start offset once writing reaches it.
        int positions = b.position();
        b.position(positions + 8);
        for (int s = 0; s < 2; s++) {
            b.putInt(positions + 4 * s, b.position());
            int n = 0;
            for (int g : groupsOfSet[s]) {
                n += cells[g].length;
            }
            b.putShort((short) 0).put((byte) 1).putInt(1).putInt(groupsOfSet[s].length).putInt(n).putInt(s).put((byte) 1);
            for (int g : groupsOfSet[s]) {
                b.putInt(1).putInt(cells[g].length).putInt(0).putInt(0);
                putFixed(b, "group" + g, 64);
                for (int[] c : cells[g]) {
                    // Each cell's position is written as x then y, and its two bases in reverse
                    // order: index 3 first, then index 2.
                    b.putInt(0).putShort((short) c[0]).putShort((short) c[1]).putInt(0).put((byte) c[3]).put((byte) c[2]);
                }
            }
        }
        return write("Test-Array.cdf", b);
    }

    @Test
    public void readsBinaryAndTextCelFiles() throws IOException {
        CelFile cel = new CelFile(xdaCel());
        assertEquals("Test-Array", cel.chipType);
        assertEquals(2, cel.rows);
        assertEquals(3, cel.cols);
        assertArrayEquals(new float[] { 1, 11, 21, 31, 41, 51 }, cel.intensities, 0f);
        // Column 2 and row 1 give cell 1 * 3 + 2 = 5, whose intensity is 10 * 5 + 1 = 51.
        assertEquals(51.0, cel.intensityAt(2, 1), 0.0);

        File text = tmp.newFile("b.CEL");
        StringBuilder sb = new StringBuilder("[CEL]\nVersion=3\n\n[HEADER]\nCols=3\nRows=2\n"
                + "DatHeader=[0..46000]  t:CLS=3 \u0014 Test-Array.1sq \u0014\n\n[INTENSITY]\nNumberCells=6\n"
                + "CellHeader=X\tY\tMEAN\tSTDV\tNPIXELS\n");
        // Cells are written last to first, with x = i % 3 and y = i / 3, so matching the binary
        // array shows the text reader places each value by its coordinates and not by line order.
        for (int i = 5; i >= 0; i--) {
            sb.append(String.format("  %d\t%d\t%.1f\t0.5\t9\n", i % 3, i / 3, 10.0 * i + 1));
        }
        Files.write(text.toPath(), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        CelFile fromText = new CelFile(text);
        assertEquals("Test-Array", fromText.chipType);
        assertArrayEquals(cel.intensities, fromText.intensities, 0f);
    }

    @Test
    public void cutShortCelFileIsReported() throws IOException {
        byte[] whole = Files.readAllBytes(xdaCel().toPath());
        File cut = tmp.newFile("cut.CEL");
        // Cutting 15 bytes removes the last 10-byte cell and half of the one before, so the reader
        // runs out of data in the cell table.
        Files.write(cut.toPath(), Arrays.copyOf(whole, whole.length - 15));
        try {
            new CelFile(cut);
            fail("a CEL file missing its last cells was read");
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("cut short"));
        }
    }

    @Test
    public void cdfKeepsComplementaryProbesOfFirstTwoGroups() throws IOException {
        CdfFile cdf = new CdfFile(xdaCdf());
        assertEquals("Test-Array", cdf.chipType);
        assertEquals(Arrays.asList("SNP_A-1", "CN_1"), cdf.probeSetNames);
        // Cell indices are y * 3 + x: in SNP_A-1 the first group keeps only (0,0) at 0, since a/a
        // at (1,0) is not a complementary pair, and the second group keeps (2,0) at 2.
        assertArrayEquals(new int[] { 0 }, cdf.firstGroupCells.get(0));
        assertArrayEquals(new int[] { 2 }, cdf.secondGroupCells.get(0));
        // CN_1 has one group, so its complementary cells 3 and 4 are its first group and its
        // second is empty.
        assertArrayEquals(new int[] { 3, 4 }, cdf.firstGroupCells.get(1));
        assertTrue(cdf.hasCells(0));
        assertTrue(cdf.isEmpty(1));

        File text = tmp.newFile("Text-Array.CDF");
        Files.write(text.toPath(), ("[CDF]\nVersion=GC3.0\n\n[Chip]\nName=Text-Array\nRows=2\nCols=3\nNumberOfUnits=1\n\n"
                + "[Unit7]\nName=NONE\nNumberBlocks=1\n\n[Unit7_Block1]\nName=probe_at\nNumCells=2\n"
                + "CellHeader=X\tY\tPROBE\tFEAT\tQUAL\tEXPOS\tPOS\tCBASE\tPBASE\tTBASE\tATOM\tINDEX\n"
                + "Cell1=2\t1\tN\tcontrol\tprobe_at\t0\t13\tA\tA\tT\t0\t5\n"
                + "Cell2=1\t1\tN\tcontrol\tprobe_at\t0\t13\tA\tT\tT\t0\t4\n").getBytes(StandardCharsets.ISO_8859_1));
        CdfFile fromText = new CdfFile(text);
        assertEquals(Arrays.asList("probe_at"), fromText.probeSetNames);
        // The text CDF gives cell indices directly: Cell1 (A against T) at index 5 is kept, Cell2
        // (T against T) is not, and the single block leaves no second group.
        assertArrayEquals(new int[] { 5 }, fromText.firstGroupCells.get(0));
        assertTrue(fromText.isEmpty(0));
    }

    @Test
    public void genotypesFromMultiDataChp() throws IOException {
        File chp = tmp.newFile("a.cychp");
        new GenericFileWriter("affymetrix-multi-data-type-analysis")
                .param("affymetrix-array-type", "Test-Array")
                .set("MultiData", "Genotype", new String[] { "ProbeSetName", "Call", "Confidence", "Signal A", "Signal B" },
                        new byte[] { 7, 1, 6, 6, 6 }, new int[] { 20, 1, 4, 4, 4 },
                        new Object[] { "SNP_A-1", 6, 0.01f, 100f, 50f },
                        new Object[] { "SNP_A-2", 8, 0.02f, 10f, 30f })
                .write(chp);
        GenotypeChpReader r = new GenotypeChpReader(chp, null);
        // The names and calls are read from the ProbeSetName and Call columns of the Genotype
        // table in this multi-data file; no CDF is needed.
        assertArrayEquals(new String[] { "SNP_A-1", "SNP_A-2" }, r.probeSetNames);
        assertArrayEquals(new byte[] { 6, 8 }, r.alleleCalls);
    }

    private File legacyGenotypeChp(int... calls) throws IOException {
        ByteBuffer b = le(1000);
        b.putInt(65).putInt(1).putShort((short) 3).putShort((short) 2).putInt(calls.length).putInt(0).putInt(1);
        for (String s : new String[] { "GeneChip.CallGEBaseCall.1", "a.CEL", "Test-Array", "DM", "1.0" }) {
            putString(b, s);
        }
        b.putInt(0).putInt(0).putInt(0).putFloat(0f);
        b.putInt(17);
        for (int c : calls) {
            b.put((byte) c).putFloat(0.1f).putFloat(0.5f).putFloat(0.5f).putFloat(0f);
        }
        // The file name is built from the call count and the first call so that each call in a
        // test gives a different name, since newFile fails on an existing one.
        return write("g" + calls.length + calls[0] + ".chp", b);
    }

    @Test
    public void legacyGenotypesTakeNamesFromCdf() throws IOException {
        CdfFile cdf = new CdfFile(xdaCdf());
        GenotypeChpReader r = new GenotypeChpReader(legacyGenotypeChp(7, 11), cdf);
        // The legacy file holds no names, so they come from the CDF in its order.
        assertArrayEquals(new String[] { "SNP_A-1", "CN_1" }, r.probeSetNames);
        assertArrayEquals(new byte[] { 7, 11 }, r.alleleCalls);

        try {
            // A call code of 9 is refused with IllegalArgumentException.
            new GenotypeChpReader(legacyGenotypeChp(6, 9), cdf);
            fail("call code 9 was accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // One call against a CDF of two probe sets is refused with the message "CHP CDF
            // mismatch".
            new GenotypeChpReader(legacyGenotypeChp(6), cdf);
            fail("a CHP file of one probe set was paired with a CDF of two");
        } catch (RuntimeException e) {
            assertEquals("CHP CDF mismatch", e.getMessage());
        }
    }
}
