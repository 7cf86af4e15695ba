/*
 * Runs the single-channel import path of several data types on tiny files and checks the log2
 * values stored per probe. Each test writes a file, adds it to the fixture project through spec
 * and add, processes it with its type's settings through createProcess().processAll, and reads the
 * first channel back with stored. Besides parsing each format, it covers masked flagged spots,
 * refused files, one bad array failing a whole load, and quantile and percentile normalization.
 */
package bd.norvitia.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.bratetix.FileSpec;
import app.framework.license.LicenseManager2;
import app.nexus.ProjectFixture;
import app.norvitia.ArrayStore;
import app.norvitia.ExpressionFixture;
import app.norvitia.settings.IlluminaProbeSettings;
import app.norvitia.settings.RmaExpressSettings;
import app.ui.NullTaskMonitor;
import app.util.AppException;
import app.util.Triple;
import bd.norvitia.settings.custom.CustomDataTypes;
import bd.norvitia.settings.custom.SingleChannelSettings;
import bd.norvitia.settings.fe.AgilentFeSingleChannelSettings;
import norvitia.analysis.ProbeGroupReader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

public class ArrayImportTest {

    @Rule
    public ExpressionFixture fixture = new ExpressionFixture();

    private static final double LOG2 = Math.log(2);

    private ArrayStore add(FileSpec spec) {
        fixture.project.addArray(spec);
        // The store is fetched back from the project by the spec's name, so the test checks the
        // project's own array.
        return fixture.project.findArray(spec.name);
    }

    private FileSpec spec(String name, String type, String file, String text) throws Exception {
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", fixture.write(file, text).getPath());
        // Only channel 1 gets a sample, because every type in these tests has one channel.
        files.put(ArrayStore.CHANNEL_1_SAMPLE_KEY, "S-" + name);
        return fixture.spec(name, type, files, "A");
    }

    /**
     * Only the first channel is kept. A probe the reader omits gives null from get, which is why
     * the flagged-spot checks accept either null or NaN.
     */
    private static Map<String, Double> stored(ArrayStore array) {
        Triple<String[], float[], float[]> values = ProbeGroupReader.loadWithBaseline(array);
        Map<String, Double> map = new HashMap<String, Double>();
        for (int i = 0; i < values.first.length; i++)
            map.put(values.first[i], (double) values.second[i]);
        return map;
    }

    @Test
    public void agilentReadsTheProcessedSignalAndMasksFlaggedSpots() throws Exception {
        // P0's 1024 is log2 10 and P2's 256 is 8; P1 is flagged saturated; P2's empty last field
        // still counts as unflagged.
        ArrayStore array = add(spec("fe", ExpressionFixture.AGILENT, "fe.txt", "FEPARAMS\tScan\n"
                + "FEATURES\tProbeName\tgProcessedSignal\tgIsSaturated\tgIsFeatNonUnifOL\n"
                + "DATA\tP0\t1024\t0\t0\nDATA\tP1\t4096\t1\t0\nDATA\tP2\t256\t0\t\n"));
        AgilentFeSingleChannelSettings settings = new AgilentFeSingleChannelSettings();
        // With no normalization, the stored values are plain log2 of the signals and can be
        // checked directly.
        settings.getOption("Normalization").setOperation("None");
        settings.createProcess().processAll(Arrays.asList(array), new NullTaskMonitor());

        assertTrue(array.hasResults());
        Map<String, Double> values = stored(array);
        assertEquals(10, values.get("P0"), 1e-5);
        assertEquals(8, values.get("P2"), 1e-5);
        assertTrue(values.get("P1") == null || values.get("P1").isNaN());
    }

