/*
 * Tests the BafLrrTables helpers on small tables. They split rows into one table per chromosome by
 * each chromosome's first row, and refuse a chromosome that comes back after another. They also
 * select the heterozygous BAF band and fold BAF values.
 */
package app.segmentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.util.dtable.Table;
import app.util.dtable.TableRow;

import java.util.List;

import org.junit.Test;

public class BafLrrTablesTest {

    /**
     * Row i spans 100*i to 100*i+50 on the given chromosome, so positions always ascend and only
     * the chromosome and BAF vary between tests.
     */
    private static Table table(int[] chromosomes, double[] bafs) {
        Table table = BafLrrTables.newTable();
        for (int i = 0; i < chromosomes.length; i++) {
            TableRow row = table.appendNull();
            row.setInt(BafLrrTables.CHROMOSOME, chromosomes[i]);
            row.setDouble(BafLrrTables.START, 100 * i);
            row.setDouble(BafLrrTables.END, 100 * i + 50);
            row.setDouble(BafLrrTables.BAF, bafs[i]);
        }
        return table;
    }

    @Test
    public void rowsSplitIntoOneTablePerChromosome() {
        Table t = table(new int[]{1, 1, 2, 2, 2}, new double[]{0, 0.5, 1, 0.4, 0.9});
        // The starts list each chromosome's first row plus the row count: chromosome 1 begins at
        // 0, chromosome 2 at 2, and 5 closes the list.
        assertArrayEquals(new int[]{0, 2, 5}, BafLrrTables.chromosomeStarts(t).toIntArray());
        List<Table> parts = BafLrrTables.splitByChromosome(t);
        assertEquals(2, parts.size());
        assertEquals(3, parts.get(1).rowCount());
        assertEquals(2, parts.get(1).getInt(0, BafLrrTables.CHROMOSOME));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aChromosomeMustNotComeBack() {
        BafLrrTables.chromosomeStarts(table(new int[]{1, 2, 1}, new double[]{0, 0, 0}));
    }

    @Test
    public void heterozygousRowsLieStrictlyInsideTheBand() {
        Table t = table(new int[]{1, 1, 1, 1, 1, 1}, new double[]{0.1, 0.25, 0.5, 0.7, 0.75, Double.NaN});
        // With indicator 0.75 the band is 0.25 to 0.75, open at both ends. 0.1 lies below it, 0.25
        // and 0.75 sit on the edges, and NaN fails every comparison, leaving 0.5 and 0.7.
        Table hetero = BafLrrTables.selectBafRange(t, 0.75);
        assertEquals(2, hetero.rowCount());
        assertEquals(0.5, hetero.getDouble(0, BafLrrTables.BAF), 0);
        assertEquals(0.7, hetero.getDouble(1, BafLrrTables.BAF), 0);
        // an indicator below one half gives the same band
        assertEquals(2, BafLrrTables.selectBafRange(t, 0.25).rowCount());
        // folding maps 0.7 onto 0.3
        assertEquals(0.3, BafLrrTables.foldedBaf(t).getDouble(3), 1e-12);
    }
}
