/*
 * Holds one bin's score, weights, count and interval start and end arrays; the arrays are stored
 * and returned as given, so a caller's later changes show through.
 */
package bd.nexus.mdbam;

/** Score, weights, count, and start and end positions of a bin. */
class BinStats {
  private final double score;
  private final double[] weights;
  private final int count;
  private final int[] starts;
  private final int[] ends;

  BinStats(double score, double[] weights, int count, int[] starts, int[] ends) {
    this.score = score;
    this.weights = weights;
    this.count = count;
    this.starts = starts;
    this.ends = ends;
  }

  double getScore() {
    return score;
  }

  double[] getWeights() {
    return weights;
  }

  /**
   * The first start and the last end both need non-empty arrays, or an
   * ArrayIndexOutOfBoundsException is thrown.
   */
  int getFirstStart() {
    return starts[0];
  }

  int getLastEnd() {
    return ends[ends.length - 1];
  }

  int getCount() {
    return count;
  }

  int[] getStarts() {
    return starts;
  }

  int[] getEnds() {
    return ends;
  }
}
