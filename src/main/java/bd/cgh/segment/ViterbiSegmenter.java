/*
 * Finds a best state path in log space: a subclass supplies initial probabilities and forward and
 * backward steps, while an EmissionModel adds per-position scores. decode keeps every forward row,
 * decodeBlocked keeps one per block and recomputes the rest going backward, and decodeAuto picks a
 * square-root block length.
 */
package bd.cgh.segment;

import app.util.Pair;

import java.util.Arrays;

public abstract class ViterbiSegmenter {
	
	public interface EmissionModel {
		void emit(double[] scores, int i);
		int length();
	}
	
	public static abstract class BufferedEmission implements EmissionModel {
		
		private final double[] buffer;
		
		public BufferedEmission(int size) {
			this.buffer = new double[size];
		}
		
		@Override
		public void emit(double[] scores, int i) {
			// The buffer is reused and never cleared, so fillBuffer has to write each entry or old
			// values are added again.
			fillBuffer(i, buffer);
			for (int j = 0; j < buffer.length; j++) {
				scores[j] += buffer[j];
			}
		}
		
		protected abstract void fillBuffer(int i, double[] buffer);
		
	}

	public Pair<Double, int[]> decode(EmissionModel emission) {
		double[] scores = logInitialScores();
		int k = scores.length;
		int n = emission.length();
		
		double[][] vtable = new double[n][k];
		
		emission.emit(scores, 0);
		System.arraycopy(scores, 0, vtable[0], 0, k);
		
		for (int i = 1; i < n; i++) {
			transition(scores, i);
			emission.emit(scores, i);
			normalize(scores);
			System.arraycopy(scores, 0, vtable[i], 0, k);
		}
		
		double sum = 0;
		Arrays.fill(scores, 0.0);
		int[] path = new int[n];
		// Needs at least one position: with n = 0, path[n-1] is out of bounds.
		path[n-1] = argMax(vtable[n-1], scores);
		
		for (int i = n-2; i >= 0; i--) {
			emission.emit(scores, i+1);
			applyStep(scores, i+1);
			// Each offset removed here goes into sum, so scores plus sum is the unnormalized
			// backward score.
			sum += normalize(scores);
			// Takes the state maximizing forward plus backward score at position i; per-row
			// offsets don't change the choice.
			path[i] = argMax(scores, vtable[i]);
		}
		
		return Pair.of(scores[path[0]] + vtable[0][path[0]] + sum , path);
	}
	
	/**
	 * Like decode, but keeps only every blockLength-th forward row and
	 * recomputes the rows of each block during the backward pass.
	 */
	public Pair<Double, int[]> decodeBlocked(EmissionModel emission, int blockLength) {
		double[] scores = logInitialScores();
		int k = scores.length;
		int n = emission.length();
		
		// With n 10 and blockLength 3, rows 0, 3, 6 and 9 are saved; blockLength 0 throws
		// ArithmeticException.
		int nblocks = 1 + n/blockLength;
		double[][] landscape = new double[nblocks][k];
		
		emission.emit(scores, 0);
		System.arraycopy(scores, 0, landscape[0], 0, k);
		
		for (int i = 1; i < n; i++) {
			transition(scores, i);
			emission.emit(scores, i);
			normalize(scores);
			if (i%blockLength == 0) {
				System.arraycopy(scores, 0, landscape[i/blockLength], 0, k);
			}
		}
		
		double sum = 0;
		int[] path = new int[n];
		double[] outerRow = scores.clone();
		
		Arrays.fill(scores, 0.0);
		path[n-1] = argMax(outerRow, scores);
		
		double[][] block = new double[blockLength][k];
		
		for (int i = nblocks-1; i >= 0; i--) {
			int i0 = i*blockLength;
			// Blocks only reach position n-2, since path[n-1] comes from the last forward row: for
			// n 10, block 3 gets len 0 and block 2 covers positions 6 to 8.
			int len = Math.min(emission.length()-1, i0 + blockLength) - i0;
			
			System.arraycopy(landscape[i], 0, block[0], 0, k);
			
			for (int j = 1; j < len; j++) {
				System.arraycopy(block[j-1], 0, block[j], 0, k);
				transition(block[j], j+i0);
				emission.emit(block[j], j+i0);
				normalize(scores);
			}
			
			for (int j = len-1; j >= 0; j--) {
				emission.emit(scores, j+i0+1);
				applyStep(scores, j+i0+1);
				sum += normalize(scores);
				path[j+i0] = argMax(scores, block[j]);
			}
		}
		
		return Pair.of(scores[path[0]] + landscape[0][path[0]] + sum , path);
	}
	
