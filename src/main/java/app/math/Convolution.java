package app.math;

import app.util.BoxedSorting;

import java.util.Comparator;
import java.util.List;

/**
 * Numerical methods for functional convolution (of arrays of real numbers).
 */
public class Convolution {
	
	/**
	 * Direct convolution using a double loop. scales as O(n m) where n and m are the lengths of a and b, respectively.
	 */
	public static double[] convolveDirect(double[] a, double[] b){
		// Result length is n + m - 1. Two empty inputs make this -1, and the allocation throws
		// NegativeArraySizeException.
		double[] dest = new double[a.length + b.length - 1];
		for(int i = 0; i < a.length; i++){
			for(int j = 0; j < b.length; j++){
				dest[i + j] += a[i] * b[j];
			}
		}
		return dest;
	}
	
	private static final Comparator<Double> BY_ABS_VALUE = new Comparator<Double>(){
		public int compare(Double d0, Double d1){
			return Double.compare(Math.abs(d0), Math.abs(d1));
		}
	};
	
	/**
	 * Direct convolution, visiting the elements of each array in order of their absolute value.
	 * Array a and array b may have different sparsities.
	 */
	public static double[] convolveSparse(double[] a, double[] b){
		double[] dest = new double[a.length + b.length - 1];
		// Both index lists run from smallest to largest magnitude. Each output entry therefore
		// adds its products in that order, so results can differ from convolveDirect only by
		// rounding.
		int[] aSort = BoxedSorting.argsort(a, BY_ABS_VALUE);
		int[] bSort = BoxedSorting.argsort(b, BY_ABS_VALUE);
		for(int ia = 0; ia < aSort.length; ia++){
			int i = aSort[ia];
			for(int jb = 0; jb < bSort.length; jb++){
				int j = bSort[jb];
				dest[i+ j] += a[i] * b[j];
			}
		}
		return dest;
	}
	
	/**
	 * Convolve two signals together.
	 * @param sparse use convolveSparse instead of convolveDirect.
	 */
	public static double[] convolve(double[] a, double[] b, boolean sparse){
		if(sparse){
			return convolveSparse(a,b);
		}else
			return convolveDirect(a, b);
	}
	
	/**
	 * Convolve a list of arrays together.
	 */
	public static double[] convolveAll(List<double[]> signals, boolean sparse){
		double[][] convs = signals.toArray(new double[0][]);
		// Pairwise reduction. With 5 signals, pass one writes pairs into slots 0 and 1 and moves
		// slot 4 to slot 2, leaving 3, then 2, then 1. Writing slot i from slots 2i and 2i+1 never
		// overwrites an unread pair. An empty list fails at convs[0].
		for(int N = convs.length; N > 1; N = (int) Math.ceil(N/2.)){
			for(int i = 0; i < N / 2; i++){
				convs[i] = convolve(convs[2*i], convs[2*i + 1], sparse);
			}
			
			if(N % 2 == 1){
				// For odd N, slot N/2 is the last slot of the next pass, since ceil(N/2) = N/2 +
				// 1.
				convs[N/2] = convs[N-1];
			}
		}
		return convs[0];
	}

	private static int reverseBits(int n, int bits){
		int result = 0;
		for(int i = 0; i < bits; i++){
			// Takes the low bits of n in reverse, e.g. reverseBits(1, 3) = 4 (001 to 100). Higher
			// bits of n are ignored.
			result = (result << 1) + (n&1);
			n >>>= 1;
		}
		return result;
	}

