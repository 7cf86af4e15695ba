/*
 * Strategy comparing every entry except the chosen baseline against that baseline, producing one
 * grouped comparison for each. validate fails until setBaseline has been given a non-null value.
 */
package bd.bratetix.ui.comparison;

import app.bratetix.data.Comparison;
import app.bratetix.data.FactorValues;

import java.util.ArrayList;
import java.util.List;

public class ExplicitBaseline implements ComparisonStrategy {

    private List<FactorValues> entries;
    private FactorValues baseline;

    public ExplicitBaseline(List<FactorValues> entries) {
        this.entries = entries;
    }

    @Override
    public List<Comparison> createComparisons(List<FactorValues> valueSets) {

        List<Comparison> result = new ArrayList<Comparison>(entries.size() - 1);

        for (FactorValues entry : entries) {

            //pair everything to the baseline
            if (!entry.equals(baseline)) {
                result.add(new Comparison(entry, baseline, Comparison.TYPE_GROUPED));
            }
        }

        return result;
    }

    public List<FactorValues> getEntries() {
        return entries;
    }

    public void setBaseline(FactorValues baseline) {
        this.baseline = baseline;
    }

    @Override
    public String validate() {

        if (baseline == null) {
            return "Select a value set";
        }

        return null;
    }
}
