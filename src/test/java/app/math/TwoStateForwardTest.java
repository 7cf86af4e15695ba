/*
 * Checks TwoRateModel and TwoStateForward. forwardProbabilities takes a series of observation
 * times and returns, for each count from 0 up to the number of times, the probability that that
 * many observations find the chain in the second state; the chain starts from the model's steady
 * state. The cases cover slow rates, a case worked by hand and the empty series. fit estimates the
 * rates from observed spells, and the test confirms that they maximise the spells' likelihood.
 */
package app.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TwoStateForwardTest {

    @Test
    public void slowRatesOfTheMainKeepAlmostEveryChainInItsStartingState() {
        // Five times give counts 0 to 5, so six probabilities.
        double[] probs = new TwoStateForward(new TwoRateModel(1e-4, 1e-4))
                .forwardProbabilities(new double[]{1, 2, 5, 9, 11});
        assertEquals(6, probs.length);
        double sum = 0;
        for (double p : probs) {
            sum += p;
        }
        assertEquals(1, sum, 1e-12);
        // Equal slow rates give a steady state of one half, and transitions are so rare that
        // nearly all weight sits on all-first (count 0) or all-second (count 5).
        assertEquals(0.4995, probs[0], 1e-4);
        assertEquals(0.4995, probs[5], 1e-4);
    }

    @Test
    public void eachStepCountsTheStepsThatEndInTheSecondState() {
        // rates 1 and 3: the first state has steady probability 3/4; over a time of ln2/4 it is
        // kept with probability 7/8 and entered from the second state with probability 3/8
        TwoRateModel model = new TwoRateModel(1, 3);
        assertEquals(0.75, model.steadyStateProbability(), 1e-15);
        // The rates add to 4, so exp(-4t) = 1/2; staying in the first state is 3/4 + 1/4 * 1/2 =
        // 7/8, and entering it from the second is 3/4 * 1/2 = 3/8.
        double t = Math.log(2) / 4;
        double[] probs = new TwoStateForward(model).forwardProbabilities(new double[]{0, t});
        // Count 0 stays in the first state throughout, count 2 stays in the second (1 - 3/8 =
        // 5/8), and count 1 is either switch.
        assertArrayEquals(new double[]{0.75 * 0.875, 0.25 * 0.375 + 0.75 * 0.125, 0.25 * 0.625}, probs, 1e-12);
        // With no times there is one outcome, zero observations in the second state, with
        // probability 1.
        assertArrayEquals(new double[]{1}, new TwoStateForward(model).forwardProbabilities(new double[0]), 0);
    }

    @Test
    public void fittedRatesMaximiseTheLikelihoodOfTheSpells() {
        // 2 starts, 3 forward and 3 backward transitions, 9 time units forward and 2 backward
        TwoRateModel model = TwoRateModel.fit(Arrays.asList(
                new TwoRateModel.Sequence(false, new double[]{2, 1, 3}, true),
                new TwoRateModel.Sequence(true, new double[]{1, 4}, false)));
        double p = model.steadyStateProbability();
        // The total rate s is recovered from the change in the transient value from state 0 to 1
        // relative to the steady probability, and it is then split into the two rates as s(1-p)
        // and s p.
        double s = -Math.log(1 - model.transientValue(0, 1) / p);
        double a = s * (1 - p), b = s * p;
        // both partial derivatives of -2 ln(a+b) + 3 ln a + 3 ln b - 9a - 2b vanish
        assertEquals(2 / s, 3 / a - 9, 1e-9);
        assertEquals(2 / s, 3 / b - 2, 1e-9);
    }
}