	private static final int[] bitReverseTable = new int[1<<16];
	private static final int tableBits = 16;
	static{
		for(int i = 0; i < bitReverseTable.length; i++){
			bitReverseTable[i] = reverseBits(i, tableBits);
		}
	}
	private static int[] bitReversalIndices(int N){
		int[] result = new int[N];
		// N is taken to be a power of two, with bits its rounded log2.
		int bits = roundToInt(Math.log(N) / Math.log(2));

		if(N <= bitReverseTable.length){
			// A 16-bit reversal of i < 2^bits leaves the answer in the top bits. For N = 8, shift
			// is 13 and table[1] = 0x8000 >>> 13 = 4.
			int shift = tableBits - bits;
			for(int i = 0; i < N; i++){
				result[i] = bitReverseTable[i] >>> shift;
			}
		}else{
			for(int i = 0; i < N; i++){
				result[i] = reverseBits(i, bits);
			}
		}
		return result;
	}
	
	public static int roundToInt(double x){
		// A NaN input maps to 0 instead of throwing.
		return Double.isNaN(x) ? 0 : (int) Math.round(x);
	}

	private static double[][] bitReversePermute(double[][] v){
		// Bit reversal is its own inverse, so this scatter equals a gather. The result is new
		// arrays, and v is not written.
		int[] permut = bitReversalIndices(v[0].length);
		double[][] result = new double[2][v[0].length];
		for(int i = 0; i < permut.length; i++){
			result[0][permut[i]] = v[0][i];
			result[1][permut[i]] = v[1][i];
		}
		return result;
	}
	
	public static double[][] fft(double[] data){
		double[][] input = new double [][]{ data, new double[data.length] };
		return forwardFft(input);
	}
	
	/**
	 *  Fast fourier transform written in Java.
	 *  
	 *  @param v a two-dimensional array representing the real and imaginary parts of the input.
	 *
	 *  @return a new array holding the real and imaginary parts of the transform.
	 */
	public static double[][] forwardFft(double[][] v){
		// Iterative radix-2 butterflies on the permuted copy. n must be a power of two.
		double[][] w = bitReversePermute(v);
		int n = v[0].length;
		int log2n = roundToInt(Math.log(n) / Math.log(2));
		int block = 1;
		
		for(int i = 1; i<=log2n; i++){
			block = 2*block;
			double theta = 2*Math.PI / (block);
			double basisRe = Math.cos(theta); // represent the basis vector, e^{iθ} by its
			double basisIm = Math.sin(theta); // real and imaginary parts: [basisRe, basisIm]

			double tRe = 1; // current power of the basis vector, as real and imaginary parts
			double tIm = 0; // we use it to recursively multiply the input vector by new basis vector powers

			for(int k=0; k<=block/2-1;k++){
				for(int j=k; j<=n-1; j+=block){
					double Ak = tRe*w[0][j+block/2] - tIm*w[1][j+block/2];
					double Bk = tRe*w[1][j+block/2] + tIm*w[0][j+block/2];
					
					double Xk = w[0][j];
					double Yk = w[1][j];
					
					w[0][j] = Xk + Ak;
					w[1][j] = Yk + Bk;
					w[0][j+block/2] = Xk - Ak;
					w[1][j+block/2] = Yk - Bk;
				}

				// divide t by e^iθ
				double t = tRe;				
				// multiply by the conjugate and divide by the squared norm
				double squaredNorm = basisIm * basisIm + basisRe * basisRe;
				
				// Dividing by e^{iθ} each k steps t through e^{-ikθ}, the forward sign.
				// squaredNorm is 1 up to rounding.
				tRe = (t * basisRe + tIm * basisIm) / squaredNorm;
				tIm = (-t * basisIm + tIm * basisRe) / squaredNorm;
			}
		}
		return w;
	}
	
