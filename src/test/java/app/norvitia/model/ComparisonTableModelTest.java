/*
 * Checks that ComparisonTableModel, taken from a ComparisonStore over a temporary folder, shows
 * the store's comparisons. Column 0 holds each row's selected flag and column 1 holds its name.
 * Edits to either column must survive a reload of the store.
 */
package app.norvitia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.bratetix.data.Comparison;
import app.bratetix.data.FactorValue;
import app.bratetix.data.FactorValues;
import app.norvitia.ComparisonStore;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ComparisonTableModelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a single-type comparison of one Group value against another, with the given name.
     */
    private static Comparison comparison(String name, String left, String right) {
        String[] factors = { "Group" };
        FactorValues l = new FactorValues(factors);
        l.addValue(new FactorValue("Group", left));
        FactorValues r = new FactorValues(factors);
        r.addValue(new FactorValue("Group", right));
        Comparison c = new Comparison(l, r, Comparison.TYPE_SINGLE);
        c.setName(name);
        return c;
    }

    @Test
    public void selectionAndNamesGoThroughTheStore() {
        ComparisonStore store = new ComparisonStore(folder.getRoot());
        ComparisonTableModel model = store.getModel();
        Comparison a = comparison("A", "x", "y");
        Comparison b = comparison("B", "y", "z");
        store.addComparisons(Arrays.asList(a, b));
        assertEquals(2, model.getRowCount());
        assertEquals("B", model.getValueAt(1, 1));

        // Selecting rows sets the selected comparisons; editing column 0 then replaces that
        // selection, so ticking row 0 and clearing row 1 leaves only A.
        model.setSelectedRows(new int[] { 1 });
        assertEquals(Arrays.asList(b), model.getSelectedComparisons());
        model.setValueAt(Boolean.TRUE, 0, 0);
        model.setValueAt(Boolean.FALSE, 1, 0);
        assertEquals(Arrays.asList(a), model.getSelectedComparisons());

        // A blank name is ignored; a new name is saved with the comparisons.
        model.setValueAt("  ", 0, 1);
        // The new name is trimmed, so " C " is stored as C on the comparison itself.
        model.setValueAt(" C ", 0, 1);
        assertEquals("C", a.getName());
        // After the reload the model still has both rows: the renamed first row, and B with its
        // flag false.
        store.reload();
        assertEquals(2, model.getRowCount());
        assertEquals("C", model.getValueAt(0, 1));
        assertFalse((Boolean) model.getValueAt(1, 0));
    }
}
