/*
 * Checks the column-based Table of app.util.dtable. Rows are appended through TableRow and read
 * back by column index or name. Row selections keep the given order and compose with earlier
 * selections. Tables split at breakpoints, slices out of bounds are refused, and column statistics
 * skip missing values.
 */
package app.util.dtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.util.IntArrayList2;

import java.util.List;

import org.junit.Test;

public class TableTest {

    /**
     * Builds an int Chromosome column and a numeric Start column, then appends one row per
     * argument; row i gets Start 10 * i.
     */
    private Table table(int... chromosomes) {
        IntColumn chromosome = new IntColumn("Chromosome");
        NumericColumn start = new NumericColumn("Start");
        Table table = new Table(chromosome, start);
        for (int i = 0; i < chromosomes.length; i++) {
            // appendNull adds an empty row, and its cells are then filled by column name.
            TableRow row = table.appendNull();
            row.setInt("Chromosome", chromosomes[i]);
            row.setDouble("Start", 10 * i);
        }
        return table;
    }

    @Test
    public void rowsAppendedThroughRowsAreReadBack() {
        Table t = table(1, 1, 2);
        assertEquals(3, t.rowCount());
        assertEquals(2, t.getInt(2, "Chromosome"));
        assertEquals(20.0, t.rowAt(2).getDouble(1), 0);
        assertEquals(20.0, t.lastRow().getDouble("Start"), 0);
    }

    @Test
    public void selectedRowsFollowTheIndexOrder() {
        Table t = table(1, 1, 2, 3);
        // The selection lists rows in the order given, so row 0 is source row 3 (chromosome 3) and
        // row 1 is source row 0 (Start 0).
        Table picked = t.selectRows(new int[]{3, 0});
        assertEquals(2, picked.rowCount());
        assertEquals(3, picked.getInt(0, 0));
        assertEquals(0.0, picked.getDouble(1, "Start"), 0);
        // selecting from a selection composes the indices
        assertEquals(3, picked.selectRows(new int[]{0}).getInt(0, 0));
    }

    @Test
    public void splitAtGivesOneTablePerInterval() {
        Table t = table(1, 1, 2, 2, 2);
        // Breakpoints 0, 2 and 5 bound the intervals [0,2) and [2,5), giving one table each. No
        // breakpoints give an empty list, and a single one bounds nothing and is refused.
        List<Table> parts = t.splitAt(new IntArrayList2(new int[]{0, 2, 5}));
        assertEquals(2, parts.size());
        assertEquals(2, parts.get(0).rowCount());
        assertEquals(3, parts.get(1).rowCount());
        assertEquals(2, parts.get(1).getInt(0, 0));
        // Row 2 of the second part is source row 4, so its Start is 40.
        assertEquals(40.0, parts.get(1).getDouble(2, 1), 0);
        assertTrue(t.splitAt(new int[0]).isEmpty());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aSingleBreakpointBoundsNothing() {
        table(1, 2).splitAt(new int[]{1});
    }

    @Test(expected = IllegalArgumentException.class)
    public void sliceBeyondTheColumnIsRejected() {
        // A slice with bounds 1 and 5 over an empty column is refused as soon as it is
        // constructed.
        new IntSlice(1, 5, new IntColumn("c"));
    }

    @Test
    public void columnStatisticsSkipMissingValues() {
        NumericColumn c = new NumericColumn("v");
        // The column holds 1, a missing value and 3. The mean of the present values is 2; their
        // squared deviations from 2 are 1 and 1, and varianceAround gives 1. The range 1 to 3
        // holds only the missing value and 3, so its mean is 3.
        c.fill(1);
        c.appendNull();
        c.fill(3);
        assertEquals(2.0, TableStats.mean(c), 1e-12);
        assertEquals(1.0, TableStats.varianceAround(c), 1e-12);
        assertEquals(3.0, TableStats.mean(c, 1, 3), 1e-12);
    }
}
