/*
 * Runs the normalization and replicate-combining steps of two-channel types from start to finish.
 * Each test writes a tiny vendor file, registers it as an array in the fixture's project,
 * processes it with the chosen step options, then reads back the stored pair of values per probe.
 * The run helper is the only path from settings to stored values. Expected numbers are worked out
 * as log2 of the written signals. Control-probe exclusion and the refusal of a file that lacks a
 * needed column are checked the same way.
 */
package bd.norvitia.operations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.norvitia.ArrayStore;
import app.norvitia.ArrayType;
import app.norvitia.ExpressionFixture;
import app.norvitia.Project;
import app.norvitia.settings.BaseArraySettings;
import app.norvitia.settings.DefaultSettings;
import app.ui.NullTaskMonitor;
import app.util.AppException;
import app.util.Triple;
import bd.norvitia.settings.fe.AgilentFeDualChannelSettings;
import bd.norvitia.settings.gp.GenePixDualChannelSettings;
import bd.norvitia.settings.imagene.ImaGeneSingleFileSettings;
import norvitia.analysis.ProbeGroupReader;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

/**
 * The normalization and combine-replicates steps of the two-channel types, run the way the array
 * panel runs them; the channels are log2 values when the steps see them.
 */
public class DualChannelOperationsTest {

    @Rule
    public ExpressionFixture fixture = new ExpressionFixture();

    /** Runs a type with the given step options on one file; the stored values per probe. */
    private Map<String, double[]> run(BaseArraySettings settings, String normalization, String combine, String text)
            throws Exception {
        // Both options are set on the settings object before createProcess is called below, so the
        // process runs with these choices.
        settings.getOption("Normalization").setOperation(normalization);
        settings.getOption(DefaultSettings.COMBINE_REPLICATES_KEY).setOperation(combine);
        // Names a0, a1, ... come from the current array count, so several runs in one test, such
        // as the three in the Lowess test, never clash on file or array name.
        String name = "a" + fixture.project.getArrays().size();
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", fixture.write(name + ".txt", text).getPath());
        files.put(ArrayStore.CHANNEL_1_SAMPLE_KEY, "S-" + name);
        files.put(ArrayStore.CHANNEL_2_SAMPLE_KEY, "C-" + name);
        fixture.project.addArray(fixture.spec(name, settings.getTypeName(), files, "A"));
        ArrayStore array = fixture.project.findArray(name);
        settings.createProcess().processAll(Arrays.asList(array), new NullTaskMonitor());
        // The reader returns probe names with first- and second-channel values in parallel arrays;
        // the LinkedHashMap keeps the order it returned them in.
        Triple<String[], float[], float[]> values = ProbeGroupReader.loadWithBaseline(array);
        Map<String, double[]> map = new LinkedHashMap<String, double[]>();
        for (int i = 0; i < values.first.length; i++)
            map.put(values.first[i], new double[] {values.second[i], values.third[i]});
        return map;
    }

    /** A GenePix file of the given probes and their red and green signals (no background). */
    private static String genePix(String[] probes, double[] red, double[] green) {
        // Background columns are written as 0, so with no step each channel stores log2 of the
        // given signal; for example, red 16 gives 4.
        StringBuilder text = new StringBuilder("ATF\t1.0\n2\t5\nType=GenePix Results 3\n\"Creator=x\"\n"
                + "Block\tID\tF635 Mean\tB635 Mean\tF532 Mean\tB532 Mean\tFlags\n");
        for (int i = 0; i < probes.length; i++)
            text.append("1\t").append(probes[i]).append('\t').append(red[i]).append("\t0\t").append(green[i]).append("\t0\t0\n");
        return text.toString();
    }

    private static void check(Map<String, double[]> values, String probe, double first, double second) {
        // JUnit counts NaN as equal to NaN, so a flagged channel can be expected as NaN; a probe
        // missing from the map gives null and fails.
        assertArrayEquals(probe, new double[] {first, second}, values.get(probe), 1e-5);
    }

    @Test
    public void lowessAndPercentileNormalizeTheLog2Channels() throws Exception {
        // log2 channels (4,6) (4,7) (4,9) and a spot whose second channel is flagged: the log ratio
        // is 8 less the sum, so the fitted trend takes it all out and both channels end at half
        // the sum; the flagged spot takes no part and stays empty.
        String text = "FEPARAMS\tScan\nFEATURES\tProbeName\tgProcessedSignal\trProcessedSignal\tgIsSaturated\t"
                + "rIsSaturated\tgIsFeatNonUnifOL\trIsFeatNonUnifOL\nDATA\tP0\t64\t16\t0\t0\t0\t0\n"
                + "DATA\tP1\t128\t16\t0\t0\t0\t0\nDATA\tP2\t256\t16\t1\t0\t0\t0\nDATA\tP3\t512\t16\t0\t0\t0\t0\n";
        // The first stored channel comes from the r columns and the second from g: P0's r 16 and g
        // 64 are log2 4 and 6.
        Map<String, double[]> lowess = run(new AgilentFeDualChannelSettings(), "Lowess", "None", text);
        check(lowess, "P0", 5, 5);
        check(lowess, "P1", 5.5, 5.5);
        check(lowess, "P3", 6.5, 6.5);
        check(lowess, "P2", Double.NaN, Double.NaN);
        // Agilent FE sets no subgrids: Subgrid Lowess fits the whole array.
        Map<String, double[]> subgrid = run(new AgilentFeDualChannelSettings(), "Subgrid Lowess", "None", text);
        // NaN entries, such as P2's, also compare equal here, so the flagged spot must be empty in
        // both runs.
        for (String probe : lowess.keySet())
            assertArrayEquals(probe, lowess.get(probe), subgrid.get(probe), 1e-9);
        // Each channel is divided by its own value at the 0.5 quantile of its present values: 4 and 7.
        Map<String, double[]> percentile = run(new AgilentFeDualChannelSettings(), "Percentile Normalization", "None", text);
        // P0's channels 4 and 6 over the quantiles 4 and 7 give 1 and 6/7; P3's 4 and 9 give 1 and
        // 9/7.
        check(percentile, "P0", 1, 6 / 7.0);
        check(percentile, "P3", 1, 9 / 7.0);
    }

