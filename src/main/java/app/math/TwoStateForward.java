/*
 * Propagates a two-row probability table across a sorted series of times, using the model's
 * transient values for each gap. It returns, for each column index, the summed mass of both rows,
 * and the steady-state probability seeds column 0.
 */
package app.math;

/**
 * Forward filter used to infer transition probabilities for a TwoRateModel.
 */
public class TwoStateForward {

	TwoRateModel model;
	
	public TwoStateForward(TwoRateModel m){
		this.model = m;
	}
	
	public double[] forwardProbabilities(double[] time){
		double[][] probs = new double[2][time.length + 1];
		double[][] probsTemp = new double[2][time.length + 1];
		
		double init = model.steadyStateProbability();
		probs[0][0] = init;
		probs[1][0] = 1 - init;
		
		if(time.length > 0){
			double previousTime = time[0];
			// The first gap is zero because previousTime starts at time[0]; previousTime is
			// updated before i advances.
			for(int i = 0; i < time.length; previousTime = time[i], i++){
				double delta = time[i] - previousTime;
				step(probs,
						model.transientValue(1, delta),
						model.transientValue(0, delta),
						i,
						probsTemp);

				double[][] swap = probs;
				probs = probsTemp;
				probsTemp = swap;
			}
		}
		double[] totes = new double[time.length + 1];
		for(int i = 0; i < totes.length; i++) totes[i] = probs[0][i] + probs[1][i];
		return totes;
	}

	/**
	 * Row 0 keeps its column, while mass moving into row 1 shifts up one column. After step i,
	 * columns up to i + 1 can be nonzero, so the arrays need time.length + 1 columns.
	 */
	private void step(double[][] probs, double p11, double p01, int lastVal, double[][] dest){
		for(int i = 0; i<= lastVal; i++){
			dest[0][i] = probs[0][i] * p11 + probs[1][i] * p01;
		}
		double p12 = 1 - p11;
		double p02 = 1 - p01;
		
		dest[1][0] = 0;
		for(int i = 0; i <= lastVal; i++){
			dest[1][i+1] = probs[0][i] * p12 + probs[1][i] * p02;
		}
	}
	
	public static void main(String[] args){
		TwoRateModel model = new TwoRateModel(1e-4, 1e-4);
		TwoStateForward forward = new TwoStateForward(model);
		double[] times = new double[]{1, 2, 5, 9, 11};
		double[] probs = forward.forwardProbabilities(times);
		for(int i = 0; i < probs.length; i++){
			System.out.println(""+i+"\t"+probs[i]);
		}
	}
	
}
