/*
 * All fitting runs in the constructor. fitRange recursively finds a window whose centered-rank sum
 * is extreme enough, splits the range around it and fills each unsplit piece with its median. If
 * iteration is requested, fitRuns then makes two passes that re-fit each pair of adjacent
 * equal-valued runs, either merging them or moving their boundary. The order, weights and
 * cumulativeWeights arrays are scratch space indexed by absolute position. Each computeCumulative
 * call overwrites them for one sub-range, so they are valid only until the next call.
 */
package app.segmentation;

import app.util.ArrayStats;
import app.util.Sorting;

import cern.jet.stat.Probability;

import java.util.Arrays;

/**
 * Piecewise-constant segmentation of a series using rank scores; each segment
 * is filled with the median of its values.
 */
class SegmentFitter {
  /**
   * Signed squared quantile: p = 0.01 gives about -5.41, so a break window needs sum² / (avgVar *
   * len) above 5.41.
   */
  private final double minimumSegmentWeight;
  /**
   * Same at half the p-value, the stricter bar for findBestSplit: p = 0.01 gives about -6.63.
   */
  private final double maximumSegmentError;
  private double minimumSegmentLength;
  private int[] order;
  private double[] weights;
  private double[] cumulativeWeights;
  private double[] fitted;
  private double[] values;

  private static class IndexRange {
    final int i1;
    final int i2;

    IndexRange(int i1, int i2) {
      this.i1 = i1;
      this.i2 = i2;
    }
  }

  /**
   * Keeps the error's sign, so callers passing a negated magnitude get a cost that falls as the
   * rank sum grows.
   */
  private static double segmentCost(double weightSum, double error) {
    if (error >= 0)
      return error * error / weightSum;
    else
      return -error * error / weightSum;
  }

  static double[] fitSegments(double[] series, double likelihoodRatio, double resolution, boolean iterate) {
    SegmentFitter calc = new SegmentFitter(series, likelihoodRatio, resolution, iterate);
    return calc.fitted;
  }

  /**
   * p = 0.975 gives 1.96² ≈ 3.84, and p = 0.025 gives about -3.84.
   */
  private static double squaredNormalQuantile(double p) {
    double q = Probability.normalInverse(p);
    return q < 0.0 ? -q * q : q * q;
  }

  private SegmentFitter(double[] series, double pvalue, double resolution, boolean iterate) {
    // The scratch arrays are sized once for the whole series and reused by every sub-range.
    // cumulativeWeights has one extra slot for the prefix sum at i2.
    minimumSegmentLength = resolution;
    minimumSegmentWeight = squaredNormalQuantile(pvalue);
    maximumSegmentError = squaredNormalQuantile(pvalue / 2.0);
    values = series;
    fitted = new double[values.length];

    int len = values.length;
    order = new int[len];
    weights = new double[len];
    cumulativeWeights = new double[len + 1];

    fitRange(values, 0, len, fitted);

    if (iterate) {
      fitRuns(values, fitted);
      fitRuns(values, fitted);
    }
  }

  private void fitRuns(double[] original, double[] transformed) {
    if (transformed.length == 0) {
      return;
    }
    int previous = 0;
    // previous and current start two consecutive runs. With runs [0,3),[3,5),[5,9), the first step
    // re-fits [0,5). A split at 2 makes the next pair [2,5),[5,9); a merge makes it [0,5),[5,9).
    int current = runEnd(transformed, previous);

    // re-fit each pair of adjacent runs of equal fitted values
    while (current != transformed.length) {
      IndexRange r = assignRun(previous, runEnd(transformed, current), original, transformed);
      previous = r.i1;
      current = r.i2;
    }
  }

  private int runEnd(double[] transformed, int start) {
    if (start == transformed.length) {
      return start;
    }
    int i = start;
    while (i < transformed.length && transformed[i] == transformed[start]) {
      i++;
    }
    return i;
  }

