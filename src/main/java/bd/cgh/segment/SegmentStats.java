package bd.cgh.segment;

import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.model.RegionCollection;
import genome.model.RegionList;
import nexus.ascat.AscatPlatforms;
import nexus.data.BuildSource;
import app.util.ArrayStats;
import app.util.MultiMap;
import app.util.Numbers;
import app.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Statistical utilities for segmentation.
 */

public class SegmentStats {

    /**
     * Select seed regions.  If interest regions are given, regions are
     * chosen by the value of the interest region at their position;
     * otherwise they are chosen using the thresholds in the attribute
     * map.
     */

    public static RegionList<ValuePair> selectRegions(
            RegionList<ValuePair> region,
            RegionList<Double> interestRegion, double targetSeeds,
            Map<java.lang.String, Float> attrValues, BuildSource source) {

        // A null or empty interest list falls back to the map thresholds, and targetSeeds is then
        // unused.
        if (interestRegion != null && interestRegion.size() > 0) {
            return selectRegionsByWeight(region, interestRegion, targetSeeds);
        } else {
            return selectRegionsByMap(region, source, attrValues);
        }
    }

    /**
     * Keeps the regions whose interest value, folded to the minor allele
     * frequency, exceeds the threshold and whose values are both numbers.
     */

    private static RegionList<ValuePair> selectRegionsByWeight(
            RegionList<ValuePair> region,
            RegionList<Double> interestRegion, double threshold) {

        RegionCollection<ValuePair> selected = genome.model.SegmentStats.newList();
        SegmentCursor<Double> weights = new SegmentCursor<>(interestRegion);
        for (int i = 0; i < region.size(); i++) {
            Region<ValuePair> cur = region.get(i);
            Double weight = weights.seekValue(cur.getRegion());
            // A null weight means no interest region covers the position. The threshold is
            // compared with the folded weight, so a threshold of 0.5 or more selects nothing.
            if (weight != null && minorAlleleFreq(weight.doubleValue()) > threshold) {
                ValuePair value = cur.getValue();
                // Only NaN is rejected here; infinite values pass.
                if (!Double.isNaN(value.first) && !Double.isNaN(value.second)) {
                    selected.add(cur);
                }
            }
        }
        return selected.build();
    }

