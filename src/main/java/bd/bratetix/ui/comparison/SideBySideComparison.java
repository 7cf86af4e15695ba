/*
 * Strategy holding a left table seeded with the entries and an initially empty right table.
 * createComparisons ignores its argument and reads the tables' current rows. validate reports
 * which side is empty, checking the left side first.
 */
package bd.bratetix.ui.comparison;

import app.bratetix.data.Comparison;
import app.bratetix.data.FactorValues;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-list strategy pairing the left and right entries row by row.
 */
public class SideBySideComparison implements ComparisonStrategy {

    private ValueSetTableModel leftModel;
    private ValueSetTableModel rightModel;

    public SideBySideComparison(List<FactorValues> entries) {

        // The raw cast means the entries list must be an ArrayList, or construction throws
        // ClassCastException.
        leftModel = new ValueSetTableModel((ArrayList)entries,
                                           ValueSetTableModel.EXPERIMENT);

        rightModel = new ValueSetTableModel(new ArrayList<FactorValues>(),
                                            ValueSetTableModel.BASELINE);
    }

    @Override
    public List<Comparison> createComparisons(List<FactorValues> valueSets) {

        List<FactorValues> leftValueSets = leftModel.getValueSets();
        List<FactorValues> rightValueSets = rightModel.getValueSets();

        // Unmatched rows on the longer side are dropped: 3 left rows and 5 right rows give 3
        // paired comparisons, leaving right rows 3 and 4 unused.
        int size = Math.min(leftValueSets.size(), rightValueSets.size());
        List<Comparison> comparisons = new ArrayList<Comparison>(size);

        for (int i = 0; i < size; i++) {

            Comparison comparison = new Comparison(leftValueSets.get(i),
                                                   rightValueSets.get(i),
                                                   Comparison.TYPE_PAIRED);

            comparisons.add(comparison);
        }

        return comparisons;
    }

    public ValueSetTableModel getLeftModel() {
        return leftModel;
    }

    public ValueSetTableModel getRightModel() {
        return rightModel;
    }

    /**
     * @return a string describing the type of error which invalidated the tables,
     * null if both are valid.
     */
    @Override
    public String validate() {

        String title = null;

        // When both tables are empty, only the left side is named.
        if (leftModel.getRowCount() == 0) {
            title = "Left";
        }
        else if (rightModel.getRowCount() == 0) {
            title = "Right";
        }

        if (title != null) {
            title += " side table is empty.";
        }

        return title;
    }
}
