/*
 * Holds two doubles as an immutable pair whose equality and hash both work on the exact bit
 * patterns of the components. The static helpers turn a RegionList of pairs into per-component
 * data: three of them return lazy List views that read the source list on every access, while
 * toSeries copies both components into two new region lists that keep each original range.
 */
package bd.cgh.segment;

import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.valregs.Region;
import genome.model.SegmentStats;
import genome.model.RegionCollection;
import genome.model.RegionList;
import app.util.Pair;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.List;

/**
 * Basic bivariate data type
 */
public class ValuePair
        implements Serializable {
    private static final long SERIAL_VERSION_ID = 212622155612216247L;

    public final double first, second;

    public ValuePair(final double first, final double second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof ValuePair) {
            final ValuePair another = (ValuePair) o;
            // Double.compare makes NaN equal to NaN and tells 0.0 apart from -0.0, unlike ==,
            // which keeps equals consistent with the doubleToLongBits-based hashCode.
            return Double.compare(first, another.first) == 0
                    && Double.compare(second, another.second) == 0;
        } else
            return false;
    }

    public static List<Double> firsts(final RegionList<ValuePair> regions) {
        // An AbstractList with only get and size is read-only, and later changes to regions show
        // through because nothing is copied.
        return new AbstractList<Double>() {
            @Override
            public Double get(final int index) {
                return regions.get(index).getValue().first;
            }

            @Override
            public int size() {
                return regions.size();
            }
        };
    }

    public static List<Double> seconds(final RegionList<ValuePair> regions) {
        return new AbstractList<Double>() {
            @Override
            public Double get(final int index) {
                return regions.get(index).getValue().second;
            }

            @Override
            public int size() {
                return regions.size();
            }
        };
    }

    public static Pair.SamePair<RegionList<Double>> toSeries(final RegionList<ValuePair> regions) {
        // Both outputs are presized to the input size, and each built list gets one region per
        // input pair at the same range.
        final RegionCollection<Double> first =
                SegmentStats.newListWithCapacity(regions.size());
        final RegionCollection<Double> second = SegmentStats.newListWithCapacity(regions.size());
        for (final Region<ValuePair> region : regions) {
            final ValuePair value = region.getValue();
            final GenomicRange position = region.getRange();
            first.add(RegionFactory.createDoubleRegion(position, value.first));
            second.add(RegionFactory.createDoubleRegion(position, value.second));
        }
        return Pair.SamePair.ofSame(first.build(), second.build());
    }

    public static List<Double> foldedSeconds(final RegionList<ValuePair> regions) {
        return new AbstractList<Double>() {
            @Override
            public Double get(final int index) {
                // Applies the fold on each read, so the returned values always lie in [0, 0.5]
                // except for NaN.
                return foldAlleleFraction(regions.get(index).getValue().second);
            }

            @Override
            public int size() {
                return regions.size();
            }
        };
    }

    /** Folds the value into the range [0, 0.5]. */
    public static double foldAlleleFraction(double value) {
        // For example, 0.7 becomes 0.3, and 1.2 becomes -0.2 and is then clamped to 0. NaN fails
        // both tests and is returned unchanged.
        if (value > 0.5)
            value = 1 - value;
        if (value < 0)
            value = 0;
        return value;
    }

    @Override
    public String toString() {
        return "{" + first + ", " + second + "}";
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Each component's 64 bits are reduced to 32 by XORing the high half into the low half,
        // then mixed in with multiplier 83.
        hash = 83 * hash
                + (int) (Double.doubleToLongBits(first) ^ (Double.doubleToLongBits(first) >>> 32));
        hash = 83 * hash
                + (int) (Double.doubleToLongBits(second) ^ (Double.doubleToLongBits(second) >>> 32));
        return hash;
    }
}
