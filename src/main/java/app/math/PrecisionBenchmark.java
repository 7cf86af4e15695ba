/*
 * Times two ways of producing the same affine transforms over a million values: plain double
 * arrays, and a blocked layout where each position is a per-block double base plus an int offset
 * and the second input is held as floats. One untimed pass of each runs first with checking on,
 * which demands bit-identical results; then each variant runs 100 timed repeats. The printed ratio
 * is how much slower, in percent, the blocked variant was: durD 200 ms and durF 250 ms give
 * 25.00%.
 */
package app.math;

public class PrecisionBenchmark {

	public static void main(String[] args){
		new PrecisionBenchmark().runBenchmark();
	}
	
	private static final int repeats = 100;
	private static final int SIZE = 1000000;
	private static final int blockCount = 25;
	private static final double step = 0.0000001;
	
	private double scale;
	private double shift;
	private double floatScale;
	private double floatShift;
	
	private double[] doubleInputs = new double[SIZE];
	private double[] floatInputs = new double[SIZE];
	private int[][] blockIndices;
	private float[][] floatBlocks;
	private double[] blockBases;
	
	private double[] xValues, yValues;
	
	private boolean checking;
	
	
	
	public PrecisionBenchmark(){
		for(int i = 0; i < doubleInputs.length; i++){
			doubleInputs[i] = 1000 * i;
			// Casting before adding 5 makes every entry an exact float value, so narrowing it
			// again in floatBlocks loses nothing and y agrees exactly.
			floatInputs[i] = (float) Math.random() + 5;
		}
		
		blockBases = new double[blockCount];
		for(int i = 0; i < blockBases.length; i++){
			// With 40000 entries per block, base b is 1000 * 40000 * b, and adding offset 1000 * i
			// rebuilds doubleInputs[40000 * b + i] exactly as an integer-valued double.
			blockBases[i] = doubleInputs[i*(SIZE/blockCount)];
		}
		
		blockIndices = new int[blockCount][];
		int[] base = new int[SIZE / blockCount];
		for(int i = 0; i < base.length; i++){
			base[i] = (1000 * i);
		}
		
		for(int i = 0; i < blockIndices.length; i++){
			blockIndices[i] = new int[base.length];
			System.arraycopy(base, 0, blockIndices[i], 0, base.length);
		}
		
		int index = 0;
		floatBlocks = new float[blockCount][];
		for(int b = 0; b < floatBlocks.length; b++){
			floatBlocks[b] = new float[base.length];
			
			for(int j = 0; j < floatBlocks[b].length; j++){
				floatBlocks[b][j] = (float) floatInputs[index++];
			}
		}
		
	}

	private void setParameters(){
		scale = 0.0001;
		shift = 0.1;
		floatScale = 20.5;
		floatShift = 0.2;
	}
	
	private void storeResults(double[] x, double[] y){
		// Needs an earlier stored result, so computeDoubles must run before checking is switched
		// on; the != comparisons fail on any rounding difference.
		if(checking){
			if(x.length != xValues.length || y.length != yValues.length) throw new RuntimeException();
			
			for(int i = 0; i < x.length; i++){
				if(x[i] != xValues[i]) throw new RuntimeException("i=" + i + " x=" + x[i] + " xdraw=" + xValues[i]);
			}
			for(int i = 0; i < y.length; i++){
				if(y[i] != yValues[i]) throw new RuntimeException("i=" + i + " y=" + y[i] + " ydraw=" + yValues[i]);
			}
		}
		xValues = x; yValues = y;
	}
	
	private void runBenchmark(){
		setParameters();
		computeDoubles();
		
		//For numeric stability checking
		checking = true;
		computeFloats();
		checking = false;
		
		long durD = timeDoubles();
		
		// Timing the doubles advanced scale by step on each repeat; resetting here gives the float
		// run the same sequence of scales.
		setParameters();
		long durF = timeFloats();
		
		double ratio =(double)  (durF - durD) / (double) durD * 100;
		System.out.println(""
				+ "doubles = " + durD
				+ " floats = " + durF
				+ " ratio = " + String.format("%.2f", ratio) + "%"
				);
	}
	
	private long timeDoubles(){
		long st = System.currentTimeMillis();
		for(int times = 0; times < repeats; times++){
			computeDoubles();
			scale += step;
		}
		return System.currentTimeMillis() - st;
	}

	private void computeDoubles() {
		double[] x = new double[SIZE];
		double[] y = new double[SIZE];
		for(int i = 0; i < SIZE; i++){
			x[i] = (doubleInputs[i] * scale) + shift;
			y[i] = ((double) floatInputs[i] * floatScale) + floatShift;
		}
		storeResults(x, y);
	}

	private long timeFloats(){
		long st = System.currentTimeMillis();
		for(int times = 0; times < repeats; times++){
			computeFloats();
			scale += step;
		}
		return System.currentTimeMillis() - st;
	}

	private void computeFloats() {
		double[] x = new double[SIZE];
		double[] y = new double[SIZE];
		int index = 0;
		for(int b = 0; b < blockCount; b++){
			double base = blockBases[b];
			int[] indices = blockIndices[b];
			float[] floats = floatBlocks[b];
			
			for(int i = 0; i < indices.length; i++){
				x[index] = ((base + indices[i]) * scale) + shift;
				y[index++] = ((double) floats[i] * floatScale) + floatShift;	
			}
		}
		storeResults(x, y);
	}
	
}
