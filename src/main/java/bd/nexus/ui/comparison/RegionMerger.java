/*
 * Merges sorted regions into groups, where each group overlaps on the same chromosome and shares
 * the sign of its level, and emits one region per group. Both public methods first sort a copy
 * with toSortedArray and then sweep it once. Each sweep extends the current group's extent while
 * the next region overlaps it, and flushes the group when a region does not. The last group is
 * flushed on the final iteration, or after the loop when there is a single input. mergeAveraged
 * builds a new value with a span-weighted average range, while mergeKeepLowest emits one existing
 * member.
 */
package bd.nexus.ui.comparison;

import genome.valregs.GenericRegion;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.util.Pair.SamePair;

import java.util.Arrays;
import java.util.Comparator;

public class RegionMerger {

    // Joins overlapping regions of the same chromosome and sign; the range is averaged, weighted by span.
    public RegionList<RegionValue> mergeAveraged(RegionList<RegionValue> regions) {
        Region[] arr = toSortedArray(regions);
        // An empty input is returned as the same list object, not as a freshly built one.
        if (arr.length == 0) return regions;

        RegionCollection result = SegmentStats.newList();

        GenericRegion<RegionValue> current = new GenericRegion<>(arr[0].getRegion(), (RegionValue) arr[0].getValue());
        // Until the group closes, range holds span-weighted sums rather than averages. For spans
        // 10 and 15 with first values 2 and 4, dividing by weight later gives (2*10 + 4*15) / 25 =
        // 3.2.
        double sum0 = current.getValue().range.first * span(current.getRegion());
        double sum1 = current.getValue().range.second * span(current.getRegion());
        double weight = span(current.getRegion());
        double start = current.getValue().start;
        double peak = current.getValue().peak;
        double end = current.getValue().end;
        double level = current.getValue().level;

        for (int i = 1; i < arr.length; i++) {
            RegionValue value = (RegionValue) arr[i].getValue();
            // Overlap is tested against the group's growing extent, not the previous member. Sign
            // is compared against the group's lowest level so far, and a level of zero counts as
            // positive.
            if (current.getValue().chromosome.equals(value.chromosome) && current.getRegion().overlaps(arr[i].getRegion()) && (sign(level) == sign(value.level))) {
                sum0 += value.range.first * span(arr[i].getRegion());
                sum1 += value.range.second * span(arr[i].getRegion());
                weight += span(arr[i].getRegion());
                start = Math.max(start, value.start);
                peak = Math.max(peak, value.peak);
                end = Math.max(end, value.end);
                level = Math.min(level, value.level);
                // The extent keeps the group's first start, which sorting makes the smallest, and
                // stretches to the furthest end seen so far.
                GenomicRange region = new GenomicRange(current.getRegion().getChromosome(), current.getRegion().getStart(), Math.max(current.getRegion().getEnd(), arr[i].getRegion().getEnd()));
                current = new GenericRegion<>(region, new RegionValue(current.getValue().chromosome, SamePair.ofSame(sum0, sum1), peak, start, end, level));
            } else {
                // Close the group by turning the weighted sums into averages over the total member span.
                current.getValue().range = SamePair.ofSame(sum0 / weight, sum1 / weight);
                result.add(current);
                sum0 = value.range.first * span(arr[i].getRegion());
                sum1 = value.range.second * span(arr[i].getRegion());
                weight = span(arr[i].getRegion());
                start = value.start;
                peak = value.peak;
                end = value.end;
                level = value.level;
                current = new GenericRegion<>(arr[i].getRegion(), new RegionValue(value.chromosome, SamePair.ofSame(sum0, sum1), value.peak, start, end, level));
            }

            // This check runs after either branch, so the final group is averaged and added
            // whether it just merged or just started.
            if (i == arr.length - 1) {
                current.getValue().range = SamePair.ofSame(current.getValue().range.first / weight, current.getValue().range.second / weight);
                result.add(current);
            }
        }
        // With one region the loop never runs. Its range needs no division, because the sum
        // divided by the weight equals the original values.
        if (arr.length == 1) {
            result.add(current);
        }

        return result.build();
    }


