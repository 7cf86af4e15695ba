/*
 * Checks EnrichmentCalculator on five samples in two groups. It covers one result list per group,
 * the group sizes, and each non-grouping factor value scored with counts, percentages and a P
 * value, read through EnrichmentTableModel.
 */
package app.bratetix.enrichment;

import static org.junit.Assert.assertEquals;

import app.bratetix.data.SampleTable;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class EnrichmentCalculatorTest {

    @Test
    public void eachGroupsFactorValuesAreScoredAgainstAllGroupedSamples() {
        SampleTable data = new SampleTable("Group", null)
                .add("s1", "Group", "A", "Sex", "M")
                .add("s2", "Group", "A", "Sex", "M")
                .add("s3", "Group", "B", "Sex", "F")
                .add("s4", "Group", "B", "Sex", "M")
                // a sample without a group takes no part
                .add("s5", "Group", "", "Sex", "F");
        EnrichmentCalculator calculator = new EnrichmentCalculator(data);
        Map<String, List<EnrichmentResult>> results = calculator.calculate();

        // Only A and B come back; s5, with an empty group, forms none.
        assertEquals(2, results.size());
        assertEquals(Integer.valueOf(2), calculator.getGroupSizes().get("A"));
        // the grouping factor itself is not scored
        EnrichmentTableModel groupA = new EnrichmentTableModel(results.get("A"));
        assertEquals(1, groupA.getRowCount());
        assertEquals("M", groupA.getValueAt(0, 1));
        // Column 2 counts A's samples with M (2) and column 3 counts grouped samples with M (3).
        // Columns 4 and 5 give the same as percentages: 2 of 2 is 100.0 and 3 of 4 is 75.0.
        assertEquals(2, groupA.getValueAt(0, 2));
        assertEquals(3, groupA.getValueAt(0, 3));
        assertEquals(100.0, groupA.getValueAt(0, 4));
        assertEquals(75.0, groupA.getValueAt(0, 5));
        // both of A's two samples are M, while 3 of the 4 grouped samples are: P = 3/6
        assertEquals(0.5, (Double) groupA.getValueAt(0, 6), 1e-9);

        // rows of a group come ordered by factor and value
        List<EnrichmentResult> groupB = results.get("B");
        assertEquals("F", groupB.get(0).factorValue);
        // F is one of B's two samples, and 3 of the 6 possible pairs of grouped samples hold s3,
        // so P is 0.5.
        assertEquals(0.5, groupB.get(0).pValue, 1e-9);
        assertEquals("M", groupB.get(1).factorValue);
        // Every pair of grouped samples holds at least one M, since only s3 is F, so M in B scores
        // 1.0.
        assertEquals(1.0, groupB.get(1).pValue, 1e-9);
    }
}