  private IndexRange assignRun(int start, int end, double[] original, double[] transformed) {
    int bestSplit = findBestVarianceSplit(original, start, end);

    // No split passed the threshold, so both runs become one median-filled segment.
    if (bestSplit == end) {
      Arrays.fill(transformed, start, end, segmentScore(original, start, end));
      return new IndexRange(start, end);
    } else {
      Arrays.fill(transformed, start, bestSplit, segmentScore(original, start, bestSplit));
      Arrays.fill(transformed, bestSplit, end, segmentScore(original, bestSplit, end));
      return new IndexRange(bestSplit, end);
    }
  }

  private void fitRange(double[] original, int i1, int i2, double[] transformed) {

    if (i1 == i2) return;

    IndexRange breakRegion = findBestBreak(original, i1, i2, transformed);
    if (breakRegion.i1 == i1 && breakRegion.i2 == i2) {
      // no suitable break found
      Arrays.fill(transformed, i1, i2, segmentScore(original, i1, i2));
    } else {
      // break found, fit the break region and each side
      fitRange(original, i1, breakRegion.i1, transformed);
      // Ranks are recomputed over the window's own values, so the window may split further.
      fitRange(original, breakRegion.i1, breakRegion.i2, transformed);
      fitRange(original, breakRegion.i2, i2, transformed);
    }
  }

  private IndexRange findBestBreak(double[] original, int i1, int i2, double[] transformed) {
    computeCumulative(original, i1, i2);
    double lowestError = minimumSegmentWeight;
    int b1 = i1;
    int b2 = i2;

    double n = i2 - i1;
    // (n² - 1) / 12 is the variance of the ranks of n distinct values, making sum² / (avgVar *
    // len) a squared z-score.
    double avgVar = (n - 1) * (n + 1) / 12.0;

    for (int a = i1; a < i2; a++) {
      // A window starting at a positive weight grows only while its rank sum stays non-negative.
      // Otherwise it grows only while the sum stays non-positive. Both branches score -sum² /
      // (avgVar * len).
      if (weights[a] > 0) {
        for (int b = a + 1; b <= i2; b++) {
          double gLen = cumulativeWeights[b] - cumulativeWeights[a];
          if (gLen < 0) {
            break;
          }
          double Fscore = segmentCost(avgVar * (b - a), -gLen);
          if (Fscore < lowestError) {
            // The window and each non-empty flank must reach minimumSegmentLength.
            if (((b - a) >= minimumSegmentLength) &&
                ((a == i1) || ((a - i1) >= minimumSegmentLength)) &&
                ((b == i2) || ((i2 - b) >= minimumSegmentLength))) {
              lowestError = Fscore;
              b1 = a;
              b2 = b;
            }
          }
        }
      } else {
        for (int b = a + 1; b <= i2; b++) {
          double gLen = cumulativeWeights[b] - cumulativeWeights[a];
          if (gLen > 0) {
            break;
          }
          double Fscore = segmentCost(avgVar * (b - a), gLen);
          if (Fscore < lowestError) {
            if (((b - a) >= minimumSegmentLength) &&
              (((a == i1)) || ((a - i1) >= minimumSegmentLength)) &&
              ((b == i2) || ((i2 - b) >= minimumSegmentLength))) {
              lowestError = Fscore;
              b1 = a;
              b2 = b;
            }
          }
        }
      }
    }
    return new IndexRange(b1, b2);
  }