    /** An ImaGene single file: per spot its meta row (subgrid), then both channels' signals. */
    private static String imaGene(double[][] spots) {
        StringBuilder text = new StringBuilder("Begin Header\nEnd Header\nBegin Raw Data\nField\tMeta Row\t"
                + "Meta Column\tRow\tColumn\tGene ID\tFlag\tSignal Mean 1\tBackground Median 1\t"
                + "Signal Mean 2\tBackground Median 2\n");
        for (int i = 0; i < spots.length; i++)
            text.append("A\t").append((int) spots[i][0]).append("\t1\t").append(i + 1).append("\t1\tP").append(i)
                    .append("\t0\t").append(spots[i][1]).append("\t0\t").append(spots[i][2]).append("\t0\n");
        return text.toString();
    }

    @Test
    public void subgridLowessFitsEachSubgridOnItsOwn() throws Exception {
        // Log ratio 1 throughout subgrid 1, 3 throughout subgrid 2.
        String text = imaGene(new double[][] {{1, 8, 4}, {1, 32, 16}, {1, 256, 128}, {2, 64, 8}, {2, 128, 16},
                {2, 1024, 128}});
        Map<String, double[]> subgrid = run(new ImaGeneSingleFileSettings(), "Subgrid Lowess", "None", text);
        // Each value is half the pair's log sum. For example, P3 (64, 8) is (6 + 3) / 2 = 4.5:
        // taking out a ratio that is constant within a subgrid leaves both channels at their mean.
        double[] halfSums = {2.5, 4.5, 7.5, 4.5, 5.5, 8.5};
        for (int i = 0; i < halfSums.length; i++)
            check(subgrid, "P" + i, halfSums[i], halfSums[i]);
        // Over the whole array the step between the subgrids stays in part.
        Map<String, double[]> lowess = run(new ImaGeneSingleFileSettings(), "Lowess", "None", text);
        // P3's ratio of 3 only drops to 2 while its mean of 4.5 is kept, giving 5.5 and 3.5.
        check(lowess, "P3", 5.5, 3.5);
        // A file without a column of the pair is refused, naming what it lacks.
        try {
            // Renaming one header leaves only that column missing, so the message lists it alone;
            // with both steps None, the refusal comes from the missing column.
            run(new ImaGeneSingleFileSettings(), "None", "None", text.replace("Background Median 2", "Other"));
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(
                    "Missing column(s) [Background Median 2] of data type \"ImaGene Single File\""));
        }
    }

    @Test
    public void replicatesAreCombinedByTheirMeanOrMedian() throws Exception {
        // P1's spots, not adjacent: log2 4, 5 and 9 on the first channel, 4 on the second.
        String text = genePix(new String[] {"P1", "P0", "P1", "P1"}, new double[] {16, 2, 32, 512},
                new double[] {16, 8, 16, 16});
        Map<String, double[]> mean = run(new GenePixDualChannelSettings(), "None", "Mean", text);
        // P1's three spots fold into one entry, leaving two probes. Their first channel gives a
        // mean of (4 + 5 + 9) / 3 = 6 and a median of 5; the 9 makes the two results differ.
        assertEquals(2, mean.size());
        check(mean, "P1", 6, 4);
        check(mean, "P0", 1, 3);
        check(run(new GenePixDualChannelSettings(), "None", "Median", text), "P1", 5, 4);
    }

    @Test
    public void controlProbesOfTheArrayTypeAreLeftOut() throws Exception {
        // "*" patterns match anywhere, others the whole name; both ignore case.
        File controls = fixture.write(new File(ArrayType.arrayTypesDir + File.separator + Project.MRNA_TYPE
                + File.separator + fixture.arrayType, "controls.txt"), "Controls\nP\np2\n*5\n");
        try {
            Map<String, double[]> values = run(new GenePixDualChannelSettings(), "None", "None", genePix(
                    new String[] {"P0", "P2", "P3", "P5"}, new double[] {2, 4, 8, 16}, new double[] {2, 2, 2, 2}));
            // "P" matches no whole name here, "p2" removes P2 whatever its case, and "*5" removes
            // P5, leaving P0 and P3.
            assertEquals(2, values.size());
            check(values, "P0", 1, 1);
            // P3's red 8 is log2 3 and its green 2 is 1.
            check(values, "P3", 3, 1);
        } finally {
            controls.delete();
        }
    }
}
