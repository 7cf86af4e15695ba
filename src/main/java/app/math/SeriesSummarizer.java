package app.math;

public class SeriesSummarizer {

	private int dimension;
	private LeastSquaresFit accumulator;
	private double[] buffer;
	
	/**
	 * Features are each input and its square, plus the intercept term, so the fit has
	 * 2*inputDimension + 1 parameters.
	 */
	public SeriesSummarizer(int inputDimension) {
		dimension = inputDimension;
		// The layout is [x_0..x_{d-1}, x_0^2..x_{d-1}^2]. The buffer is overwritten on every add.
		buffer = new double[2*dimension];
		accumulator = new LeastSquaresFit(2*inputDimension + 1);
	}
	
	/**
	 * 
	 * @param vector input vector size must match inputDimension
	 * 	from constructor
	 * @param responseVariable output value
	 */
	public void addFloatSample(float[] vector, double responseVariable) {
		accumulator.addWithIntercept(floatFeatures(vector), responseVariable);
	}
	
	public void addSample(double[] vector, double responseVariable) {
		accumulator.addWithIntercept(doubleFeatures(vector), responseVariable);
	}
	
	private double[] floatFeatures(float[] values) {
		for (int i = 0; i < dimension; i++) {
			buffer[i] = values[i];
			// The cast to double comes before the multiply, so the square is formed in double.
			buffer[i + dimension] = values[i]*(double)values[i];
		}
		return buffer;
	}
	
	private double[] doubleFeatures(double[] values) {
		for (int i = 0; i < dimension; i++) {
			buffer[i] = values[i];
			buffer[i + dimension] = values[i]*values[i];
		}
		return buffer;
	}
	
	/**
	 * 
	 * @return fit parameters as 3 vectors:<br>
	 * out[0] = intercept<br>
	 * out[1] = linear fit slope to mean value<br>
	 * out[2] = quadratic fit slope to mean value
	 */
	public double[][] summarize() {
		double[] params = accumulator.solve();
		double[] lin = new double[dimension];
		System.arraycopy(params, 0, lin, 0, dimension);
		double[] quad = new double[dimension];
		System.arraycopy(params, dimension, quad, 0, dimension);
		// The intercept is read from the last parameter.
		return new double[][]{
				new double[]{params[params.length - 1]}, lin, quad};
	}
	
}
