/*
 * Checks that CHPFileReader.readData returns probe-set names, signals and detection calls as a
 * Triple for two kinds of CHP file, and that unreadable or unsupported input is refused with an
 * AppException naming the cause. For the legacy expression layout the names come from the PSI
 * file, in record order. For a quantification file written with GenericFileWriter the names come
 * from the CHP itself and the detection array holds nulls. Each test creates its files in a fresh
 * temporary folder.
 */
package bd.bratetix.io.affy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import affymetrix.calvin.parsers.GenericFileWriter;

import app.util.AppException;
import app.util.Triple;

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
 * Reads signals from small CHP and PSI files written here in those formats' own layouts.
 */
public class CHPFileReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The PSI file declares its number of probe sets and then has one tab-separated line per set;
     * readData takes each name from the second field.
     */
    private File psi() throws IOException {
        File f = tmp.newFile("a.psi");
        Files.write(f.toPath(), "#Probe Sets=2\n0\tgene1_at\t11\n1\tgene2_at\t11\n".getBytes(StandardCharsets.US_ASCII));
        return f;
    }

    /** A GCOS CHP file of the given assay type holding expression results (detection, p-value, signal, pairs). */
    private File legacyChp(int assayType) throws IOException {
        // The buffer is larger than needed and little-endian. Only the bytes up to its final
        // position are saved, so the file ends right after the last record.
        ByteBuffer b = ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN);
        // assayType is the one header field that varies: 0 gives a file that reads, and 2 gives
        // one refused as resequencing.
        b.putInt(65).putInt(1).putShort((short) 3).putShort((short) 2).putInt(2).putInt(0).putInt(assayType);
        for (String s : new String[] { "GeneChip.CallGEBaseCall.1", "a.CEL", "Test-Array", "ExpressionStat", "5.0" }) {
            // Each string is written as a four-byte length followed by its ASCII bytes.
            b.putInt(s.length()).put(s.getBytes(StandardCharsets.US_ASCII));
        }
        b.putInt(1);
        for (String s : new String[] { "Alpha1", "0.04" }) {
            b.putInt(s.length()).put(s.getBytes(StandardCharsets.US_ASCII));
        }
        b.putInt(0).putInt(1).putFloat(100f).putFloat(1f).putFloat(2f).putFloat(3f);
        b.put((byte) 0).putInt(13);
        // Two fixed-size records follow; their signal floats, 812.5 and 7.25, are the values
        // readData must return, in this order.
        b.put((byte) 0).putFloat(0.01f).putFloat(812.5f).putShort((short) 11).putShort((short) 11);
        b.put((byte) 2).putFloat(0.4f).putFloat(7.25f).putShort((short) 11).putShort((short) 10);
        File f = tmp.newFile("e" + assayType + ".chp");
        Files.write(f.toPath(), Arrays.copyOf(b.array(), b.position()));
        return f;
    }

    @Test
    public void legacyExpressionGivesPsiNamesSignalsAndDetection() throws IOException {
        Triple<String[], double[], String[]> t = new CHPFileReader(legacyChp(0), psi()).readData();
        assertArrayEquals(new String[] { "gene1_at", "gene2_at" }, t.first);
        assertArrayEquals(new double[] { 812.5, 7.25 }, t.second, 0.0);
        assertArrayEquals(new String[] { "P", "A" }, t.third);
    }

    @Test
    public void quantificationGivesItsOwnNames() throws IOException {
        File chp = tmp.newFile("q.chp");
        // The file holds three rows, each a name and a float value; readData returns those names
        // and values in row order.
        new GenericFileWriter("affymetrix-quantification-analysis")
                .set("Quantification", "Quantification", new String[] { "ProbeSetName", "Quantification" },
                        new byte[] { 7, 6 }, new int[] { 16, 4 },
                        new Object[] { "tc1", 5.5f }, new Object[] { "tc2", 9.0f }, new Object[] { "tc3", -1.5f })
                .write(chp);
        Triple<String[], double[], String[]> t = new CHPFileReader(chp, psi()).readData();
        assertArrayEquals(new String[] { "tc1", "tc2", "tc3" }, t.first);
        assertArrayEquals(new double[] { 5.5, 9.0, -1.5 }, t.second, 0.0);
        // This file has no detection calls, so the third array has three null entries.
        assertArrayEquals(new String[3], t.third);
    }

    @Test
    public void unreadableFilesAndOtherAssaysAreRefused() throws IOException {
        File notChp = tmp.newFile("x.chp");
        // Plain text is not a CHP file, and the reader's message names the CHP read as the step
        // that failed.
        Files.write(notChp.toPath(), "not a chp".getBytes(StandardCharsets.US_ASCII));
        File psi = psi();
        expectFailure(notChp, psi, "Failed to read CHP file");
        expectFailure(legacyChp(2), psi, "resequencing");
        // The header declares three probe sets, but only one line follows.
        File badPsi = tmp.newFile("b.psi");
        Files.write(badPsi.toPath(), "#Probe Sets=3\n0\tgene1_at\t11\n".getBytes(StandardCharsets.US_ASCII));
        expectFailure(legacyChp(0), badPsi, "Failed to read PSI file");
    }

    /**
     * Passes only if readData throws an AppException whose message contains the given text; if the
     * text is missing, the actual message is reported. Other exception types escape the method.
     */
    private static void expectFailure(File chp, File psi, String message) {
        try {
            new CHPFileReader(chp, psi).readData();
            fail("expected: " + message);
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
