/*
 * Runs each built-in data type the registry lists after a licence checkout on a tiny file of its
 * format, then reads back the stored values per probe. A licence is checked out before each test
 * and returned after it, and the registry is created after the checkout. The run helpers add the
 * samples the type's channel count needs, and stored returns one or two values per probe depending
 * on whether the reader has a second channel. The Affymetrix tests also put support files under
 * the array type folders and delete them afterwards.
 */
package bd.norvitia.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.framework.license.LicenseManager2;
import app.nexus.ProjectFixture;
import app.norvitia.ArrayStore;
import app.norvitia.ArrayType;
import app.norvitia.ExpressionFixture;
import app.norvitia.Project;
import app.norvitia.settings.DataType;
import app.norvitia.settings.DataTypeRegistry;
import app.ui.NullTaskMonitor;
import app.util.Triple;
import bd.norvitia.settings.custom.CustomDataTypes;
import bd.norvitia.settings.custom.DualChannelSettings;
import norvitia.analysis.ProbeGroupReader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The data types the registry offers once a licence is checked out, each run on a tiny file the
 * way the array panel runs them (Agilent single channel, Illumina and custom single channel types
 * are in ArrayImportTest).
 */
public class VendorImportTest {

    @Rule
    public ExpressionFixture fixture = new ExpressionFixture();

    private DataTypeRegistry registry;

    @Before
    public void checkOut() throws Exception {
        ProjectFixture.checkOut(LicenseManager2.ANY);
        // A new registry per test, built after the licence checkout.
        registry = new DataTypeRegistry();
    }

