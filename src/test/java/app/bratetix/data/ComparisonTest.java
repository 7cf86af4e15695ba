/*
 * Checks that Comparison.saveAll and loadAll round-trip comparisons through a folder, keeping
 * their order, the labels of both sides and their names. The second test covers a comparison whose
 * name was never asked for before saving.
 */
package app.bratetix.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ComparisonTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds one side of a comparison: a list with a single FactorValues over one factor, holding
     * one value for it.
     */
    private static ArrayList<FactorValues> side(String factor, String value) {
        FactorValues values = new FactorValues(new String[] { factor });
        values.addValue(new FactorValue(factor, value));
        return new ArrayList<FactorValues>(Arrays.asList(values));
    }

    @Test
    public void savedComparisonsReadBack() {
        Comparison tumourVsNormal = new Comparison(side("Tissue", "Tumour"), side("Tissue", "Normal"),
                Comparison.TYPE_PAIRED);
        Comparison maleVsFemale = new Comparison(side("Sex", "M"), side("Sex", "F"), Comparison.TYPE_PAIRED);
        // a name is stored once it has been generated
        String name = tumourVsNormal.getName();
        // Saving after getName checks that the generated name is the one loadAll restores.
        Comparison.saveAll(folder.getRoot(), Arrays.asList(tumourVsNormal, maleVsFemale));

        List<Comparison> read = Comparison.loadAll(folder.getRoot());
        assertEquals(2, read.size());
        // Loaded comparisons come back in the order they were saved, so index 0 is the
        // tumour-versus-normal one.
        assertEquals(name, read.get(0).getName());
        assertEquals(maleVsFemale.getLeftLabel(), read.get(1).getLeftLabel());
        assertEquals(maleVsFemale.getRightLabel(), read.get(1).getRightLabel());
    }

    @Test
    public void aComparisonSavedBeforeItWasNamedReadsBackWithItsName() {
        Comparison tumourVsNormal = new Comparison(side("Tissue", "Tumour"), side("Tissue", "Normal"),
                Comparison.TYPE_PAIRED);
        Comparison.saveAll(folder.getRoot(), Arrays.asList(tumourVsNormal));

        // Without a stored name, the read-back name equals format(false) of the saved comparison.
        assertEquals(tumourVsNormal.format(false), Comparison.loadAll(folder.getRoot()).get(0).getName());
    }
}