  private int findBestSplit(double[] original, int i1, int i2) {

    int bestIndex = i2;
    double bestVal = maximumSegmentError;

    computeCumulative(original, i1, i2);
    double n = i2 - i1;
    double avgVar = (n - 1) * (n + 1) / 12.0;
    for (int i = i1 + 1; i < i2; i++) {
      double weight1 = -Math.abs(cumulativeWeights[i] - cumulativeWeights[i1]);
      int len1 = i - i1;
      double fScore1 = segmentCost(len1 * avgVar, weight1);
      double weight2 = -Math.abs(cumulativeWeights[i2] - cumulativeWeights[i]);
      int len2 = i2 - i;
      double fScore2 = segmentCost(len2 * avgVar, weight2);

      // Takes the more negative cost, so one strongly shifted side suffices.
      double maxScore = Math.min(fScore1, fScore2);

      if (maxScore < bestVal && len1 >= minimumSegmentLength && (len2 == 0 || len2 >= minimumSegmentLength)) {
        bestIndex = i;
        bestVal = maxScore;
      }
    }
    return bestIndex;
  }

  private int findBestVarianceSplit(double[] original, int i1, int i2) {
    int bestIndex = findBestSplit(original, i1, i2);
    // For ranges above three points, the rank test only decides that a split exists. Its position
    // is then chosen by least squares.
    if (bestIndex == i2 || (i2 - i1) <= 3)
      return bestIndex;

    // Reuses the weights and prefix sums that findBestSplit just computed for this range.
    double sumSq = 0.0;
    for (int i = i1; i < i2; i++) {
      sumSq += weights[i] * weights[i];
    }
    double bestVal = Double.POSITIVE_INFINITY;
    bestIndex = -1;

    for (int i = i1 + 2; i < i2 - 1; i++) {
      double len1 = i - i1;
      double weight1 = cumulativeWeights[i] - cumulativeWeights[i1];
      double avg1 = weight1 / len1;
      double len2 = i2 - i;
      double weight2 = cumulativeWeights[i2] - cumulativeWeights[i];
      double avg2 = weight2 / len2;
      // This is the within-side sum of squares of ranks. Dividing by the range length does not
      // change which i wins.
      double sse = (sumSq - len1 * avg1 * avg1 - len2 * avg2 * avg2) / (i2 - i1);
      if (sse < bestVal && len1 >= minimumSegmentLength && len2 >= minimumSegmentLength) {
        bestVal = sse;
        bestIndex = i;
      }
    }
    return bestIndex;
  }

  private void computeCumulative(double[] original, int i1, int i2) {
    computeWeights(original, i1, i2);
    cumulativeWeights[i1] = 0.0;
    for (int i = i1 + 1; i <= i2; i++) {
      cumulativeWeights[i] = cumulativeWeights[i - 1] + weights[i - 1];
    }
  }

  private void computeWeights(double[] original, int i1, int i2) {
    for (int i = i1; i < i2; i++) {
      order[i] = i;
    }

    Sorting.quickSort(order, i1, i2 - 1, Sorting.comparatorFor(original));

    // Centers the ranks so they sum to zero: n = 4 gives -1.5, -0.5, 0.5, 1.5.
    double len = (i2 - i1 - 1) / 2.0;

    int i = i1;
    while (i < i2) {
      int tieEnd = i + 1;
      while (tieEnd < i2 && original[order[tieEnd]] == original[order[i]]) {
        tieEnd++;
      }
      if (tieEnd - i > 1) {
        // tied values share their average rank
        double sumrank = (tieEnd * (tieEnd - 1.0) / 2) - (i * (i - 1.0) / 2);
        // sumrank adds absolute positions i to tieEnd - 1. Values 5,7,7,9 at i1 = 0 give the tied
        // pair 1.5, so the weights are -1.5, 0, 0, 1.5.
        double avgrank = sumrank / (tieEnd - i);
        for (int j = i; j < tieEnd; j++) {
          weights[order[j]] = avgrank - i1 - len;
        }
      } else {
        weights[order[i]] = (double) (i) - i1 - len;
      }
      i = tieEnd;
    }
  }

  private double segmentScore(double[] original, int i1, int i2) {
    // Works on a copy, so the series keeps its order whatever median does.
    double[] toMedian = new double[i2 - i1];
    System.arraycopy(original, i1, toMedian, 0, i2 - i1);
    return ArrayStats.median(toMedian);
  }
}