    private static RegionList<ValuePair> selectRegionsByMap(
            RegionList<ValuePair> region, BuildSource source,
            Map<java.lang.String, Float> attrValues) {

        // Each lookup unboxes a Float, so a missing key throws a NullPointerException.
        double maxHomz = attrValues.get(AscatPlatforms.MAX_HOMOZYGOUS_KEY);
        double homoSelect =
                attrValues.get(AscatPlatforms.PROPORTION_HOMO_KEY);
        double heteSelect =
                attrValues.get(AscatPlatforms.PROPORTION_HETERO_KEY);
        double openSelect =
                attrValues.get(AscatPlatforms.PROPORTION_OPEN_KEY);
        // The cast truncates: 10.9 becomes 10.
        int segmentLength =
                (int) ((double) attrValues.get(AscatPlatforms.SEGMENT_LENGTH_KEY));

        // minor allele frequencies of all regions, sorted.

        double[] ratios = new double[region.size()];

        for (int i = 0; i < region.size(); ++i) {
            ratios[i] = minorAlleleFreq(region.get(i).getValue().second);
        }


        // compute LOHlimit from the allele freq location distribution;
        // if the default limit is bigger, use the default one

        Arrays.sort(ratios);

        // The index round(length * homoSelect) must stay below the number of regions, so an empty
        // list or a share that rounds up to the full length throws. For example, 200 regions with
        // homoSelect 0.3 pick index 60.
        double LOHlimitPrior =
                ratios[(int) Math.round(ratios.length * homoSelect)];
        // The limit never falls below the maxHomz value from the map.
        LOHlimitPrior = Math.max(LOHlimitPrior, maxHomz);

        // keep the regions whose minor allele frequency exceeds the limit

        RegionCollection<ValuePair> highLOH =
                genome.model.SegmentStats.newList();
        for (int i = 0; i < region.size(); ++i) {

            Region<ValuePair> cur = region.get(i);

            // Written as a negated greater-than so that regions whose folded value is NaN are
            // dropped, since any comparison with NaN is false.
            if (!(minorAlleleFreq(cur.getValue().second) > LOHlimitPrior))
                continue;

            highLOH.add(cur);
        }

        final RegionList<ValuePair> highestLOH =
                highLOH.build();

        // split the selected regions into runs

        List<RegionList<ValuePair>> runs =
                splitRuns(source, highestLOH);

        // the seed count is the lower of the heterozygous share of all
        // regions and the selected count minus the open share of all
        // regions.

        int targetAlleleSpike =
                (int) Math.round(Math.min(heteSelect * region.size(),
                        highestLOH.size() - openSelect * region.size()));

        MultiMap<Double, Region<ValuePair>> order =
                new MultiMap<>();

        // rank each region by the smallest deviation of its value from
        // the variance of a window before, around or after it

        for (int i = 0; i < runs.size(); i++) {
            RegionList<ValuePair> run = runs.get(i);

            double allelicContrast[] = splitValues(run)[1];

            // Folding again leaves the values unchanged, because splitValues already folded row 1
            // and folded values never exceed 0.5.
            foldToMinor(allelicContrast);

            // The window length is capped at the run size, so short runs get shorter windows.
            int n = Math.min(run.size(), segmentLength);
            for (int j = 0; j < run.size(); j++) {

                double v1 = Double.NaN;
                double v2 = Double.NaN;
                double v3 = Double.NaN;

                // Window of the n values just before j, excluding j.
                if (j >= n) {
                    v1 =
                            Math.abs(ArrayStats.variance(Arrays.copyOfRange(
                                    allelicContrast, j - n, j))
                                    - allelicContrast[j]);
                }

                // Window of n / 2 values on each side, with the end exclusive, so an odd n uses n
                // - 1 values.
                if (j >= n / 2 && j < run.size() - n / 2) {
                    v2 = Math.abs(ArrayStats.variance(Arrays.copyOfRange(
                            allelicContrast, j - n / 2, j + n / 2))
                            - allelicContrast[j]);
                }

                // Window of the n values just after j, excluding j.
                if (j < run.size() - n) {
                    v3 =
                            Math.abs(ArrayStats.variance(Arrays.copyOfRange(
                                    allelicContrast, j + 1, j + n + 1))
                                    - allelicContrast[j]);
                }

                // Arrays.sort puts NaN last, so the key is the smallest deviation among the
                // windows that fit, and NaN only when none fits. With n equal to the run size, v1
                // and v3 never fit; for a run of 4 no v2 fits either, while for a run of 5 only j
                // = 2 gets a key.
                double[] variances = new double[] {v1, v2, v3};
                Arrays.sort(variances);

                order.put(variances[0], run.get(j));
            }
        }

        int predictedSeeds = Math.min(order.size(), targetAlleleSpike);
        List<Region<ValuePair>> sorted =
                order.firstValues(predictedSeeds);
        RegionCollection<ValuePair> sortedCollection =
                genome.model.SegmentStats.newList();

        for (Region<ValuePair> o : sorted) {
            // Non-finite regions are dropped after the count is taken, so fewer than
            // predictedSeeds regions can be returned.
            if (!isValidRegion(o))
                continue;

            sortedCollection.add(o);
        }

        return sortedCollection.build();
    }

    /**
     * Checks that both values of the given region are finite numbers.
     */

    private static boolean isValidRegion(Region<ValuePair> region) {
        return Double.isNaN(region.getValue().first) ? false : !Double
                .isInfinite(region.getValue().first) && !Double
                .isNaN(region.getValue().second)
                && !Double.isInfinite(region.getValue().second);
    }

    /**
     * Over the selected indexes within [start, end), computes a robust
     * spread of the minor allele frequencies and the mean distance of
     * the values from 0.5.
     *
     * @param population    value collection
     * @param start         starting index (inclusive)
     * @param end           ending index (exclusive)
     * @param selection     a list of selected indexes
     * @return a pair of the robust spread of the minor allele
     *         frequencies, and the mean distance from half.
     */