	public Pair<Double, int[]> decodeAuto(EmissionModel emission) {
		// n 10000 gives blocks of 100, so about 200 stored rows instead of 10000.
		int len = (int)Math.sqrt(emission.length());
		if (len < 1) len = 1;
		return decodeBlocked(emission, len);
	}
	
	private double normalize(double[] scores) {
		// Shifts the maximum to 0 and returns it, e.g. {-3, -1, -7} becomes {-2, 0, -6} with -1
		// returned.
		double m = scores[0];
		for (double s : scores) if (s > m) m = s;
		for (int i = 0; i < scores.length; i++) scores[i] -= m;
		return m;
	}
	
	private static int argMax(double[] a, double[] b) {
		double m = a[0] + b[0];
		int arg = 0;
		for (int i = 1; i < a.length; i++) {
			double x = a[i] + b[i];
			if (x > m) { m = x; arg = i; }
		}
		return arg;
	}
	
	protected abstract void transition(double[] scores, int index);
	
	protected abstract void applyStep(double[] scores, int index);
	
	protected abstract double[] initialScores();
	
	protected double[] logInitialScores() {
		return logArray(initialScores());
	}
	
	public static double[] logArray(double[] array) {		
		double[] logs = new double[array.length];
		for (int i = 0; i < array.length; i++) {
			logs[i] = Math.log(array[i]);
		}
		return logs;
	}
	
	public static double[][] logMatrix(double[][] matrix) {
		double[][] logs = new double[matrix.length][];
		for (int i = 0; i < matrix.length; i++) {
			logs[i] = logArray(matrix[i]);
		}
		return logs;
	}
	
	public static double[] expArray(double[] array) {		
		double[] exps = new double[array.length];
		for (int i = 0; i < array.length; i++) {
			exps[i] = Math.exp(array[i]);
		}
		return exps;
	}

	public static double[][] expMatrix(double[][] matrix) {
		double[][] exps = new double[matrix.length][];
		for (int i = 0; i < matrix.length; i++) {
			exps[i] = expArray(matrix[i]);
		}
		return exps;
	}
	
	public static void maxPlusCols(double[] scores, double[][] transitionTable) {
		double[] colScores = new double[scores.length];
		Arrays.fill(colScores, Double.NEGATIVE_INFINITY);
		
		for (int i = 0; i < scores.length; i++) {
			for (int j = 0; j < scores.length; j++) {
				// Forward step with the table read as [from][to]: scores {0, -1} and rows {-1,
				// -2}, {-3, 0} give {-1, -1}; a separate array is needed because each output reads
				// every input.
				colScores[i] = Math.max(colScores[i], scores[j]+transitionTable[j][i]);
			}
		}
		
		System.arraycopy(colScores, 0, scores, 0, scores.length);
	}
	
	public static void maxPlusRows(double[] scores, double[][] transitionTable) {
		double[] rowScores = new double[scores.length];
		Arrays.fill(rowScores, Double.NEGATIVE_INFINITY);
		
		for (int i = 0; i < scores.length; i++) {
			for (int j = 0; j < scores.length; j++) {
				// The table is read as [i][j] here, giving the best continuation from each state
				// i.
				rowScores[i] = Math.max(rowScores[i], scores[j]+transitionTable[i][j]);
			}
		}
		
		System.arraycopy(rowScores, 0, scores, 0, scores.length);
	}

}
