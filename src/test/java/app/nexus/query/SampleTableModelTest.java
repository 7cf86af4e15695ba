/*
 * Checks that SampleTableModel puts the sample names in a leading Sample column and fills each
 * header column from the per-sample medians or segment arrays, as the column map chooses, with the
 * matching column class.
 */
package app.nexus.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SampleTableModelTest {

    /** Headers follow the sample column; the column map picks a median or a segment array. */
    @Test
    public void columnMapSelectsSampleValuesOrSegmentArrays() {
        Double[][] medians = {{0.5, 40.0}, {-0.25, 10.0}};
        Double[][][] segments = {{{0.1, 0.2}}, {{-0.3}}};
        // Two names and three headers give two rows and four columns. The assertions show how the
        // map {1, -1, 2} is read: entry 1 gives medians[row][0] (row 1 yields -0.25), entry 2
        // gives medians[row][1] (row 1 yields 10.0), and the negative entry gives the segment
        // array segments[row][0], typed Double[].
        SampleTableModel model = new SampleTableModel(new String[]{"s1", "s2"},
                new String[]{"Probe Median for r", "Segment Values for r", "% Heterozygous for r"},
                new int[]{1, -1, 2}, medians, segments);

        assertEquals(2, model.getRowCount());
        assertEquals(4, model.getColumnCount());
        assertEquals("Sample", model.getColumnName(0));
        assertEquals("% Heterozygous for r", model.getColumnName(3));
        assertEquals("s2", model.getValueAt(1, 0));
        assertEquals(-0.25, (Double) model.getValueAt(1, 1), 0.0);
        assertArrayEquals(new Double[]{0.1, 0.2}, (Double[]) model.getValueAt(0, 2));
        assertEquals(10.0, (Double) model.getValueAt(1, 3), 0.0);
        assertEquals(Double.class, model.getColumnClass(1));
        assertEquals(Double[].class, model.getColumnClass(2));
    }
}
