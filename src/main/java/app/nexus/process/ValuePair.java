package app.nexus.process;

import genome.model.RegionSeries;

public class ValuePair {
    public final RegionSeries<Double> first;
    public final RegionSeries<Double> second;
    
    /**
     * Null series are replaced with empty ones, so first and second are never null.
     */
    public ValuePair(RegionSeries<Double> firstSeries, RegionSeries<Double> secondSeries) {
        this.first = nonNullOrEmpty(firstSeries);
        this.second = nonNullOrEmpty(secondSeries);
    }

    private static RegionSeries<Double> nonNullOrEmpty(RegionSeries<Double> series) {
        if (series == null) {
            return genome.model.RegionSeriesFactory.newEmpty();
        } else {
            return series;
        }
    }
}
