/*
 * Turns paired per-region sample counts into per-region probabilities for every filter and
 * assembly in the profile's aggregates, using weights from a QuadratureRule. All of the work
 * happens in the constructor, and the results are exposed only as first values, while asking for
 * second values throws. One weight cache, keyed by combined count, is shared across all filters
 * and assemblies.
 */
package bd.nexus.ui.comparison;

import genome.valregs.Region;
import genome.model.RegionList;
import app.math.Fraction;
import app.math.QuadratureRule;
import app.util.Tuples;

import java.util.HashMap;
import java.util.Map;

/**
 * Calculates p-values for profile comparisons.
 */
public class PValueStatistic implements ComparisonData{
    private Map<String, Map<String, double[]>> pValues;
    private ProfileComparison data;
    
    public PValueStatistic(ProfileComparison data) {
        this.data = data;
        pValues = new HashMap<String, Map<String, double[]>>();
        // Sharing the cache is sound because size1 and size2, and so the rule, are the same for
        // every call in this constructor.
        Map<Integer, double[]> calculatedProbabilities = new HashMap<Integer, double[]>();
        for(String filter : this.data.aggregates.keySet()) {
            ProfileComparison.ComparisonSet results = this.data.aggregates.get(filter);
            Map<String, double[]> pMap = new HashMap<String, double[]>();
            for(String assemblyName : results.comparisons.keySet()) {
                double[] probabilities = computeProbabilities(calculatedProbabilities,
                    results.getComparison(assemblyName), this.data.size1, this.data.size2);
                pMap.put(assemblyName, probabilities);
            }
            pValues.put(filter, pMap);
            
        }
    }
    
    /**
     * Region i of total is paired with region i of totalB, so totalB needs at least as many
     * regions as total. Each region holds its sample count. For counts 3 and 2, the
     * weights for 5 are computed once and index 3 is taken.
     */
    private double[] computeProbabilities(Map<Integer, double[]> calculated,
            Tuples.SamePair<RegionList<Integer>> counts, int size1, int size2) {
        int totalSize = size1 + size2;
        RegionList total = counts.first;
        RegionList totalB = counts.second;
        // The output length comes from the first list, one probability per region.
        double[] toRet = new double[counts.first.size()];
        // The rule depends only on the two profile sizes; for sizes 10 and 8 it is built with 18
        // and 10.
        QuadratureRule ruleToUse = new QuadratureRule(totalSize, size1);
        for(int i = 0; i < toRet.length; i++) {
            Region regionA = total.get(i);
            Region regionB = totalB.get(i);
            int segmentSize = (Integer) regionA.getValue() +
                (Integer) regionB.getValue();
            // Each distinct combined count has its weights computed once; later regions with the
            // same sum reuse the cached array.
            double[] values = calculated.get(segmentSize);
            if(values == null) {
                values = ruleToUse.computeWeights(segmentSize);
                calculated.put(segmentSize, values);
            }
            // The weights array must be longer than the first count, or indexing throws
            // ArrayIndexOutOfBoundsException.
            toRet[i] = values[(Integer) regionA.getValue()];
            
        }
        return toRet;
    }
    
    private static double[] extractValues(Fraction[] array) {
        double[] toRet = new double[array.length];
        for(int i = 0; i < toRet.length; i++) {
            toRet[i] = array[i].toDouble();
        }
        return toRet;
    }

    @Override
    public String getFirstName() {
        return "P-Value";
    }

    @Override
    public String baseName() {
        return "Hypergeometric";
    }
    @Override
    public ProfileComparison getProfile() {
        return data;
    }

    @Override
    public boolean hasSeqVariantData() {
        return false;
    }

    @Override
    public Map<String, Map<String, double[]>> getFirstValues() {
        return pValues;
    }

    @Override
    public Map<String, Map<String, double[]>> getSecondValues() {
        // Only first values exist here, so callers must check before reading second values.
        throw new UnsupportedOperationException("Not supported.");
    }
}