    @Test
    public void agilentWithoutAProcessedSignalIsRefused() throws Exception {
        // The file has gMeanSignal instead of gProcessedSignal, so processing must fail with a
        // message naming the processed signal.
        ArrayStore array = add(spec("fe", ExpressionFixture.AGILENT, "fe.txt",
                "FEATURES\tProbeName\tgMeanSignal\tgIsSaturated\tgIsFeatNonUnifOL\nDATA\tP0\t1\t0\t0\n"));
        try {
            new AgilentFeSingleChannelSettings().createProcess().processAll(Arrays.asList(array), new NullTaskMonitor());
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage().contains("processed signal"));
        }
    }

    @Test
    public void illuminaReadsTheChosenSignalOfItsArrayFromTheProbeProfile() throws Exception {
        // Only ill.AVG_Signal belongs to array "ill": 64 and 16 give 6 and 4. The MAX_Signal
        // column and the other array's column are ignored.
        String text = "[Header]\nVersion\t1\n[Sample Probe Profile]\n"
                + "ProbeID\till.AVG_Signal\till.MAX_Signal\tother.AVG_Signal\n"
                + "P0\t64\t128\t1\nP1\t16\t32\t1\n";
        ArrayStore array = add(spec("ill", IlluminaProbeSettings.ILLUMINA_NAME, "ill.txt", text));
        IlluminaProbeSettings settings = new IlluminaProbeSettings();
        settings.createProcess().processAll(Arrays.asList(array), new NullTaskMonitor());
        Map<String, Double> values = stored(array);
        assertEquals(6, values.get("P0"), 1e-5);
        assertEquals(4, values.get("P1"), 1e-5);

        // The same text under array name "none" has no none.AVG_Signal column, so its processing
        // is refused with a message naming that column and array.
        ArrayStore missing = add(spec("none", IlluminaProbeSettings.ILLUMINA_NAME, "none.txt", text));
        try {
            settings.createProcess().processAll(Arrays.asList(missing), new NullTaskMonitor());
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage().contains("AVG_Signal column for array \"none\""));
        }
    }

    @Test
    public void customTypesReadTheirProbeAndSignalColumnsAfterTheHeaderLine() throws Exception {
        Map<String, String> row = new HashMap<String, String>();
        row.put(CustomDataTypes.DATA_TYPE_KEY, "My Custom");
        row.put(CustomDataTypes.PROBE_KEY, "ID");
        row.put(CustomDataTypes.EXPERIMENT_SIGNAL_KEY, "Signal");
        // Lines before the one starting with "ID" are skipped, so "scanner notes" is not taken as
        // the header.
        row.put(CustomDataTypes.HEADER_STARTS_KEY, "ID");
        SingleChannelSettings settings = new SingleChannelSettings(row, CustomDataTypes.DATA_TYPE_KEY);
        settings.getOption("Normalization").setOperation("None");
        ArrayStore array = add(spec("cu", "My Custom", "cu.txt",
                "scanner notes\nID\tSignal\tOther\nP0\t32\tx\n\t7\tx\nP1\t2\tx\n"));
        settings.createProcess().processAll(Arrays.asList(array), new NullTaskMonitor());
        Map<String, Double> values = stored(array);
        // The row with an empty probe name is dropped, leaving P0 (32, log2 5) and P1 (2, log2 1);
        // the Other column is ignored.
        assertEquals(2, values.size());
        assertEquals(5, values.get("P0"), 1e-5);
        assertEquals(1, values.get("P1"), 1e-5);
    }

    @Test
    public void rmaResultsReadTheColumnOfTheirArrayAndNotOneItsNameStarts() throws Exception {
        ArrayStore array = add(spec("a1", RmaExpressSettings.RMA_RESULTS_NAME, "rma.txt",
                "#RMAExpress\nProbe\ta10\ta1\nP0\t2\t5\nP1\t3\t6\n"));
        new RmaExpressSettings().createProcess().processAll(Arrays.asList(array), new NullTaskMonitor());
        Map<String, Double> values = stored(array);
        assertEquals(5, values.get("P0"), 1e-5);
        assertEquals(6, values.get("P1"), 1e-5);
    }

    @Test
    public void aBadArrayAmongGoodOnesLeavesNoArrayProcessed() throws Exception {
        fixture.addFourArrays();
        // This file has no FEATURES line, so it cannot be read.
        add(spec("bad", ExpressionFixture.AGILENT, "bad.txt", "FEPARAMS\tScan\nno features\n"));
        // loadSamples runs under a checked-out licence; the no-argument checkOut in the finally
        // block returns it whether or not the load fails.
        ProjectFixture.checkOut(LicenseManager2.ANY);
        try {
            fixture.loadSamples();
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage().contains("bad.txt"));
        } finally {
            ProjectFixture.checkOut();
        }
        // None of the arrays, not even the four good ones, keeps results, and the project is left
        // unpaired.
        for (ArrayStore array : fixture.project.getArrays())
            assertFalse(array.getArrayName(), array.hasResults());
        assertFalse(fixture.project.isPaired());
    }

    @Test
    public void quantileNormalizationGivesEveryArrayTheSameDistribution() throws Exception {
        fixture.addFourArrays();
        // Normalization is left at the settings' default here.
        new AgilentFeSingleChannelSettings().createProcess().processAll(fixture.project.getArrays(), new NullTaskMonitor());
        float[] first = null;
        for (ArrayStore array : fixture.project.getArrays()) {
            // The sort works on a copy, so the reader's array keeps its probe order.
            float[] values = ProbeGroupReader.loadWithBaseline(array).second.clone();
            Arrays.sort(values);
            if (first == null)
                first = values;
            assertArrayEquals(first, values, 1e-4f);
        }
        // Group A keeps its high first probe after the normalization.
        assertTrue(stored(fixture.project.findArray("a1")).get("P0") > stored(fixture.project.findArray("a3")).get("P0"));
    }

    @Test
    public void percentileNormalizationDividesByTheChosenQuantile() throws Exception {
        ArrayStore array = add(spec("fe", ExpressionFixture.AGILENT, "fe.txt", "FEATURES\tProbeName\tgProcessedSignal\t"
                + "gIsSaturated\tgIsFeatNonUnifOL\nDATA\tP0\t100\t0\t0\nDATA\tP1\t400\t0\t0\nDATA\tP2\t1600\t0\t0\n"));
        AgilentFeSingleChannelSettings settings = new AgilentFeSingleChannelSettings();
        settings.getOption("Normalization").setOperation("Percentile Normalization");
        settings.createProcess().processAll(Arrays.asList(array), new NullTaskMonitor());
        Map<String, Double> values = stored(array);
        assertEquals(-2, values.get("P0"), 1e-5);
        assertEquals(0, values.get("P1"), 1e-5);
        assertEquals(2, values.get("P2"), 1e-5);
    }
}
