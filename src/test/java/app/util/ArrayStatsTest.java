/*
 * Checks the static helpers of ArrayStats on small arrays whose answers can be worked by hand,
 * plus one failure case of ArrayUtils.writeTable. The tests share no state.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.Test;

public class ArrayStatsTest {

    @Test
    public void medianAndMadSigmaOfTheMain() {
        double[] test = {1, 2, 3, 4, 5};
        assertEquals(3, ArrayStats.median(test), 0);
        // The median is 3, and the absolute deviations {2, 1, 0, 1, 2} have a median of 1, which
        // scaled by 1.4826 gives the expected sigma.
        assertEquals(1.4826, ArrayStats.madSigma(test), 1e-12);
    }

    @Test
    public void medianAveragesTheMiddlePairAndLeavesTheInputUnsorted() {
        double[] values = {4, 1, 3, 2};
        // Sorted, the values are 1, 2, 3, 4, so the middle pair 2 and 3 averages 2.5; the array
        // itself must keep its original order.
        assertEquals(2.5, ArrayStats.median(values), 0);
        assertArrayEquals(new double[]{4, 1, 3, 2}, values, 0);
        assertTrue(Double.isNaN(ArrayStats.median(new double[0])));
    }

    @Test
    public void varianceUsesTheSampleDivisor() {
        // The deviations from the mean 2 square to 1, 0 and 1; their sum of 2 divided by n - 1 = 2
        // gives 1.
        assertEquals(1, ArrayStats.variance(new double[]{1, 2, 3}), 1e-12);
        assertTrue(Double.isNaN(ArrayStats.variance(new double[0])));
    }

    @Test
    public void runningMedianTakesTheMedianOfEachFullWindow() {
        // With 1 as the argument, indices 1 to 5 are the centres of full three-value windows:
        // {5,1,4} gives 4, {1,4,2} gives 2, then {4,2,3}, {2,3,9} and {3,9,0} each give 3.
        double[] m = ArrayStats.runningMedian(new double[]{5, 1, 4, 2, 3, 9, 0}, 1);
        assertArrayEquals(new double[]{4, 2, 3, 3, 3}, java.util.Arrays.copyOfRange(m, 1, 6), 0);
    }

    @Test
    public void sortedIndexSearchesFindTheNeighbouringEntries() {
        int[] sorted = {2, 4, 4, 8};
        // 5 lies between the 4 at index 2 and the 8 at index 3; below the first entry the floor is
        // 0, and above the last entry both searches give the last index, 3.
        assertEquals(2, ArrayStats.floorIndex(sorted, 5));
        assertEquals(3, ArrayStats.ceilingIndex(sorted, 5));
        assertEquals(0, ArrayStats.floorIndex(sorted, 1));
        assertEquals(3, ArrayStats.ceilingIndex(sorted, 9));
        assertEquals(3, ArrayStats.floorIndex(sorted, 9));
    }

    @Test
    public void histogramSpreadsValuesOverEveryBin() {
        // Four bins of width 2.5 over 0 to 10 hold {0,2}, {3,4}, {6,7} and {8,10}, so the top
        // value 10 counts in the last bin.
        assertArrayEquals(new int[]{2, 2, 2, 2},
                ArrayStats.histogram(new double[]{0, 2, 3, 4, 6, 7, 8, 10}, 0, 10, 4));
    }

    @Test(expected = UncheckedIOException.class)
    public void writeTableFailsWhenItsFileCannotBeOpened() throws IOException {
        // A plain file is created and then used as a parent folder, so the output path cannot be
        // opened and the IOException must arrive wrapped as UncheckedIOException.
        File notAFolder = File.createTempFile("table", ".txt");
        notAFolder.deleteOnExit();
        ArrayUtils.writeTable(new Object[][]{{"a"}}, new double[][]{{1}}, new File(notAFolder, "t.txt").getPath());
    }
}
