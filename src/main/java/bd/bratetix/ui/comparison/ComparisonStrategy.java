package bd.bratetix.ui.comparison;

import app.bratetix.data.Comparison;
import app.bratetix.data.FactorValues;

import java.util.List;

/**
 * Rule used by the baseline dialogs to turn value sets into comparisons.
 */
public interface ComparisonStrategy {

    /**
     * @return a description of a fatal error, null if things are OK.
     */
    String validate();

    List<Comparison> createComparisons(List<FactorValues> valueSets);
}
