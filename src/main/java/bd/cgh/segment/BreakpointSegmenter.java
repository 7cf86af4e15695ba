package bd.cgh.segment;

import genome.valregs.RegionFactory;
import genome.valregs.Region;
import genome.valregs.GenomicRange;
import genome.model.RegionList;
import genome.model.RegionCollection;
import nexus.ascat.AscatParameters;
import app.ui.InputField;
import app.util.Quad;
import app.util.SmoothedSeries;
import app.util.Pair;
import app.util.ArrayStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;

public class BreakpointSegmenter implements Segmenter<TaggedPoint, TaggedPoint> {

    private int minSegmentLength = 10;
    private final double balanceThreshold = 0.9;
    protected int[] windowSizes = {50, 100, 200, 400, 800};
    private int currentWindowSize = 50;
    private final int probeCount = 16;
    private final int flankSize = 50;
    private final int searchRadius = 20;
    protected String name = null;
    protected List<RegionList<ValuePair>> primaryTracks;
    protected List<RegionList<ValuePair>> secondaryTracks;

    /**
     * Tracks are paired by list index, so secondaryTracks needs at least as many entries as
     * primaryTracks. gridSize replaces the default minimum segment length of 10.
     */
    public BreakpointSegmenter(List<RegionList<ValuePair>> primaryTracks, List<RegionList<ValuePair>> secondaryTracks, AscatParameters parameters) {
        this.primaryTracks = primaryTracks;
        this.secondaryTracks = secondaryTracks;
        this.minSegmentLength = parameters.gridSize;
    }

    protected void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public RegionList<TaggedPoint> segment(InputField x) {
        RegionList<TaggedPoint> result = null;
        // currentWindowSize is read by findBreakpoints as its split penalty and by splitSegments,
        // so it must be set before the tracks are processed.
        for (int windowSize : windowSizes) {
            currentWindowSize = windowSize;
            RegionCollection segments = genome.model.SegmentStats.newList();
            for (int trackIndex = 0; trackIndex < primaryTracks.size(); trackIndex++) {
                RegionList<ValuePair> aTrack = primaryTracks.get(trackIndex);
                RegionList<ValuePair> bTrack = secondaryTracks.get(trackIndex);
                //fetch indices of probes in a that also occur in b
                int[] pairedIndices = extractIndices(aTrack, bTrack);
                //center SNP values about 0
                double[][] primarySignal = SegmentStats.splitValues(aTrack);
                double[] primaryAlleleValues = primarySignal[0];
                double[] alleleFrequencies = primarySignal[1];
                double[] primaryAlleleProfile = new SmoothedSeries(primaryAlleleValues, 2.5d, 25).getSmoothed();
                double[] centeredAlleleFrequencies = Arrays.copyOf(alleleFrequencies, alleleFrequencies.length);
                SegmentStats.toDistanceFromHalf(centeredAlleleFrequencies);
                double[] smoothedAlleleFreqs = new SmoothedSeries(centeredAlleleFrequencies, 2.5d, 25).getSmoothed();
                for (int i = 0; i < alleleFrequencies.length; i++) {
                    // Puts the smoothed distance back on the side of 0.5 where the raw value lies:
                    // a smoothed 0.15 gives 0.65 for a raw 0.7 and 0.35 for a raw 0.3.
                    smoothedAlleleFreqs[i] = (alleleFrequencies[i] > 0.5d) ? 0.5d + smoothedAlleleFreqs[i] : 0.5d - smoothedAlleleFreqs[i];
                }
                //convert to probe means
                double[] pairedMeans = segmentMeans(primaryAlleleProfile, pairedIndices);
                //center SNP values about 0
                double[][] secondarySignal = SegmentStats.splitValues(bTrack);
                double[] centeredSecondaryAlleles = Arrays.copyOf(secondarySignal[1], secondarySignal[1].length);
                SegmentStats.toDistanceFromHalf(centeredSecondaryAlleles);
                double[] smoothedSecAlleles = new SmoothedSeries(centeredSecondaryAlleles, 2.5d, 15).getSmoothed();
                for (int i = 0; i < smoothedSecAlleles.length; i++) {
                    smoothedSecAlleles[i] = (secondarySignal[1][i] > 0.5d) ? 0.5d + smoothedSecAlleles[i] : 0.5d - smoothedSecAlleles[i];
                }
                //identify breakpoints
                List<Integer> breakpoints = findBreakpoints(pairedMeans, smoothedSecAlleles);
                //convert to column indices in a
                int[] segmentIndices = new int[breakpoints.size() + 2];
                segmentIndices[0] = 0;
                for (int i = 0; i < breakpoints.size(); i++) {
                    segmentIndices[i + 1] = pairedIndices[breakpoints.get(i)];
                }
                segmentIndices[segmentIndices.length - 1] = primaryAlleleValues.length - 1;
                //build the segment set of this track and add it to the segment list
                segments.addAll(buildSegmentSet(aTrack, reweightSegments(splitSegments(refineBreakpoints(ArrayStats.thinSortedValues(segmentIndices, minSegmentLength), primaryAlleleValues), pairedIndices, primaryAlleleValues, primaryAlleleProfile, alleleFrequencies), pairedIndices, alleleFrequencies)));
            }
            result = segments.build();
            // Stops at the first window size giving fewer than 800 distinct signal levels.
            // Otherwise the result for the last size is returned, or null if windowSizes is empty.
            if (countDistinct(result) < 800) {
                break;
            }
        }
        return result;
    }

