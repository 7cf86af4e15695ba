/*
 * Contract for background correction: turns per-spot intensities and background values into
 * corrected values.
 */
package bd.bratetix.operations;

public interface Corrector {

	public double[] correct(double[] intensity, double[] background);
	
}