    // Joins overlapping regions of the same chromosome and sign, keeping the member with the lowest start value.
    public RegionList<RegionValue> mergeKeepLowest(RegionList<RegionValue> regions) {
        Region[] arr = toSortedArray(regions);
        if (arr.length == 0) return regions;

        RegionCollection result = SegmentStats.newList();

        GenericRegion<RegionValue> current = new GenericRegion<>(arr[0].getRegion(), (RegionValue) arr[0].getValue());
        double start = current.getValue().start;
        GenericRegion<RegionValue> startRegion = current;
        double level = current.getValue().level;

        for (int i = 1; i < arr.length; i++) {
            RegionValue value = (RegionValue) arr[i].getValue();
            // Unlike in mergeAveraged, level stays that of the group's first member, and the
            // current value is not rebuilt as members join.
            if (current.getValue().chromosome.equals(value.chromosome) && current.getRegion().overlaps(arr[i].getRegion()) && (sign(level) == sign(value.level))) {
                GenomicRange region = new GenomicRange(current.getRegion().getChromosome(), current.getRegion().getStart(), Math.max(current.getRegion().getEnd(), arr[i].getRegion().getEnd()));
                // The strict comparison keeps the earliest-sorted member when start values tie.
                if (value.start < start) {
                    start = value.start;
                    startRegion = new GenericRegion<>(arr[i].getRegion(), value);
                }
                current = new GenericRegion<>(region, current.getValue());
            } else {
                // The emitted region is the lowest-start member with its own extent. The group's
                // merged extent only drives the overlap tests.
                result.add(startRegion);
                current = new GenericRegion<>(arr[i].getRegion(), value);
                startRegion = current;
                start = value.start;
                level = value.level;
            }

            if (i == arr.length - 1) {
                result.add(startRegion);
            }
        }
        if (arr.length == 1) {
            result.add(startRegion);
        }

        return result.build();
    }

    // Copies the regions into an array sorted by chromosome, then by region.
    private Region[] toSortedArray(RegionList<RegionValue> regions) {
        Region[] arr = new Region[regions.size()];
        for (int i = 0; i < regions.size(); ++i) {
            arr[i] = regions.get(i);
        }
        // Chromosome names compare as strings, so chr10 sorts before chr2. Grouping only needs
        // equal names to be adjacent.
        Arrays.sort(arr, new Comparator<Region>() {
            @Override
            public int compare(Region left, Region right) {
                RegionValue value1 = (RegionValue) left.getValue();
                RegionValue value2 = (RegionValue) right.getValue();
                int chromosome = value1.chromosome.compareTo(value2.chromosome);
                if (chromosome != 0) return chromosome;
                int compare = left.getRegion().compareTo(right.getRegion());
                if (compare != 0) return compare;
                return 0;
            }
        });
        return arr;
    }

    private double span(GenomicRange region) {
        // The length is rounded to a whole number, and that number is each member's weight in the
        // averaged range.
        return Math.round(region.getEnd() - region.getStart());
    }

    private int sign(double x) {
        return x >= 0 ? 1 : -1;
    }

    /**
     * Carries the per-region numbers. range is mutable because mergeAveraged stores weighted sums
     * in it before replacing them with averages.
     */
    public static class RegionValue {
        final String chromosome;
        SamePair<Double> range;
        double peak;
        final double start;
        final double end;
        final double level;

        public RegionValue(String chromosome, SamePair<Double> range, double peak, double start, double end) {
            // Level defaults to first minus second. For example, range (5, 3) gives 2, which
            // counts as positive when grouping.
            this(chromosome, range, peak, start, end, range.first - range.second);
        }

        public RegionValue(String chromosome, SamePair<Double> range, double peak, double start, double end, double level) {
            this.chromosome = chromosome;
            this.range = range;
            this.peak = peak;
            this.start = start;
            this.end = end;
            this.level = level;
        }

    }
}