    public static Pair<Double, Double> summarizeMasked(
            double[] population, int start, int end, int[] selection) {

        double median = 0;
        double skewness = 0;
        int n = 0;

        List<Double> distance = new ArrayList<>((end - start) / 2);

        // One cursor is advanced with ascending i across the whole range.
        IntCursor curs = new IntCursor(selection);
        for (int i = start; i < end; i++) {
            if (!curs.seek(i)) {
                continue;
            }

            skewness += distanceFromHalf(population[i]);
            ++n;

            distance.add(minorAlleleFreq(population[i]));
        }

        // Despite its name, median holds the robust standard deviation of the folded values.
        median =
                ArrayStats
                        .robustStdDev(ArrayUtils.toPrimitive(distance
                                .toArray(new Double[distance.size()])));

        // With no selected index the mean distance stays 0.
        if (n > 0) {
            skewness /= n;
        }

        return new Pair<>(median, skewness);
    }

    /**
     * Compute the variance and the mean of the distance from 0.5 of the
     * values at the selected indexes within [start, end).
     *
     * @param population       series of values
     * @param start            starting index (inclusive)
     * @param end              ending index (exclusive)
     * @param selection        the list of array indexes to consider
     * @return a pair of the variance and the mean.
     */

    public static Pair<Double, Double> maskedMeanVariance(double[] population,
            int start, int end, int[] selection) {

        int n = 0;
        double mean = 0;
        double variance = 0;

        // compute the mean

        IntCursor meanCursor = new IntCursor(selection);
        for (int i = start; i < end; i++) {
            if (!meanCursor.seek(i)) {
                continue;
            }

            mean += distanceFromHalf(population[i]);
            ++n;
        }

        if (n > 0) {
            mean /= n;
        }

        // now compute the difference from the mean

        n = 0;
        // A second cursor is created because the first was already moved past end by the mean
        // pass.
        IntCursor varianceCursor = new IntCursor(selection);
        for (int i = start; i < end; i++) {
            if (!varianceCursor.seek(i)) {
                continue;
            }

            variance += Math.pow(distanceFromHalf(population[i]) - mean, 2);
            ++n;
        }

        // Divides by n rather than n - 1. With no selected index this is 0 / 0, giving NaN with a
        // mean of 0. For example, values 0.1, 0.9 and 0.5 give distances 0.4, 0.4 and 0, a mean of
        // 0.267 and a variance of about 0.0356.
        Double var = variance / n;

        return new Pair<>(var, mean);
    }

    public static double[][] splitValues(
            RegionList<ValuePair> section) {

        // Row 0 holds the first values unchanged; row 1 holds the second values folded to the
        // minor allele frequency.
        double[][] parts = new double[2][section.size()];
        for (int i = 0; i < section.size(); ++i) {
            ValuePair value = section.get(i).getValue();
            parts[0][i] = value.first;
            parts[1][i] = minorAlleleFreq(value.second);
        }

        return parts;
    }

    /**
     * Converts allele frequency to the minor allele frequency, such
     * that the range [0, 0.5] remains, and (0.5, 1.0] maps around to
     * [0.5, 0).
     *
     * @param alleleFrequency the value to clamp.
     * @return the minor allele frequency for the passed allele frequency.
     */

    public static double minorAlleleFreq(double alleleFrequency) {
        // For example, 0.7 gives about 0.3 and 0.5 stays 0.5. NaN is returned unchanged, and
        // values above 1 become negative.
        return alleleFrequency > 0.5 ? 1 - alleleFrequency : alleleFrequency;
    }

    /**
     * Remap the passed-array to be in terms of the minor allele
     * frequency, which will remap all (0.5, 1.0] terms to the
     * corresponding value in the range [0, 0.5).
     *
     * @param alleleFrequency the array to clamp.
     */

    public static void foldToMinor(double[] alleleFrequency) {
        for (int i = 0; i < alleleFrequency.length; ++i) {
            alleleFrequency[i] = minorAlleleFreq(alleleFrequency[i]);
        }
    }

    /**
     * Convert an allele frequency to its absolute distance from the
     * ideal mixing of 0.5.
     *
     * @param alleleFrequency the value to convert.
     * @return the distance from half for the passed allele frequency.
     */