    @Override
    public String getOutOfBoundChromosomes() {
        return Segmenter.findOutOfBoundChromosomes(GenomicRange.getOrganism(), primaryTracks);
    }

    /**
     * Counts distinct signalLevel values, not regions, so equal levels in different regions count
     * once.
     */
    private int countDistinct(RegionList<TaggedPoint> a) {
        Set<Object> sigs = new HashSet<>();
        for (Region region : a) {
            sigs.add(((TaggedPoint) region.getValue()).first);
        }
        return sigs.size();
    }

    /**
     * Each Quad holds start and end probe indices into c, then the mean and the weight. All
     * regions take the chromosome of c's first probe, so c must be non-empty. The stored length is
     * end minus start, so 0 to 9 gives 9.
     */
    private RegionList<TaggedPoint> buildSegmentSet(RegionList<ValuePair> c, List<Quad<Integer, Integer, Double, Double>> bp) {
        RegionCollection segL = genome.model.SegmentStats.newListWithCapacity(bp.size());
        int chromosome = c.get(0).getChromosome();
        for (Quad<Integer, Integer, Double, Double> segment : bp) {
            segL.add(RegionFactory.createRegion(chromosome, c.get(segment.first).getStart(), c.get(segment.second).getEnd(), new TaggedPoint(segment.third, segment.fourth, segment.second - segment.first)));
        }
        return segL.build();
    }

    /**
     * True when the windows from findGapRanges cover more than 90% of probes start to end
     * inclusive: with 100 probes, 91 covered passes and exactly 90 does not. A non-null list is
     * refilled in place so the caller can read the windows; with null they are discarded.
     */
    private boolean isCovered(int[] bps, int start, int end, List<Pair<Integer, Integer>> alternativeSegments) {
        if (alternativeSegments == null) {
            alternativeSegments = SegmentStats.findGapRanges(bps, start, end + 1, probeCount);
        } else {
            alternativeSegments.clear();
            alternativeSegments.addAll(SegmentStats.findGapRanges(bps, start, end + 1, probeCount));
        }
        double probesContinuouslySegmented = 0;
        for (Pair<Integer, Integer> range : alternativeSegments) {
            probesContinuouslySegmented += (range.second - range.first);
        }
        return (probesContinuouslySegmented / (end - start + 1) > balanceThreshold);
    }

