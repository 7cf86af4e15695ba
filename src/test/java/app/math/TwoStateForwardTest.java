package app.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TwoStateForwardTest {

    @Test
    public void slowRatesOfTheMainKeepAlmostEveryChainInItsStartingState() {
        double[] probs = new TwoStateForward(new TwoRateModel(1e-4, 1e-4))
                .forwardProbabilities(new double[]{1, 2, 5, 9, 11});
        assertEquals(6, probs.length);
        double sum = 0;
        for (double p : probs) {
            sum += p;
        }
        assertEquals(1, sum, 1e-12);
        assertEquals(0.4995, probs[0], 1e-4);
        assertEquals(0.4995, probs[5], 1e-4);
    }

    @Test
    public void eachStepCountsTheStepsThatEndInTheSecondState() {
        // rates 1 and 3: the first state has steady probability 3/4; over a time of ln2/4 it is
        // kept with probability 7/8 and entered from the second state with probability 3/8
        TwoRateModel model = new TwoRateModel(1, 3);
        assertEquals(0.75, model.steadyStateProbability(), 1e-15);
        double t = Math.log(2) / 4;
        double[] probs = new TwoStateForward(model).forwardProbabilities(new double[]{0, t});
        assertArrayEquals(new double[]{0.75 * 0.875, 0.25 * 0.375 + 0.75 * 0.125, 0.25 * 0.625}, probs, 1e-12);
        assertArrayEquals(new double[]{1}, new TwoStateForward(model).forwardProbabilities(new double[0]), 0);
    }
}