    @After
    public void checkIn() throws Exception {
        // The no-argument checkOut pairs with the one in the @Before method, so the licence is
        // returned after every test.
        ProjectFixture.checkOut();
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    /** Adds an array of the given files and runs the processing of its data type on it. */
    private ArrayStore run(String type, String name, Map<String, String> files, DataType dataType) {
        // The caller's map is changed: sample keys are added to it, so each call needs its own
        // map.
        files.put(ArrayStore.CHANNEL_1_SAMPLE_KEY, "S-" + name);
        // Only two-channel types get a second sample; single-channel arrays get just channel 1.
        if (dataType.getChannelCount() == 2)
            files.put(ArrayStore.CHANNEL_2_SAMPLE_KEY, "C-" + name);
        fixture.project.addArray(fixture.spec(name, type, files, "A"));
        ArrayStore array = fixture.project.findArray(name);
        dataType.createProcess().processAll(Arrays.asList(array), new NullTaskMonitor());
        return array;
    }

    private ArrayStore run(String type, String name, String text) throws Exception {
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", fixture.write(name + ".txt", text).getPath());
        // The type is looked up by the same name the array is registered with, so the array and
        // the process agree.
        return run(type, name, files, registry.getOrNull(type));
    }

    /** The stored values of each probe: the first channel, then the second if there is one. */
    private static Map<String, double[]> stored(ArrayStore array) {
        Triple<String[], float[], float[]> values = ProbeGroupReader.loadWithBaseline(array);
        Map<String, double[]> map = new HashMap<String, double[]>();
        for (int i = 0; i < values.first.length; i++)
            map.put(values.first[i], values.third == null ? new double[] {values.second[i]}
                    : new double[] {values.second[i], values.third[i]});
        return map;
    }

    private static void check(Map<String, double[]> values, String probe, double... expected) {
        // NaN matches NaN here; a probe missing from the map gives null and fails.
        assertArrayEquals(probe, expected, values.get(probe), 1e-5);
    }

    @Test
    public void aCheckedOutLicenceOffersEveryBuiltInType() {
        // The whole list and its order are compared as one string, so adding or renaming a type
        // changes this expectation.
        assertEquals("[Affymetrix CEL, Affymetrix CHP, Agilent FE, Agilent FE Single Channel, GenePix, "
                + "Genepix Single Channel, Illumina, Illumina Methylation, ImaGene, ImaGene Single Channel, "
                + "ImaGene Single File, Nimblegen Normalized Data, RMAExpress Results, TCGA RMA]",
                registry.getKeys().toString());
    }

    @Test
    public void singleColumnTypesReadTheirSignalAndLogItWhenAsked() throws Exception {
        // EXPRS values are logged: 8 and 32 give 3 and 5.
        Map<String, double[]> ng = stored(run("Nimblegen Normalized Data", "ng", "SEQ_ID\tEXPRS\nP0\t8\nP1\t32\n"));
        check(ng, "P0", 3);
        check(ng, "P1", 5);
        // RMAExpress values are already logged; the array's column is the one its name starts.
        Map<String, double[]> rx = stored(run("RMAExpress Results", "rx",
                "# comment\nProbe\tother.CEL\trx.CEL\nP0\t7.5\t1\nP1\t3\t2\n"));
        check(rx, "P0", 1);
        check(rx, "P1", 2);
        // Only me.AVG_Beta is read, and its betas are logged: 0.25 and 0.5 give -2 and -1.
        Map<String, double[]> me = stored(run("Illumina Methylation", "me", "[Header]\nx\t1\n"
                + "[Sample Methylation Profile]\nTargetID\tme.AVG_Beta\tother.AVG_Beta\nP0\t0.25\t1\nP1\t0.5\t1\n"));
        check(me, "P0", -2);
        check(me, "P1", -1);
    }

    @Test
    public void tcgaRmaReadsTheSignalUnderItsArrayInTheFirstHeaderRow() throws Exception {
        // The first header row names arrays and the second names the kind of column. The "tc"
        // Signal column gives 4 and 16, stored as 2 and 4, while other's Signal and tc's Call
        // column are skipped.
        Map<String, double[]> tc = stored(run("TCGA RMA", "tc", "Hybridization REF\tother\ttc\ttc\n"
                + "Probe Id\tSignal\tSignal\tCall\nP0\t1\t4\tP\nP1\t1\t16\tA\n"));
        check(tc, "P0", 2);
        check(tc, "P1", 4);
    }

    private static final String GENEPIX = "ATF\t1.0\n2\t5\nType=GenePix Results 3\n\"Creator=x\"\n"
            + "Block\tID\tF635 Mean\tB635 Mean\tF532 Mean\tB532 Mean\tFlags\n"
            + "1\tP0\t1024\t16\t256\t16\t0\n1\tP1\t64\t16\t16\t16\t0\n1\tP2\t100\t16\t100\t16\t-100\n";

    @Test
    public void genePixReadsBothChannelsAndDropsFlaggedSpots() throws Exception {
        Map<String, double[]> gp = stored(run("GenePix", "gp", GENEPIX));
        assertEquals(2, gp.size());
        check(gp, "P0", 10, 8);
        check(gp, "P1", 6, 4);
    }

    @Test
    public void genePixSingleChannelReadsTheRedChannel() throws Exception {
        // Only the F635 column is stored: 1024 and 64 give 10 and 6.
        Map<String, double[]> gs = stored(run("Genepix Single Channel", "gs", GENEPIX));
        check(gs, "P0", 10);
        check(gs, "P1", 6);
    }

    @Test
    public void agilentDualChannelMasksTheFlaggedChannel() throws Exception {
        // P0's r 1024 and g 256 give 10 and 8, so r is the first channel. P2's g is flagged
        // saturated, so only its second channel is emptied and r 16 still gives 4.
        Map<String, double[]> fd = stored(run("Agilent FE", "fd", "FEPARAMS\tScan\nFEATURES\tProbeName\t"
                + "gProcessedSignal\trProcessedSignal\tgIsSaturated\trIsSaturated\tgIsFeatNonUnifOL\trIsFeatNonUnifOL\n"
                + "DATA\tP0\t256\t1024\t0\t0\t0\t0\nDATA\tP1\t64\t16\t0\t0\t0\t0\nDATA\tP2\t64\t16\t1\t0\t0\t0\n"));
        check(fd, "P0", 10, 8);
        check(fd, "P1", 4, 6);
        assertEquals(4, fd.get("P2")[0], 1e-5);
        assertTrue(Double.isNaN(fd.get("P2")[1]));
    }

    /** An ImaGene file of spots P0, P1, ...: flag, then the signal/background columns of each row. */
    private static String imaGene(String columns, double[][] rows) {
        StringBuilder text = new StringBuilder("Begin Header\nEnd Header\nBegin Raw Data\n"
                + "Field\tMeta Row\tMeta Column\tRow\tColumn\tGene ID\tFlag\t" + columns + "\n");
        for (int i = 0; i < rows.length; i++) {
            // Every spot sits in meta row and column 1; rows[i][0] is written as the flag, and the
            // rest of the row follows the given columns.
            text.append("A\t1\t1\t").append(i + 1).append("\t1\tP").append(i).append("\t").append((int) rows[i][0]);
            for (int j = 1; j < rows[i].length; j++)
                text.append("\t").append(rows[i][j]);
            text.append("\n");
        }
        return text.toString();
    }

    private static final String SIGNAL = "Signal Mean\tBackground Median";

    @Test
    public void imaGeneSingleChannelMasksFlaggedSpots() throws Exception {
        Map<String, double[]> is = stored(run("ImaGene Single Channel", "is",
                imaGene(SIGNAL, new double[][] {{0, 1024, 16}, {0, 256, 16}, {1, 64, 16}})));
        check(is, "P0", 10);
        check(is, "P1", 8);
        assertTrue(Double.isNaN(is.get("P2")[0]));
    }

    @Test
    public void imaGeneDualChannelTypesReadBothSignals() throws Exception {
        Map<String, double[]> sf = stored(run("ImaGene Single File", "sf", imaGene(
                "Signal Mean 1\tBackground Median 1\tSignal Mean 2\tBackground Median 2",
                new double[][] {{0, 1024, 16, 64, 16}, {0, 256, 16, 512, 16}, {3, 64, 16, 64, 16}})));
        check(sf, "P0", 10, 6);
        check(sf, "P1", 8, 9);
        // Flag 3 is among the default flags removed.
        assertTrue(Double.isNaN(sf.get("P2")[0]));

        Map<String, String> files = new HashMap<String, String>();
        // The same spots split over two files, one per channel, must give the same pairs as the
        // single-file type.
        files.put("Channel 1", fixture.write("c1.txt", imaGene(SIGNAL, new double[][] {{0, 1024, 16}, {0, 256, 16}})).getPath());
        files.put("Channel 2", fixture.write("c2.txt", imaGene(SIGNAL, new double[][] {{0, 64, 16}, {0, 512, 16}})).getPath());
        Map<String, double[]> im = stored(run("ImaGene", "im", files, registry.getOrNull("ImaGene")));
        check(im, "P0", 10, 6);
        check(im, "P1", 8, 9);
    }

    @Test
    public void customDualChannelTypesReadTheirExperimentAndControlColumns() throws Exception {
        Map<String, String> row = new HashMap<String, String>();
        row.put(CustomDataTypes.DATA_TYPE_KEY, "My Dual");
        row.put(CustomDataTypes.PROBE_KEY, "ID");
        row.put(CustomDataTypes.EXPERIMENT_SIGNAL_KEY, "Exp");
        row.put(CustomDataTypes.CONTROL_SIGNAL_KEY, "Ctl");
        row.put(CustomDataTypes.HEADER_STARTS_KEY, "ID");
        Map<String, String> files = new HashMap<String, String>();
        // The notes line comes before the "ID" header and is skipped. Exp and Ctl are logged: 1024
        // and 16 give 10 and 4, and 4 and 64 give 2 and 6.
        files.put("File", fixture.write("cd.txt", "notes\nID\tExp\tCtl\nP0\t1024\t16\nP1\t4\t64\n").getPath());
        Map<String, double[]> cd = stored(run("My Dual", "cd", files,
                new DualChannelSettings(row, CustomDataTypes.DATA_TYPE_KEY)));
        check(cd, "P0", 10, 4);
        check(cd, "P1", 2, 6);
    }
    /** A GCOS (XDA) expression CHP file of the given detection codes and signals. */
    private File chp(String name, int[] detection, float[] signals) throws Exception {
        // Builds a little-endian byte layout: header integers and shorts including the probe set
        // count, five one-byte strings each after its length, more header fields, then per probe
        // set a detection byte and two floats, the second being the signal. At 9 bytes per probe
        // set after a 70-byte header, the 1024-byte buffer holds at most 106 probe sets.
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(65).putInt(12).putShort((short) 2).putShort((short) 2).putInt(signals.length).putInt(0).putInt(0);
        for (int i = 0; i < 5; i++)
            b.putInt(1).put((byte) 'x');
        b.putInt(0).putInt(0).putInt(0).putFloat(0).put((byte) 0).putInt(9);
        for (int i = 0; i < signals.length; i++)
            b.put((byte) detection[i]).putFloat(0.01f).putFloat(signals[i]);
        File file = new File(fixture.folder.getRoot(), name + ".chp");
        FileOutputStream out = new FileOutputStream(file);
        // Only the bytes written, up to the buffer's position, go into the file.
        out.write(b.array(), 0, b.position());
        out.close();
        return file;
    }

    @Test
    public void affymetrixChpTakesItsProbeSetNamesFromTheArrayTypesPsiFile() throws Exception {
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", chp("ch", new int[] {0, 2, 0}, new float[] {250, 90, 1000}).getPath());
        File psi = new File(ArrayType.arrayTypesDir + File.separator + Project.MRNA_TYPE + File.separator
                + fixture.arrayType, "probesets.psi");
        // The index-to-name lines give the CHP's three unnamed signals their names P0, P1 and P2.
        fixture.write(psi, "#Probe Sets=3\n0\tP0\t11\n1\tP1\t11\n2\tP2\t11\n");
        try {
            Map<String, double[]> ch = stored(run("Affymetrix CHP", "ch", files, registry.getOrNull("Affymetrix CHP")));
            // CHP signals are stored as given, not logged: 250 and 1000.
            check(ch, "P0", 250);
            check(ch, "P2", 1000);
            // Absent calls are flagged by default.
            assertTrue(ch.get("P1") == null || Double.isNaN(ch.get("P1")[0]));
        } finally {
            psi.delete();
        }
    }
    /** A text CEL file of 2 x 6 cells: probe cells at even y, their mismatch cells at y + 1. */
    private File cel(String name, String chip, double... probes) throws Exception {
        StringBuilder text = new StringBuilder("[CEL]\nVersion=3\n\n[HEADER]\nCols=2\nRows=6\n"
                + "DatHeader=[0..1]  x:CLS=2 RWS=6 XIN=3 YIN=3 VE=17 2.0 01/01/01 " + chip + ".1sq  6\n\n"
                + "[INTENSITY]\nNumberCells=12\nCellHeader=X\tY\tMEAN\tSTDV\tNPIXELS\n");
        for (int i = 0; i < probes.length; i++) {
            // Probe i sits at x = i % 2 and y = 2 * (i / 2): probes 0 to 5 land at (0,0), (1,0),
            // (0,2), (1,2), (0,4) and (1,4), the same cells the sequence file lists.
            int x = i % 2, y = 2 * (i / 2);
            text.append(x).append('\t').append(y).append('\t').append(probes[i]).append("\t1\t9\n");
            // The mismatch cells hold 20 + 3i, that is 20 to 35, well below every probe intensity.
            text.append(x).append('\t').append(y + 1).append('\t').append(20 + 3 * i).append("\t1\t9\n");
        }
        return fixture.write(name + ".CEL", text.toString());
    }

    @Test
    public void affymetrixCelSummarizesTheProbesOfEachProbeSet() throws Exception {
        // The chip name is the part of the array type after its first '/', and it is written into
        // the CEL's DatHeader line.
        String chip = fixture.arrayType.substring(fixture.arrayType.indexOf('/') + 1);
        File typeDir = new File(ArrayType.arrayTypesDir + File.separator + Project.MRNA_TYPE + File.separator
                + fixture.arrayType);
        File sequences = fixture.write(new File(typeDir, "sequences.txt"), "Probe Set Name\tProbe X\tProbe Y\tProbe Sequence\n"
                + "PS1\t0\t0\tACGTA\nPS1\t1\t0\tCCGTT\nPS1\t0\t2\tGAGTC\nPS2\t1\t2\tTTGCA\nPS2\t0\t4\tACCCA\nPS2\t1\t4\tGGGTA\n");
        File affymetrix = new File(ArrayType.arrayTypesDir + File.separator + Project.MRNA_TYPE, "Affymetrix");
        affymetrix.mkdirs();
        StringBuilder weights = new StringBuilder("Position\tA\tC\tG\tT\n");
        // One weight row per position 1 to 5, matching the five-base sequences; only C's weight
        // changes with position.
        for (int p = 1; p <= 5; p++)
            weights.append(p).append("\t0.1\t").append(0.2 * p).append("\t0.3\t0.5\n");
        File affinities = fixture.write(new File(affymetrix, "affinities.txt"), weights.toString());
        try {
            Map<String, String> files = new HashMap<String, String>();
            files.put("File", cel("ce", chip, 100, 120, 110, 2000, 2200, 2100).getPath());
            Map<String, double[]> ce = stored(run("Affymetrix CEL", "ce", files, registry.getOrNull("Affymetrix CEL")));
            // About log2 of the median perfect-match intensity less the background under the lowest
            // cell (19): log2(91) and log2(2081).
            assertEquals(2, ce.size());
            // PS1's median of 100, 120 and 110 is 110, less 19 gives 91, log2 6.51. PS2's 2100
            // gives 2081, log2 11.02. The 0.15 tolerance allows for the summary landing only near
            // these.
            assertEquals(6.51, ce.get("PS1")[0], 0.15);
            assertEquals(11.02, ce.get("PS2")[0], 0.15);
        } finally {
            // The files go first, because File.delete removes a directory only when it is empty.
            sequences.delete();
            affinities.delete();
            affymetrix.delete();
        }
    }
}
