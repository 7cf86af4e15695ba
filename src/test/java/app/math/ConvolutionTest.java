/*
 * Checks Convolution's ways of combining signals against each other and against results worked by
 * hand. The direct convolution is the reference for the FFT version, including a length that has
 * to be padded, and for the version that takes a boolean flag. correlate and convolveAll are
 * compared with hand-computed values, and inverseFft is checked to undo fft.
 */
package app.math;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

public class ConvolutionTest {

    @Test
    public void correlationOfTheMainSlidesTheBoxAcrossTheReversedSignal() {
        double[] box = {1, 2, 3};
        double[] b = {1, 1, 1, 2, 3, 2, 1};
        // The output has 7 + 3 - 1 = 9 values; with b reversed to {1,2,3,2,1,1,1}, the second is
        // 1*2 + 2*1 = 4 and the third is 1*3 + 2*2 + 3*1 = 10.
        assertArrayEquals(new double[]{1, 4, 10, 14, 14, 9, 6, 5, 3},
                Convolution.correlate(b, box), 1e-9);
    }

    @Test
    public void fftAndSparseConvolutionAgreeWithTheDirectOne() {
        double[] a = {1, -2, 0.5, 3, 0};
        double[] b = {2, 0, -1, 4};
        double[] direct = Convolution.convolveDirect(a, b);
        // For example, index 3 is a0*b3 + a1*b2 + a2*b1 + a3*b0 = 4 + 2 + 0 + 6 = 12.
        assertArrayEquals(new double[]{2, -4, 0, 12, -8.5, -1, 12, 0}, direct, 1e-12);
        // 5 + 4 - 1 = 8 is already a power of two; 4 + 4 - 1 = 7 is padded to 8
        assertArrayEquals(direct, Convolution.fftConvolve(a, b), 1e-9);
        double[] a4 = Arrays.copyOf(a, 4);
        assertArrayEquals(Convolution.convolveDirect(a4, b), Convolution.fftConvolve(a4, b), 1e-9);
        // With the flag set, the result is held to the direct one within 1e-12, tighter than the
        // FFT comparisons.
        assertArrayEquals(direct, Convolution.convolve(a, b, true), 1e-12);
    }

    @Test
    public void anOddNumberOfSignalsIsReducedPairwise() {
        double[] x = {1, 1};
        // Three copies of {1,1} give the coefficients of (1+x)^3; with an odd count, one signal is
        // left over after the first pairing.
        double[] all = Convolution.convolveAll(Arrays.asList(x, x, x), false);
        assertArrayEquals(new double[]{1, 3, 3, 1}, all, 1e-12);
    }

    @Test
    public void inverseFftUndoesTheForwardOne() {
        double[] data = {3, 1, -4, 1, 5, -9, 2, 6};
        double[][] back = Convolution.inverseFft(Convolution.fft(data));
        assertArrayEquals(data, back[0], 1e-12);
        // For real input the second row, the imaginary part, comes back as all zeros.
        assertArrayEquals(new double[8], back[1], 1e-12);
        // the first coefficient is the sum of the data
        assertArrayEquals(new double[]{5, 0}, new double[]{Convolution.fft(data)[0][0], Convolution.fft(data)[1][0]}, 1e-12);
    }
}