    private List<Quad<Integer, Integer, Double, Double>> splitSegments(int[] bps, int[] snpsWithFlanks, double[] primaryAlleleValues, double[] primaryAlleleProfile, double[] alleleFrequencies) {
        List<Quad<Integer, Integer, Double, Double>> result = new ArrayList<>((int) ((1.1d) * bps.length));
        int start = 0;
        // One pass per interval between breakpoints, the last ending at the final probe. Each
        // segment starts at the previous end, so neighbouring segments share their boundary probe.
        for (int i = 1; i < bps.length; i++) {
            int end = bps[i];

            List<Pair<Integer, Integer>> alternativeSegments = new ArrayList<>();
            // isCovered refills alternativeSegments, which the else branch then iterates.
            if (isCovered(snpsWithFlanks, start, end, alternativeSegments)) {
                result.add(new Quad<>(start, end, ArrayStats.mean(primaryAlleleValues, start, end + 1), 0d));
                //segment only as a single continuous state
                start = end;
            } else {
                TreeSet<Integer> basicSplits = new TreeSet<>();
                for (int j = 0; j < alternativeSegments.size(); j++) {
                    Pair<Integer, Integer> missing = alternativeSegments.get(j);
                    //trim flanks
                    int flankSizeLeft = flankSize;
                    if (missing.first < flankSizeLeft) {
                        flankSizeLeft = missing.first;
                    }
                    int flankSizeRight = flankSize;
                    if (1 + missing.second + flankSize > primaryAlleleProfile.length) {
                        flankSizeRight = primaryAlleleProfile.length - 1 - missing.second;
                    }
                    //isolate a small number of SNPs in the region
                    for (Integer split : segmentWindow(Arrays.copyOfRange(primaryAlleleProfile, missing.first - flankSizeLeft, missing.second + 1 + flankSizeRight), 3, (int) Math.floor(currentWindowSize / 4), missing.first, missing.second + 1, flankSizeLeft, flankSizeRight)) {
                        if (split >= missing.first && split <= missing.second) {
                            basicSplits.add(split);
                        }
                    }
                }
                basicSplits.add(start);
                basicSplits.add(end);
                //format initial split values to match minimum segment size
                int[] thinnedSplits = ArrayStats.thinSortedValues(ArrayUtils.toPrimitive(basicSplits.toArray(new Integer[basicSplits.size()])), minSegmentLength);
                //drop the leading split
                if (thinnedSplits.length > 0) {
                    // The first value is dropped because the loop below uses start as the first
                    // piece's start, so each remaining value is a piece end.
                    thinnedSplits = Arrays.copyOfRange(thinnedSplits, 1, thinnedSplits.length);
                }
                int start2 = 0;
                // With at most one value left there is no interior split, and the whole interval
                // becomes one segment flagged 10.
                if (thinnedSplits.length <= 1) {
                    result.add(new Quad<>(start, end, ArrayStats.mean(primaryAlleleValues, start, end + 1), 10d));
                    start = end;
                } else {
                    for (int j = 0; j < thinnedSplits.length; j++) {
                        start2 = (j == 0) ? start : thinnedSplits[j - 1];
                        int end2 = thinnedSplits[j];
                        // 10 marks a piece for reweightSegments; 0 leaves its fourth value as is.
                        double contamination = (isCovered(snpsWithFlanks, start2, end2, null) ? 0d : 10d);
                        result.add(new Quad<>(start2, end2, ArrayStats.mean(primaryAlleleValues, start2, end2 + 1), contamination));
                        start = end2;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Where a segment's fourth value is positive, replaces it with 0.5 when the group mean from
     * maskedMeanVariance is small and with 0.5 - mean otherwise. The limit is 2 * sqrt(ss / n). Example:
     * ss / n of 0.0025 gives a limit of 0.1. A mean of 0.06 gives sqrt(2 * 0.0036) ≈ 0.085 and so
     * 0.5, while a mean of 0.1 gives ≈ 0.141 and so 0.4. Other segments pass through unchanged.
     */
    private List<Quad<Integer, Integer, Double, Double>> reweightSegments(List<Quad<Integer, Integer, Double, Double>> segments, int[] bps, double[] alleleFrequencies) {
        Map<Integer, Double> movedSegments = new HashMap<>();
        int n = 0;
        double ss = 0;
        for (int i = 0; i < segments.size(); i++) {
            Quad<Integer, Integer, Double, Double> seg = segments.get(i);
            if (seg.fourth > 0) {
                Pair<Double, Double> a = SegmentStats.maskedMeanVariance(alleleFrequencies, seg.first, seg.second, bps);
                // Groups whose second value is NaN or not positive count toward neither n nor ss
                // and store 0, which always yields 0.5 below.
                if (!Double.isNaN(a.second) && a.second > 0) {
                    movedSegments.put(i, a.second);
                    n++;
                    ss += a.first;
                } else {
                    movedSegments.put(i, 0d);
                }
            }
        }
        // If no group was accepted, n is 0 and this is NaN. Every comparison below then fails, and
        // flagged segments get 0.5 - mean.
        double sqrtRootMean = Math.sqrt(ss / n);
        List<Quad<Integer, Integer, Double, Double>> weightedSegments = new ArrayList<>(segments.size());
        for (int i = 0; i < segments.size(); i++) {
            Quad<Integer, Integer, Double, Double> seg = segments.get(i);
            if (seg.fourth > 0) {
                double mean = movedSegments.get(i);
                double x = (Math.sqrt(2 * mean * mean) < 2 * sqrtRootMean) ? 0.5d : 0.5d - mean;
                weightedSegments.add(new Quad<>(seg.first, seg.second, seg.third, x));
            } else {
                weightedSegments.add(seg);
            }
        }
        return weightedSegments;
    }

    /**
     * Fewer than two breakpoints give an empty array, and exactly two come back unchanged.
     */
    private int[] refineBreakpoints(int[] bps, double[] alleleFrequencies) {
        //fetch mean preceding segment and mean antecendant segment
        if (bps.length <= 1) {
            return new int[0];
        } else if (bps.length == 2) {
            return bps;
        }
        double[] splitSegmentMeans = new double[bps.length - 1];
        for (int i = 1; i < bps.length; i++) {
            splitSegmentMeans[i - 1] = ArrayStats.mean(alleleFrequencies, bps[i - 1], bps[i]);
        }
        //find best position for breakpoint within searchRadius of the original
        int[] refinedBreakpoints = new int[bps.length];
        refinedBreakpoints[0] = 0;
        // Each interior breakpoint is searched within searchRadius while staying at least one
        // probe inside its neighbours: with 100, 130 and 200, the range for 130 is 110 to 150.
        // Neighbours at most two apart leave an empty range, and findBestSplit then throws.
        for (int i = 1; i < bps.length - 1; i++) {
            final int leftSegmentStart = Math.max(bps[i] - searchRadius, bps[i - 1] + 1);
            final int rightSegmentEnd = Math.min(bps[i] + searchRadius, bps[i + 1] - 1);
            refinedBreakpoints[i] = findBestSplit(alleleFrequencies, leftSegmentStart, rightSegmentEnd, splitSegmentMeans[i - 1], splitSegmentMeans[i]);
        }
        refinedBreakpoints[refinedBreakpoints.length - 1] = alleleFrequencies.length - 1;
        //min segment
        return ArrayStats.thinSortedValues(refinedBreakpoints, minSegmentLength);
    }

    /**
     * Scans the series in overlapping windows: at most 551 values for the first window and 601
     * after that, each starting 101 before the previous end. For 2000 values the windows are [0,
     * 551), [450, 1051), [950, 1551) and [1450, 2000). This bounds the quadratic work per window,
     * and the set merges breakpoints found twice.
     */
    private List<Integer> findBreakpoints(double[] alleleFrequencies, double[] secondaryValues) {
        int maxSegmentSize = 500;
        int stepSize = 50;
        int start = 0;
        Set<Integer> breakpoints = new HashSet<>();
        int end = Math.min(maxSegmentSize + stepSize + 1, alleleFrequencies.length);
        while (start < alleleFrequencies.length) {
            final double[] primaryAlleleSubSegment = Arrays.copyOfRange(alleleFrequencies, start, end);
            final double[] secondaryAlleleSubSegment = Arrays.copyOfRange(secondaryValues, start, end);
            int[] segmentBps = dynamicSegmentation(primaryAlleleSubSegment, secondaryAlleleSubSegment, 3, currentWindowSize, start, end, stepSize, alleleFrequencies.length);

            for (int bp : segmentBps) {
                breakpoints.add(bp);
            }
            //set new coordinates for next segment to be analysed
            start = (end == alleleFrequencies.length) ? alleleFrequencies.length : end - 2 * stepSize - 1;
            end = Math.min(start + maxSegmentSize + 2 * stepSize + 1, alleleFrequencies.length);
        }
        List<Integer> breakPoints = new ArrayList<>(breakpoints);
        Collections.sort(breakPoints);
        return breakPoints;
    }

    /**
     * One mean per paired index, averaging the run from the previous cut to the midpoint before
     * the next paired index; the last cut is the final value. For bps 0, 10, 20 and 30 values, the
     * cuts are 5, 15 and 29, so the means cover 0-5, 6-15 and 16-29. bps must be non-empty.
     */
    private double[] segmentMeans(double[] alleleFrequencies, int[] bps) {
        int[] refSegmentIndices = new int[bps.length];
        refSegmentIndices[bps.length - 1] = alleleFrequencies.length - 1;
        if (bps.length > 1) {
            for (int i = 0; i < bps.length - 1; i++) {
                refSegmentIndices[i] = (int) Math.floor((bps[i] + bps[i + 1]) / 2);
            }
        }
        //convert to probe means
        double[] means = new double[bps.length];
        double segTotal = 0, nProbesInWindow = 0;
        int segmentIndex = 0;
        for (int j = 0; j < alleleFrequencies.length; j++) {
            segTotal += alleleFrequencies[j];
            nProbesInWindow++;
            if (j == refSegmentIndices[segmentIndex]) {
                means[segmentIndex] = segTotal / nProbesInWindow;
                segTotal = 0;
                nProbesInWindow = 0;
                segmentIndex++;
            }
        }
        return means;
    }

    /**
     * Tries every split from leftSegmentStart to radiusEnd - 1, measuring values up to the split
     * against meanPreceding and later ones against meanAfter by absolute deviation. The strict
     * comparison keeps the earliest best split. An empty range sets the name to an error message
     * and throws.
     */
    private int findBestSplit(double[] alleleFrequencies, int leftSegmentStart, int radiusEnd, double meanPreceding, double meanAfter) {
        int bestBreakpoint = -1;
        double leastResidual = 10e19d;//sentinel above any expected residual
        for (int i = leftSegmentStart; i < radiusEnd; i++) {
            //measure residual for all choice of BP within entire radius range
            double residual = 0;
            for (int j = leftSegmentStart; j < radiusEnd; j++) {
                residual = (j <= i) ? residual + Math.abs(alleleFrequencies[j] - meanPreceding) : residual + Math.abs(alleleFrequencies[j] - meanAfter);
            }
            if (residual < leastResidual) {
                leastResidual = residual;
                bestBreakpoint = i;
            }
        }
        if (bestBreakpoint == -1) {
            //no candidate split was found in the given range
            setName("Error encountered when finding refined breakpoint");
            System.err.println(alleleFrequencies.length + " <> " + leftSegmentStart + " <> " + radiusEnd + " <> " + meanPreceding + " <> " + meanAfter);
            throw new IllegalArgumentException("Error encountered when finding refined breakpoint");
        } else if (bestBreakpoint < leftSegmentStart) {
            bestBreakpoint = leftSegmentStart;
        } else if (bestBreakpoint > radiusEnd - 1) {
            bestBreakpoint = radiusEnd - 1;
        }
        return bestBreakpoint;
    }

    /**
     * Jointly segments a and b by penalised partitioning. Each segment has at least w values, and
     * each split costs l. Returns absolute positions (offset by breakpointOffset) that lie outside
     * the flanks. Windows shorter than 2w give none.
     */
    private int[] dynamicSegmentation(double[] a, double[] b, int w, int l, int breakpointOffset, int windowEnd, int flank, int totalLength) {
        //penalties:
        int lambda = l;//lambda (0 to infinity) -> relates to the number of segments in the result. Smaller lambda = more segments

        if (a.length < 2 * w) {
            return new int[]{};
        }
        //ANOVA objective function
        double vX = ArrayStats.variance(a);
        double vY = ArrayStats.variance(b);
        double accA = app.util.ArrayUtils.sumDoubles(ArrayUtils.subarray(a, 0, w));
        double sqrAccA = app.util.ArrayUtils.sumSquares(ArrayUtils.subarray(a, 0, w));
        double localXStat = accA / w;
        double accB = app.util.ArrayUtils.sumDoubles(ArrayUtils.subarray(b, 0, w));
        double sqrAccB = app.util.ArrayUtils.sumSquares(ArrayUtils.subarray(b, 0, w));
        double localYStat = accB / w;
        double[] costFunction = new double[a.length];
        // Cost of the first w values as one segment. Each signal's squared deviation is divided by
        // its variance, so neither signal outweighs the other through its scale alone.
        costFunction[w - 1] = (sqrAccA - accA * localXStat) / vX + (sqrAccB - accB * localYStat) / vY;
        //backwards sweep
        int[] prevSplit = new int[a.length];
        //local statistics trackers
        double[] localMeanA = new double[a.length];
        localMeanA[w - 1] = localXStat;
        double[] localMeanB = new double[b.length];
        localMeanB[w - 1] = localYStat;

        double[] tempA = new double[a.length];
        double[] tempAverageA = new double[a.length];
        double[] tempSqrAccA = new double[a.length];
        double[] tempB = new double[a.length];
        double[] tempAverageB = new double[a.length];
        double[] tempSqrAccB = new double[a.length];
        double[] candidateCost = new double[a.length];

        double[] slopeA00;
        double[] slopeB01;
        int arrStart;
        int arrEnd;
        double minValue;

        //short preprocessing sweep to ensure no anomolies with the bounds of prematurely finding a min border as an inflexion
        for (int borderSplit = w; borderSplit < 2 * w - 1; borderSplit++) {
            arrStart = w;
            arrEnd = borderSplit + 1;
            addToRange(tempA, a[borderSplit], arrStart, arrEnd);
            averageRange(tempAverageA, tempA, arrStart, arrEnd);
            addSquaredToRange(tempSqrAccA, a[borderSplit], arrStart, arrEnd);
            localMeanA[borderSplit] = (accA + tempA[w]) / borderSplit;
            double sqrBracketA00 = sqrAccA + tempSqrAccA[w] - borderSplit * localMeanA[borderSplit] * localMeanA[borderSplit];
            //add to b pattern
            addToRange(tempB, b[borderSplit], arrStart, arrEnd);
            averageRange(tempAverageB, tempB, arrStart, arrEnd);
            addSquaredToRange(tempSqrAccB, b[borderSplit], arrStart, arrEnd);
            localMeanB[borderSplit] = (accB + tempB[w]) / borderSplit;
            double sqrBracketB01 = sqrAccB + tempSqrAccB[w] - borderSplit * localMeanB[borderSplit] * localMeanB[borderSplit];
            //compute the residual
            costFunction[borderSplit] = sqrBracketA00 / vX + sqrBracketB01 / vY;
        }

        for (int borderSplit = 2 * w - 1; borderSplit < a.length; borderSplit++) {
            //add to local stats
            arrStart = w;
            arrEnd = borderSplit + 1;
            // After this step tempA[j] holds the sum of a[j..borderSplit] for every j from w to
            // borderSplit, tempSqrAccA[j] the sum of squares and tempAverageA[j] the mean,
            // because each new value is added to every earlier start. Each border costs work in
            // proportion to its index, so one window is quadratic in its length.
            addToRange(tempA, a[borderSplit], arrStart, arrEnd);
            averageRange(tempAverageA, tempA, arrStart, arrEnd);
            addSquaredToRange(tempSqrAccA, a[borderSplit], arrStart, arrEnd);
            //compute slope
            slopeA00 = computeSlope(tempA, tempAverageA, tempSqrAccA, vX, arrStart, arrEnd);
            //add to b pattern
            addToRange(tempB, b[borderSplit], arrStart, arrEnd);
            averageRange(tempAverageB, tempB, arrStart, arrEnd);
            addSquaredToRange(tempSqrAccB, b[borderSplit], arrStart, arrEnd);
            slopeB01 = computeSlope(tempB, tempAverageB, tempSqrAccB, vY, arrStart, arrEnd);
            //cumulative cost of every candidate split
            fillCumulativeWithCost(candidateCost, costFunction, slopeA00, slopeB01, w, arrEnd);
            //determine index of minimum value. this corresponds to the best fit for the current split border
            int currentSplit = ArrayStats.indexOfMin(candidateCost, arrStart, arrEnd);
            // A negative index skips this border and leaves it with cost 0 and prevSplit 0.
            if (currentSplit < 0) {
                continue;
            }
            // The penalty is added once per split, so a split is kept only if it lowers the cost
            // by more than lambda. Larger window sizes therefore give fewer breakpoints.
            minValue = candidateCost[currentSplit] + lambda;
            double testLocalMeanA = tempAverageA[currentSplit];
            double testLocalMeanB = tempAverageB[currentSplit];
            //cost of leaving the window unsplit
            localMeanA[borderSplit] = (accA + tempA[w]) / borderSplit;
            double testMinValue = (tempSqrAccA[w] + sqrAccA - borderSplit * localMeanA[borderSplit] * localMeanA[borderSplit]) / vX;
            localMeanB[borderSplit] = (accB + tempB[w]) / borderSplit;
            testMinValue += (tempSqrAccB[w] + sqrAccB - borderSplit * localMeanB[borderSplit] * localMeanB[borderSplit]) / vY;
            // Ties keep the split because the comparison is strict. A stored split of 0 means no
            // split and ends the backtrack below.
            if (testMinValue < minValue) {//no split is cheaper
                currentSplit = 0;
                testLocalMeanA = localMeanA[borderSplit];
                testLocalMeanB = localMeanB[borderSplit];
                minValue = testMinValue;
            }
            //store value in trajectory
            costFunction[borderSplit] = minValue;
            localMeanA[borderSplit] = testLocalMeanA;
            localMeanB[borderSplit] = testLocalMeanB;
            prevSplit[borderSplit] = currentSplit;
        }

        //return breakpoints
        Set<Integer> breakPoints = new TreeSet<>();
        int sbp = a.length - 1;
        breakPoints.add(breakpointOffset + sbp);
        // Walks back from the last index through prevSplit[sbp - 1]. Each stored split is at most
        // its own border index, so sbp strictly falls and the loop ends. Index 0 of the window is
        // also added when it is reached.
        while (sbp > 0) {
            sbp = prevSplit[sbp - 1];
            breakPoints.add(breakpointOffset + sbp);
        }
        //keep only breakpoints outside the overlapping flanks
        int flankLeft = (breakpointOffset == 0) ? 2 * w - 1 : breakpointOffset + flank;
        int flankRight = (totalLength == windowEnd) ? windowEnd - 2 * w - 1 : windowEnd - flank - 1;
        //format into maximum range
        Set<Integer> trimmedBp = new TreeSet<>();
        for (Integer bp : breakPoints) {
            if (bp >= flankLeft && bp <= flankRight) {
                trimmedBp.add(bp);
            }
        }
        return ArrayUtils.toPrimitive(trimmedBp.toArray(new Integer[trimmedBp.size()]));
    }

    /**
     * Single-signal form of dynamicSegmentation without variance scaling. a is the window plus its
     * flanks, so results are shifted by startOfTestWindow - flankLeft back to series positions.
     * They are kept only inside the window, or from 2w - 1, or up to endOfTestWindow - 2w - 1
     * where a flank was clipped to 0.
     */
    protected List<Integer> segmentWindow(double[] a, int w, int l, int startOfTestWindow, int endOfTestWindow, int flankLeft, int flankRight) {
        //penalties:
        int lambda = l;//lambda (0 to infinity) -> relates to the number of segments in the result. Smaller lambda = more segments

        if (a.length < 2 * w) {
            return Collections.<Integer>emptyList();
        }
        //ANOVA objective function
        double accA = app.util.ArrayUtils.sumDoubles(ArrayUtils.subarray(a, 0, w));
        double sqrAccA = app.util.ArrayUtils.sumSquares(ArrayUtils.subarray(a, 0, w));
        double localXStat = accA / w;

        double[] costFunction = new double[a.length];
        costFunction[w - 1] = (sqrAccA - accA * localXStat);
        //backwards sweep
        int[] prevSplit = new int[a.length];
        //local statistics trackers
        double[] localMeanA = new double[a.length];
        localMeanA[w - 1] = localXStat;

        double[] tempA = new double[a.length];
        double[] tempAverageA = new double[a.length];
        double[] tempSqrAccA = new double[a.length];
        double[] candidateCost = new double[a.length];

        double[] slopeA00;
        int arrStart;
        int arrEnd;
        double minValue;

        //short preprocessing sweep to ensure no anomolies with the bounds of prematurely finding a min border as an inflexion
        for (int borderSplit = w; borderSplit < 2 * w - 1; borderSplit++) {
            arrStart = w;
            arrEnd = borderSplit + 1;
            addToRange(tempA, a[borderSplit], arrStart, arrEnd);
            averageRange(tempAverageA, tempA, arrStart, arrEnd);
            addSquaredToRange(tempSqrAccA, a[borderSplit], arrStart, arrEnd);
            localMeanA[borderSplit] = (accA + tempA[w]) / borderSplit;
            double sqrBracketA00 = sqrAccA + tempSqrAccA[w] - borderSplit * localMeanA[borderSplit] * localMeanA[borderSplit];
            //compute the residual
            costFunction[borderSplit] = sqrBracketA00;
        }

        for (int borderSplit = 2 * w - 1; borderSplit < a.length; borderSplit++) {
            //add to local stats
            arrStart = w;
            arrEnd = borderSplit + 1;
            addToRange(tempA, a[borderSplit], arrStart, arrEnd);
            averageRange(tempAverageA, tempA, arrStart, arrEnd);
            addSquaredToRange(tempSqrAccA, a[borderSplit], arrStart, arrEnd);
            //compute slope
            slopeA00 = computeSlope(tempA, tempAverageA, tempSqrAccA, 1, arrStart, arrEnd);
            //cumulative cost of every candidate split
            fillCumulativeSum(candidateCost, costFunction, slopeA00, w, arrEnd);
            //determine index of minimum value. this corresponds to the best fit for the current split border
            int currentSplit = ArrayStats.indexOfMin(candidateCost, arrStart, arrEnd);
            if (currentSplit < 0) {
                continue;
            }
            minValue = candidateCost[currentSplit] + lambda;
            double testLocalMeanA = tempAverageA[currentSplit];
            //cost of leaving the window unsplit
            localMeanA[borderSplit] = (accA + tempA[w]) / borderSplit;
            double testMinValue = (tempSqrAccA[w] + sqrAccA - borderSplit * localMeanA[borderSplit] * localMeanA[borderSplit]);
            if (testMinValue < minValue) {//no split is cheaper
                currentSplit = 0;
                testLocalMeanA = localMeanA[borderSplit];
                minValue = testMinValue;
            }
            //store value in trajectory
            costFunction[borderSplit] = minValue;
            localMeanA[borderSplit] = testLocalMeanA;
            prevSplit[borderSplit] = currentSplit;
        }

        //return breakpoints
        Set<Integer> breakPoints = new TreeSet<>();
        int breakpointOffset = startOfTestWindow - flankLeft;
        int sbp = a.length - 1;
        breakPoints.add(breakpointOffset + sbp);
        while (sbp > 0) {
            sbp = prevSplit[sbp - 1];
            breakPoints.add(breakpointOffset + sbp);
        }
        //keep only breakpoints outside the flanks
        flankLeft = (flankLeft == 0) ? 2 * w - 1 : startOfTestWindow;
        flankRight = (flankRight == 0) ? endOfTestWindow - 2 * w - 1 : endOfTestWindow - 1;
        //format into maximum range
        Set<Integer> trimmedBp = new TreeSet<>();
        for (Integer bp : breakPoints) {
            if (bp >= flankLeft && bp <= flankRight) {
                trimmedBp.add(bp);
            }
        }
        return new ArrayList<>(trimmedBp);
    }

    /**
     * Writes positions refShift to segmentEnd - 1 as the cost at i - 1 plus both slope terms at
     * offset i - refShift, so refShift must be at least 1.
     */
    private static void fillCumulativeWithCost(double[] costFunction, double[] prevCumulative, double[] totalVarianceSlope, double[] spatialCoherenceSlope, int refShift, int segmentEnd) {
        for (int i = refShift, j = 0; i < segmentEnd; i++, j++) {
            costFunction[i] = prevCumulative[i - 1]
                    + totalVarianceSlope[j]
                    + spatialCoherenceSlope[j];
        }
    }

    private static void fillCumulativeSum(double[] costFunction, double[] prevCumulative, double[] totalVarianceSlope, int refShift, int segmentEnd) {
        for (int i = refShift, j = 0; i < segmentEnd; i++, j++) {
            costFunction[i] = prevCumulative[i - 1] + totalVarianceSlope[j];
        }
    }

    /**
     * Entry j - arrStart is (sum of squares - sum * mean) / vX, the squared deviation of
     * the values from j to the current border. For 1, 2, 3 that is 14 - 6 * 2 = 2 before scaling.
     * segmentWindow passes 1, so there the value stays unscaled.
     */
    private static double[] computeSlope(double[] a, double[] averageA, double[] sqrAccA, double vX, int arrStart, int arrEnd) {
        double[] slopeA = new double[arrEnd - arrStart];
        for (int i = arrStart, j = 0; i < arrEnd; i++, j++) {
            slopeA[j] = (sqrAccA[i] - a[i] * averageA[i]) / vX;
        }
        return slopeA;
    }

    private static void addToRange(double[] ref, double val, int st, int en) {
        for (int i = st; i < en; i++) {
            ref[i] += val;
        }
    }

    /**
     * source[i] holds the values from i to en - 1, so en - i is their count: en 10 and i 7 divide
     * by 3.
     */
    private static void averageRange(double[] ref, double[] source, int st, int en) {
        for (int i = st; i < en; i++) {
            ref[i] = source[i] / (en - i);
        }
    }

    private static void addSquaredToRange(double[] ref, double val, int st, int en) {
        for (int i = st; i < en; i++) {
            ref[i] += val * val;
        }
    }

    /**
     * Positions in a of probes that b also holds according to binarySearch, plus a's first and last
     * probe, in ascending order without repeats. An empty a gives an empty array.
     */
    private int[] extractIndices(RegionList<ValuePair> a, RegionList<ValuePair> b) {
        List<Integer> pairedIndices = new ArrayList<>(b.size());
        for (int i = 0; i < a.size(); i++) {
            if (b.binarySearch(a.get(i)) >= 0) {
                pairedIndices.add(i);
            } else if (i == 0 || i == a.size() - 1) {
                pairedIndices.add(i);//first and last probes are always kept
            }
        }
        return ArrayUtils.toPrimitive(pairedIndices.toArray(new Integer[pairedIndices.size()]));
    }

}