    public static double distanceFromHalf(double alleleFrequency) {
        // For example, 0.2 and 0.8 both give 0.3.
        return Math.abs(alleleFrequency - 0.5);
    }

    /**
     * Remap the passed-array to be in terms of the distance from
     * half.
     *
     * @param alleleFrequency the array to convert.
     */

    public static void toDistanceFromHalf(double[] alleleFrequency) {
        for (int i = 0; i < alleleFrequency.length; ++i) {
            alleleFrequency[i] = distanceFromHalf(alleleFrequency[i]);
        }
    }

    /**
     * Split the regions into runs.  A run ends where the chromosome
     * changes, or where two consecutive regions lie on both sides of
     * the chromosome's boundary.
     *
     * @param source   the build providing the chromosome boundaries.
     * @param region   the regions to split.
     * @return the non-empty runs.
     */

    public static List<RegionList<ValuePair>> splitRuns(BuildSource source,
            RegionList<ValuePair> region) {

        List<RegionList<ValuePair>> parse =
                new ArrayList<>(40);

        // index of the first region of the current run, and index of
        // the previously visited region.

        int seqOfs = 0;
        int seqLast = seqOfs;

        // The list must be non-empty, or get(0) throws.
        Region<ValuePair> originRegion = region.get(seqLast);

        // The boundary is read once per chromosome and replaced only on a chromosome change.
        double seqEnd = source.getChromosomes()[originRegion.getChromosome()].size;

        for (int seqNext = 1; seqNext < region.size(); seqNext++) {

            Region<ValuePair> destRegion = region.get(seqNext);

            // if the origin region's chromosome does not equal the
            // destination, then this is a hard split.

            if (originRegion.getRegion().getChromosome() != destRegion
                    .getRegion().getChromosome()) {

                RegionList<ValuePair> segment =
                        region.subList(seqOfs, seqLast + 1);
                if (!segment.isEmpty()) {
                    parse.add(segment);
                }

                // start a new run at the destination region and take
                // the boundary of its chromosome.

                seqOfs = seqNext;
                seqEnd =
                        source.getChromosomes()[destRegion.getChromosome()].size;

            } else {

                // split where the two regions straddle the boundary.

                if ((originRegion.getRegion().getStart() < seqEnd)
                        && (destRegion.getRegion().getEnd() > seqEnd)) {

                    RegionList<ValuePair> segment =
                            region.subList(seqOfs, seqLast + 1);
                    if (!segment.isEmpty()) {
                        parse.add(segment);
                    }

                    seqOfs = seqNext;
                }
            }

            // The previous index advances on every step, whether or not a split happened.
            seqLast = seqNext;
            originRegion = destRegion;

        }

        // include the final run.

        RegionList<ValuePair> segment = region.subList(seqOfs, seqLast + 1);
        if (!segment.isEmpty()) {
            parse.add(segment);
        }

        return parse;
    }

    /**
     * For each run, look up the observed value at the position of each
     * of its regions; positions without an observed value are dropped.
     *
     * @param runs       the runs whose positions are looked up.
     * @param observed   the regions providing the values.
     * @return one list of regions with the observed values per run.
     */

    public static List<RegionList<ValuePair>> remapRuns(List<RegionList<ValuePair>> runs,
            RegionList<ValuePair> observed) {

        List<RegionList<ValuePair>> list =
                new ArrayList<>(runs.size());

        // A single cursor is shared by all runs instead of being restarted for each one.
        SegmentCursor<ValuePair> observedCursor
                = new SegmentCursor<>(observed);

        for (int i = 0; i < runs.size(); i++) {

            RegionCollection<ValuePair> ok = genome.model.SegmentStats.newList();

            for (Region<ValuePair> modelValue :
                    runs.get(i)) {

                ValuePair folded =
                        observedCursor.seekValue(modelValue
                                .getRegion());

                if (folded == null) {
                    continue;
                }

                ok.add(RegionFactory.createRegion(
                        modelValue.getRegion(), folded));

            }

            // A run is added even when none of its positions matched, so the result always has one
            // list per run.
            list.add(ok.build());
        }

        return list;
    }

    /**
     * Collapse consecutive regions at the same position into a single
     * region holding their averaged values.  Regions with unusable
     * values are skipped.
     *
     * @param region   the sorted regions to collapse.
     * @return the collapsed regions.
     */