	/**
	 * Inverse of the fft routine.
	 */
	public static double[][] inverseFft(double[][] v){
		double[][] w = bitReversePermute(v);
		int n = v[0].length;
		int size = roundToInt(Math.log(n) / Math.log(2));
		int block = 1;
		
		for(int i = 1; i <= size; i++){
			block = 2*block;
			double theta = 2*Math.PI / (block);
			double basisRe = Math.cos(theta); // represent the basis vector, e^{iθ} by its
			double basisIm = Math.sin(theta); // real and imaginary parts: [basisRe, basisIm]

			double t_re = 1; // current power of the basis vector, as real and imaginary parts
			double t_im = 0; // we use it to recursively multiply the input vector by new basis vector powers

			for(int k=0; k<=block/2-1;k++){
				for(int j=k; j<=n-1; j+=block){
					double Ak = t_re*w[0][j+block/2] - t_im*w[1][j+block/2];
					double Bk = t_re*w[1][j+block/2] + t_im*w[0][j+block/2];
					
					double Xk = w[0][j];
					double Yk = w[1][j];
					
					w[0][j] = Xk + Ak;
					w[1][j] = Yk + Bk;
					w[0][j+block/2] = Xk - Ak;
					w[1][j+block/2] = Yk - Bk;
				}

				// multiply t by e^iθ
				double t = t_re;				
				// Multiplying by e^{iθ} gives e^{+ikθ}, the opposite sign to forwardFft. Dividing
				// by n below completes the inverse.
				t_re = t * basisRe - t_im * basisIm;	
				t_im = t * basisIm + t_im * basisRe;
			}
		}

		//normalize the result
		for(int i = 0; i < n; i++){
			w[0][i] = w[0][i] / n;
			w[1][i] = w[1][i] / n;
		}
		return w;
	}
	
	/**
	 * Convolve using fast Fourier transform. Scales like O (n log n).
	 * Requires more memory than direct convolution.
	 */
	public static double[] fftConvolve(double[] a, double[] b){
		// n + m - 1 is the size of the resulting convolution
		int dataLength = a.length + b.length - 1;
		
		// Fourier transform works with arrays of size 2^n
		int size = Convolution.roundToInt(
				Math.pow(2, 
						Math.ceil(
								Math.log(dataLength) / Math.log(2))));

		// Zero padding to at least n + m - 1 keeps the circular product from wrapping around. For
		// lengths 7 and 3, dataLength is 9 and size is 16.
		double[] aPadded = new double[size];
		System.arraycopy(a, 0, aPadded, 0, a.length);
		
		double[] bPadded = new double[size];
		System.arraycopy(b, 0, bPadded, 0, b.length);		
				
		double[][] aTrans = fft(aPadded);
		double[][] bTrans = fft(bPadded);
		
		// imaginary and real parts of product
		for(int i = 0; i < aTrans[0].length; i++){
			double aRe = aTrans[0][i];
			// aRe is kept because the real part is overwritten before the imaginary part needs it.
			aTrans[0][i] = aRe * bTrans[0][i] - aTrans[1][i] * bTrans[1][i];
			aTrans[1][i] = aRe * bTrans[1][i] + aTrans[1][i] * bTrans[0][i];
		}
		// Only the real part is returned. For real inputs the imaginary part holds rounding
		// residue.
		double[] convolution = inverseFft(aTrans)[0];
		
		if(dataLength == size) return convolution;
		
		double[] dest = new double[dataLength];//froma subarray of the convolution array.
		System.arraycopy(convolution, 0, dest, 0, dest.length);		
		return dest;
	}
	
	/**
	 * Compute the cross-correlation of the spectra a and b by computing the convolution of
	 * a and b, after reversing a.
	 */
	public static double[] correlate(double[] a, double[] b){
		double[] inverted = new double[a.length];
		// Reversing a turns convolution into cross-correlation. Output k is the lag k - (a.length
		// - 1).
		for(int i = 0; i < inverted.length; i++) inverted[i] = a[inverted.length - i - 1];
		return fftConvolve(inverted, b);
	}
	
	/**
	 * Test the correlation routine.
	 */
	public static void main(String[] args){
		double[] box = new double [] { 1, 2, 3 };
		double[] b = new double []{1, 1, 1, 2, 3, 2, 1 };
		
		double[] result = correlate(b, box);
		for(int i = 0; i < result.length; i++){
			System.out.println(result[i]);
		}
	}
}
