/*
 * Checks the matrix views over a DenseMatrix. Column selection by keys and SubMatrix by indices
 * can be stacked on each other. StandardizedMatrix and AggregatedMatrix give row-wise transforms,
 * and TransposedMatrix swaps rows and columns. VectorMath's distance helpers report progress to an
 * InputField and can be cancelled through it. Each view is read through its row, column and value
 * accessors, checking both keys and values.
 */
package app.math.datamatrix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.math.clustering.EuclideanDistance;
import app.ui.InputField;
import app.ui.UiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class MatrixViewsTest {

    /**
     * Three probes by three samples, with values 1..9 in row order.
     */
    private static DenseMatrix<String, String> probes() {
        return new DenseMatrix<String, String>(Arrays.asList("p1", "p2", "p3"), Arrays.asList("a", "b", "c"),
                new double[][] { { 1, 2, 3 }, { 4, 5, 6 }, { 7, 8, 9 } });
    }

    @Test
    public void selectionsKeepKeyOrderSkipUnknownKeysAndReadTheBaseMatrix() {
        // Enabled samples as SampleModel selects them; "x" has no column and is left out.
        Matrix<String, String> samples = probes().selectColumnsByKeys(Arrays.asList("c", "x", "a"));
        assertEquals(Arrays.asList("c", "a"), samples.columnKeys());
        // Row p2 read in the selected column order c, a gives 6, 4.
        assertArrayEquals(new double[] { 6, 4 }, samples.getRow(1).toArray(), 0);

        // Checked probes of that selection, all of its columns (null), as ComparisonTask takes them.
        Matrix<String, String> checked = new SubMatrix<String, String>(samples, new int[] { 2, 0 }, null);
        assertEquals(Arrays.asList("p3", "p1"), checked.rowKeys());
        assertEquals(Arrays.asList("c", "a"), checked.columnKeys());
        // Column 1 of the view is "a", read for rows p3 and p1.
        assertArrayEquals(new double[] { 7, 1 }, checked.getColumn(1).toArray(), 0);
        assertEquals(2, checked.columnVectors().size());
    }

    @Test
    public void rowTransformsOfTheHeatMap() {
        DenseMatrix<String, String> raw = new DenseMatrix<String, String>(Arrays.asList("r1", "r2", "r3"),
                Arrays.asList("a", "b"), new double[][] { { 1, 3 }, { 4, 4 }, { 2, Double.NaN } });

        StandardizedMatrix<String, String> z = new StandardizedMatrix<String, String>(raw, true);
        // Row {1, 3} has mean 2 and deviations of 1; giving -1 and 1 needs a spread of 1, which
        // dividing the squared deviations by n (2) gives.
        assertArrayEquals(new double[] { -1, 1 }, z.getRow(0).toArray(), 1e-12);
        // A constant row stays 0; a missing value is replaced by 0.
        assertArrayEquals(new double[] { 0, 0 }, z.getRow(1).toArray(), 0);
        assertEquals(0, z.getValue(2, 1), 0);
        // The underlying value is the raw 3, not the standardized 1.
        assertEquals(3, z.getUnderlyingValue(0, 1), 0);

        AggregatedMatrix<String, String> centered = new AggregatedMatrix<String, String>(raw, false);
        // Centring subtracts the row mean but does not scale, and a missing value stays NaN,
        // unlike in the standardized view.
        assertArrayEquals(new double[] { -1, 1 }, centered.getRow(0).toArray(), 0);
        assertEquals(Double.NaN, centered.getValue(2, 1), 0);
    }

    @Test
    public void transposedSamplesBecomeRows() {
        TransposedMatrix<String, String> t = TransposedMatrix.transpose(probes());
        assertEquals(Arrays.asList("a", "b", "c"), t.rowKeys());
        assertEquals(Arrays.asList("p1", "p2", "p3"), t.columnKeys());
        // Row 0 is sample "a" and column 1 is probe p2, so the value is raw (p2, a) = 4.
        assertEquals(4, t.getValue(0, 1), 0);
        assertArrayEquals(new double[] { 2, 5, 8 }, t.rowVectors().get(1).toArray(), 0);
        assertArrayEquals(new double[] { 7, 8, 9 }, t.columnVectors().get(2).toArray(), 0);
        Matrix<String, String> sel = t.selectColumnsByKeys(Arrays.asList("p3", "p1"));
        // Row 1 is sample b, read at p3 then p1.
        assertArrayEquals(new double[] { 8, 2 }, sel.getRow(1).toArray(), 0);
    }

    /**
     * setValue records each progress value, and isEditable reports the cancelled flag; setting
     * that flag makes the later distance run throw UiException.
     */
    private static class Progress implements InputField {
        boolean cancelled;
        List<Double> values = new ArrayList<Double>();
        public void setValue(double value) { values.add(value); }
        public void setText(String text) { }
        public boolean isEditable() { return cancelled; }
        public String getText() { return null; }
        public void setEditable(boolean enabled) { cancelled = enabled; }
        public void setEnabled(boolean enabled) { }
    }

    @Test
    public void distancesForClusteringAndTheirCancel() throws Exception {
        List<Vector<String>> rows = probes().rowVectors();
        Progress progress = new Progress();
        // Lower triangular: row i holds distances to the rows before it, so row 0 is empty and row
        // 2 has two values.
        double[][] d = VectorMath.distanceMatrixWithMetric(rows, new EuclideanDistance(), progress);
        assertEquals(0, d[0].length);
        assertEquals(2, d[2].length);
        // Squared differences 36 each over three columns; 9 each between neighbours.
        assertArrayEquals(new double[] { 108, 27 }, d[2], 0);
        assertEquals(27, d[1][0], 0);
        // Progress is reported once per row, as (i + 1) / 3.
        assertEquals(Arrays.asList(1 / 3d, 2 / 3d, 1d), progress.values);
        EuclideanDistance metric = new EuclideanDistance();
        // Unlike the triangular matrix, distancesTo gives one value per row, including 0 for the
        // row itself.
        assertArrayEquals(new double[] { 0, 27, 108 }, VectorMath.distancesTo(rows, rows.get(0), metric), 0);

        // Positions in the list of items found in the set, in list order; "q" is not in the list
        // and is ignored.
        assertEquals(Arrays.asList(0, 2), VectorMath.indicesOf(Arrays.asList("p1", "p2", "p3"),
                new HashSet<String>(Arrays.asList("p3", "p1", "q"))));

        progress.cancelled = true;
        try {
            VectorMath.distanceMatrixWithMetric(rows, metric, progress);
            fail();
        } catch (UiException expected) {
        }
    }
}
