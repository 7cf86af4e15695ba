package bd.bratetix.ui.comparison;

import app.bratetix.data.Comparison;
import app.bratetix.data.FactorValues;

import java.util.ArrayList;
import java.util.List;

public class SequentialComparison implements ComparisonStrategy {

    private ValueSetTableModel model;

    public SequentialComparison(List<FactorValues> entries) {

        // entries must be an ArrayList at runtime, or the cast throws ClassCastException.
        model = new ValueSetTableModel((ArrayList)entries);
    }

    @Override
    public List<Comparison> createComparisons(List<FactorValues> valueSets) {

        List<FactorValues> entries = model.getValueSets();

        //consecutive entries are paired, and for more than two entries the last one is also paired with the first,
        //so exactly two entries give just one comparison
        int size = entries.size();
        // For example, 4 entries give (0,1), (1,2), (2,3) and (3,0). One entry or none gives no
        // comparisons.
        List<Comparison> comparisons = new ArrayList<Comparison>(size == 2 ? 1 : size);

        for (int i = 0; i < size - 1; i++) {
            comparisons.add(pairOf(entries.get(i), entries.get(i + 1)));
        }

        if (size > 2) {

            //handle the complementary loop
            comparisons.add(pairOf(entries.get(size - 1), entries.get(0)));
        }

        return comparisons;
    }

    public ValueSetTableModel getModel() {
        return model;
    }

    private Comparison pairOf(FactorValues leftEntry, FactorValues rightEntry) {
        return new Comparison(leftEntry, rightEntry, Comparison.TYPE_OTHER);
    }

    /**
     * No validation is done.
     * @return null
     */
    @Override
    public String validate() {
        // An empty or single-entry model passes and yields no comparisons.
        return null;
    }
}
