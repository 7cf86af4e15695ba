/*
 * Holds two double-valued region series. A null argument is replaced with an empty list, so
 * neither field is ever null.
 */
package app.nexus.process;

import genome.model.RegionList;

public class ValuePair {
    public final RegionList<Double> first;
    public final RegionList<Double> second;
    
    public ValuePair(RegionList<Double> firstSeries, RegionList<Double> secondSeries) {
        this.first = nonNullOrEmpty(firstSeries);
        this.second = nonNullOrEmpty(secondSeries);
    }

    private static RegionList<Double> nonNullOrEmpty(RegionList<Double> series) {
        if (series == null) {
            return genome.model.SegmentStats.newEmpty();
        } else {
            return series;
        }
    }
}
