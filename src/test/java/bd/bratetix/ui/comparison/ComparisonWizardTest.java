/*
 * Checks how comparisons between groups of items are built. A two-page wizard first offers the
 * factors whose values differ among the items, then a baseline strategy. Its result producer turns
 * the "Selected Factors" and "Comparisons" entries of the wizard data into a FactorComparisons.
 * SequentialComparison and ExplicitBaseline are also checked directly: each turns a list of
 * FactorValues into Comparison objects whose classify method returns an int for an item.
 */
package bd.bratetix.ui.comparison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.bratetix.AbstractAttributes;
import app.bratetix.data.Comparison;
import app.bratetix.data.FactorValue;
import app.bratetix.data.FactorValues;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;

import javax.swing.JCheckBox;

import org.junit.Test;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;

public class ComparisonWizardTest {

    static final class Item extends AbstractAttributes {
        /**
         * After the label, the arguments alternate between factor name and value, so their count
         * must be even.
         */
        Item(String label, String... factorsAndValues) {
            super(label);
            for (int i = 0; i < factorsAndValues.length; i += 2) {
                putAttribute(factorsAndValues[i], factorsAndValues[i + 1]);
            }
        }

        @Override
        public void refresh() {
        }
    }

    /**
     * Walks the component tree depth first, collecting the name of every JCheckBox and ticking the
     * one named toSelect. The recursion reaches boxes inside nested containers, and the list
     * passed in is returned with the names added.
     */
    private static List<String> checkBoxes(Container container, List<String> names, String toSelect) {
        for (Component child : container.getComponents()) {
            if (child instanceof JCheckBox) {
                names.add(child.getName());
                if (child.getName().equals(toSelect)) {
                    ((JCheckBox) child).setSelected(true);
                }
            } else if (child instanceof Container) {
                checkBoxes((Container) child, names, toSelect);
            }
        }
        return names;
    }

    /**
     * Builds a FactorValues over one factor, holding one value for that factor.
     */
    private static FactorValues values(String factor, String value) {
        FactorValues values = new FactorValues(new String[] { factor });
        values.addValue(new FactorValue(factor, value));
        return values;
    }

    @Test
    public void eachFactorValueIsComparedWithTheOthers() throws Exception {
        // Tissue has two levels, Tumour for a and b and Normal for c, while Site has only one
        // level, Lung.
        List<Item> items = Arrays.asList(
                new Item("a", "Tissue", "Tumour", "Site", "Lung"),
                new Item("b", "Tissue", "Tumour", "Site", "Lung"),
                new Item("c", "Tissue", "Normal", "Site", "Lung"));
        FactorSelectionPage<Item> factorPage = new FactorSelectionPage<Item>("step1", "Select Factors", items);
        BaselineWizardPage baselinePage = new BaselineWizardPage("step2", "Select Comparison Baseline");
        // as the comparison list's wizard result producer
        Wizard wizard = WizardPage.createWizard(new WizardPage[] { factorPage, baselinePage },
                new WizardPage.WizardResultProducer() {
                    public Object finish(Map data) {
                        // The wizard data map is untyped, so the selected factors and comparisons
                        // are read as raw lists.
                        return new FactorComparisons((List) data.get("Selected Factors"), (List) data.get("Comparisons"));
                    }

                    public boolean cancel(Map settings) {
                        return true;
                    }
                });
        wizard.start();

        // a factor with a single level offers nothing to compare
        assertEquals(Arrays.asList("Tissue"), checkBoxes(factorPage, new ArrayList<String>(), "Tissue"));
        // Once Tissue is ticked, the wizard can move to the baseline page.
        assertTrue(wizard.next());
        // The "Avg. of others" command picks a baseline strategy; once one is chosen, finishing is
        // allowed.
        baselinePage.actionPerformed(new ActionEvent(baselinePage, 0, "Avg. of others"));
        assertTrue(wizard.allowFinish());

        FactorComparisons result = (FactorComparisons) wizard.finish();
        assertEquals(Arrays.asList("Tissue"), result.getFactorNames());
        // There is one comparison per Tissue level, and each one splits all three items between
        // its two sides.
        assertEquals(2, result.getComparisons().size());
        // one side holds the items of one tissue, the other those of the rest
        Set<Integer> leftSizes = new HashSet<Integer>();
        for (Comparison comparison : result.getComparisons()) {
            leftSizes.add(comparison.partition(items).first.size());
            assertEquals(3, comparison.partition(items).first.size() + comparison.partition(items).second.size());
        }
        // The first side holds one item in one comparison and two in the other, matching Normal's
        // single item and Tumour's two.
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2)), leftSizes);
    }

    @Test
    public void sequentialComparisonsCloseTheLoopOnlyForMoreThanTwoSets() {
        List<FactorValues> three = new ArrayList<FactorValues>(Arrays.asList(
                values("Dose", "1"), values("Dose", "2"), values("Dose", "3")));
        List<Comparison> loop = new SequentialComparison(three).createComparisons(null);
        // Three sets give three comparisons; the third one classifies Dose 2 as 0 and Dose 3 as 1.
        assertEquals(3, loop.size());
        assertEquals(0, loop.get(2).classify(new Item("x", "Dose", "2")));
        assertEquals(1, loop.get(2).classify(new Item("x", "Dose", "3")));

        List<FactorValues> two = new ArrayList<FactorValues>(three.subList(0, 2));
        // With only two sets there is a single comparison.
        assertEquals(1, new SequentialComparison(two).createComparisons(null).size());
    }

    @Test
    public void anExplicitBaselineMustBeChosenAndIsNotComparedWithItself() {
        List<FactorValues> sets = Arrays.asList(values("Dose", "0"), values("Dose", "1"), values("Dose", "2"));
        ExplicitBaseline strategy = new ExplicitBaseline(sets);
        // validate returns a message until a baseline is set, and null after that.
        assertEquals("Select a value set", strategy.validate());
        strategy.setBaseline(sets.get(0));
        assertNull(strategy.validate());
        List<Comparison> comparisons = strategy.createComparisons(null);
        // The baseline is not compared with itself, so three sets give two comparisons.
        assertEquals(2, comparisons.size());
        assertEquals(-1, comparisons.get(1).classify(new Item("x", "Dose", "0")));
        assertEquals(0, comparisons.get(1).classify(new Item("y", "Dose", "1")));
    }
}
