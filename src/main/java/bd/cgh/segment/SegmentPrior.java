/*
 * Scores segmentation steps in log space: transition and applyStep each update the score array in
 * place, setting every state to the better of staying (adding logSelf) or switching from the
 * current best state (adding logSwitch).
 */
package bd.cgh.segment;

import java.util.Arrays;

/**
 * <p>
 * SegmentPrior scores segmentations under a model that stays in its state
 * with probability 1 - switchProbability and otherwise switches evenly to
 * one of the other states.
 * </p>
 *
 */
public class SegmentPrior extends ViterbiSegmenter {

  private final double logSwitch;
  private final double logSelf;

  private final int length;

  public SegmentPrior(double[] prior, double switchProbability) {
    length = prior.length;
    logSelf = Math.log(1.0 - switchProbability);
    // The switch probability is split evenly over the other states, so with 4 states and 0.3 this
    // is log(0.1).
    logSwitch = Math.log(switchProbability / (length - 1));
  }

  @Override
  protected void transition(double[] scores, int step) {
    double max = Double.NEGATIVE_INFINITY;
    for (int k = 0; k < scores.length; k++) {
      max = scores[k] > max ? scores[k] : max;
    }
    // With two states, switch probability 0.1 and scores {-1, -5}, ground is -1 + log(0.1) ≈
    // -3.30, and the scores become {-1.11, -3.30}.
    double ground = max + logSwitch;
    for (int k = 0; k < scores.length; k++) {
      scores[k] = Math.max(scores[k] + logSelf, ground);
    }
  }

  @Override
  protected void applyStep(double[] scores, int state) {
    double sum = Double.NEGATIVE_INFINITY;
    for (int k = 0; k < scores.length; k++) {
      sum = scores[k] > sum ? scores[k] : sum;
    }
    double ground = sum + logSwitch;
    for (int k = 0; k < scores.length; k++) {
      scores[k] = Math.max(scores[k] + logSelf, ground);
    }
  }

  @Override
  protected double[] initialScores() {
    double[] result = new double[length];
    Arrays.fill(result, 1.0 / length);
    return result;
  }

}