    public static RegionList<ValuePair> collapseRuns(
            RegionList<ValuePair> region) {

        RegionCollection<ValuePair> fresh = genome.model.SegmentStats.newListWithCapacity(region.size());

        List<Region<ValuePair>> pending =
                new ArrayList<>(region.size());

        // The first region is taken without the usability check, and an empty list throws here.
        pending.add(region.get(0));

        for (Region<ValuePair> cur : region.subList(1, region.size())) {

            if (!isUsableRegion(cur)) {
                continue;
            }

            // Groups are keyed by the position of their first member; only adjacent regions at
            // equal positions merge, so repeated positions that are not adjacent stay separate.
            if (!cur.getRegion().equals(pending.get(0).getRegion())) {
                fresh.add(averageGroup(pending));
                pending.clear();
            }

            pending.add(cur);
        }

        // Flushes the last group; pending always holds at least one region here.
        fresh.add(averageGroup(pending));
        return fresh.build();
    }

    /**
     * Compute the average of the first and second values of the passed
     * elements. The elements must at least not be null.
     *
     * @param members  the terms to collapse into an average value.
     * @return the single member itself, or a region at the position of
     *         the first member holding the averaged values.
     */

    private static Region<ValuePair> averageGroup(List<Region<ValuePair>> members) {
        // A single member is returned as it is, not copied. For example, (1.0, 0.2) and (3.0, 0.4)
        // average to (2.0, 0.3).
        if (members.size() == 1) {
            return members.get(0);
        }

        double x = 0;
        double y = 0;

        for (Region<ValuePair> out : members) {
            x += out.getValue().first;
            y += out.getValue().second;
        }

        ValuePair mean
                = new ValuePair(x / members.size(),
                        y / members.size());

        return RegionFactory.createRegion(members.get(0).getRegion(), mean);
    }

    /**
     * Checks both values of the given region with Numbers.isFinite.
     */

    private static boolean isUsableRegion(Region<ValuePair> region) {
        return Numbers.isFinite(region.getValue().first) && Numbers.isFinite(region.getValue().second);
    }

    /**
     * Find the gaps between consecutive sorted indexes within
     * [regionStart, regionEnd] whose span exceeds the threshold.
     *
     * @param indexes           the sorted indexes.
     * @param regionStart       the first index of the range.
     * @param regionEnd         the last index of the range.
     * @param maxStrideLength   the longest allowed span.
     * @return a list of the index ranges strictly between the bounding
     *         indexes of each gap longer than the threshold.
     */

    public static List<Pair<Integer, Integer>> findGapRanges(
            int[] indexes, int regionStart, int regionEnd,
            int maxStrideLength) {

        int regionOrigin = ArrayStats.floorIndex(indexes, regionStart);
        int regionEndAt = ArrayStats.ceilingIndex(indexes, regionEnd + 1) + 1;

        // Clamps the exclusive end to the array length for use in copyOfRange.
        int regionLimit
                = (regionEndAt > indexes.length) ?
                        indexes.length : regionEndAt;

        if (regionOrigin > regionEndAt) {
            return Collections.emptyList();
        }

        // pull the position range from this sub-array

        int[] region = Arrays.copyOfRange(indexes,
                        regionOrigin, regionLimit);

        if (region.length == 0) {
            return Collections.emptyList();
        }

        // The first and last indexes are clamped into [regionStart, regionEnd], so gaps are
        // measured from the range edges.
        region[0] = Math.max(region[0], regionStart);
        region[region.length - 1] = Math.min(
                region[region.length - 1], regionEnd);

        List<Pair<Integer, Integer>> gapRange =
                new ArrayList<>();

        for (int i = 1; i < region.length; i++) {

            // The span counts both ends: indexes 10 and 15 give 6, which with a limit of 5 reports
            // the gap (11, 14); adjacent indexes give 2.
            int stepSize = region[i] - region[i - 1] + 1;
            if (stepSize > maxStrideLength) {

                gapRange.add(new Pair<>(region[i - 1] + 1,
                        region[i] - 1));

            }
        }

        return gapRange;
    }

}
