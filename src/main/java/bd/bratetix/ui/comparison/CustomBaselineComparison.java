/*
 * Comparison strategy with two editable value-set tables: an experiment table seeded with the
 * given entries and an initially empty baseline table. Each experiment entry becomes one
 * average-type comparison against the entire baseline list. The valueSets argument is ignored, and
 * the tables' current contents are read instead.
 */
package bd.bratetix.ui.comparison;

import app.bratetix.data.Comparison;
import app.bratetix.data.FactorValues;

import java.util.ArrayList;
import java.util.List;

public class CustomBaselineComparison implements ComparisonStrategy {

    private ValueSetTableModel sourceModel;
    private ValueSetTableModel baselineModel;

    public CustomBaselineComparison(List<FactorValues> entries) {

        // The raw ArrayList cast requires callers to pass an ArrayList; any other List type throws
        // ClassCastException here.
        sourceModel = new ValueSetTableModel((ArrayList)entries,
                                             ValueSetTableModel.EXPERIMENT);

        baselineModel = new ValueSetTableModel(new ArrayList<FactorValues>(),
                                               ValueSetTableModel.BASELINE);
    }

    @Override
    public List<Comparison> createComparisons(List<FactorValues> valueSets) {

        List<FactorValues> entries = sourceModel.getValueSets();
        List<FactorValues> baseline = baselineModel.getValueSets();

        //each comparison has only one entry, and multiple baseline entries
        int size = entries.size();
        List<Comparison> comparisons = new ArrayList<Comparison>(size);

        for (FactorValues entry : entries) {

            List<FactorValues> entrySelection = new ArrayList<FactorValues>(1);
            entrySelection.add(entry);

            // Every comparison receives the same baseline list object.
            Comparison comparison = new Comparison(entrySelection,
                                                   baseline,
                                                   Comparison.TYPE_AVERAGE);

            comparisons.add(comparison);
        }

        return comparisons;
    }

    public ValueSetTableModel getSourceModel() {
        return sourceModel;
    }

    public ValueSetTableModel getBaselineModel() {
        return baselineModel;
    }

    /**
     * @return a string describing the type of error which invalidated the tables,
     * null if both are valid.
     */
    @Override
    public String validate() {

        String title = null;

        // Checks the left table first, so when both are empty only "Left side table is empty." is
        // reported.
        if (sourceModel.getRowCount() == 0) {
            title = "Left";
        }
        else if (baselineModel.getRowCount() == 0) {
            title = "Right";
        }

        if (title != null) {
            title += " side table is empty.";
        }

        return title;
    }
}
