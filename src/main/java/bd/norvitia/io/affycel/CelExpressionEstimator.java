/*
 * Turns a CEL file's raw intensities into per-probe log2 estimates from paired cells: each probe's
 * cell at (x, y) and the one at (x, y + 1). estimate subtracts a background just below the
 * smallest intensity and loess-smooths the logged (x, y + 1) intensities against the model's psi
 * values. It then takes the residuals' median absolute deviation as the spread. For each probe,
 * the expected log of the (x, y) signal is shifted by its partner's residual and passed to
 * estimateParameter, which averages log intensity over a geometric grid weighted by a normal
 * model.
 */
package bd.norvitia.io.affycel;

import stats.math.regression.MedianPolish;
import bd.bratetix.operations.LoessSmoother;
import app.nexus.io.affycel.CelFile;

import cern.jet.stat.Probability;

import java.util.List;

public class CelExpressionEstimator{

	private static double LOG2 = Math.log(2);

	// One value per probe, from the intensity at (x, y) given the intensity at (x, y + 1), divided by log(2).
	public static float[] estimate(AffinityTable model, CelFile CELFile, List<CelProbe> probes) {
		// Subtracting one less than the minimum makes every I - b at least 1, so each log is
		// non-negative and estimateParameter always gets R >= 1.
		double b = minimumIntensity(probes, CELFile);
		// The fit is read in pairs: entry 2i goes with the (x, y) cell of probe i and entry 2i+1
		// with its (x, y + 1) cell.
		double[] linearRegressionFit = smoothedValues(model, b, probes, CELFile);
		double mad = meanResidual(b, linearRegressionFit, probes, CELFile);
		double rho = 0.7;
		float[] result = new float[probes.size()];
		// Spread of one of two correlated normals given the other: with rho 0.7 this is mad times
		// sqrt(0.51), about 0.714 mad.
		double betaStatisticsSD = mad * Math.sqrt(1 - rho*rho);
		for(int i=0;i<result.length;i++) {
			CelProbe cp = probes.get(i);
			// The mean is the (x, y) fit shifted by rho times the observed (x, y + 1) residual;
			// dividing by LOG2 turns the natural-log result into log2.
			result[i] = (float)((estimateParameter(
					CELFile.intensityAt(cp.probeX, cp.probeY)-b, 
					linearRegressionFit[i*2] + rho * (Math.log(CELFile.intensityAt(cp.probeX, cp.probeY+1)-b)-linearRegressionFit[i*2+1]), 
					betaStatisticsSD)/LOG2));
		}
		return result;
	}

	private static double meanResidual(double b, double[] linearRegressionFit,
			List<CelProbe> probes, CelFile cELFile) {
		double[] residuals = new double[probes.size()];
		for(int i=0;i<probes.size();i++) {
			CelProbe cp = probes.get(i);
			residuals[i] = linearRegressionFit[2*i+1] - Math.log(cELFile.intensityAt(cp.probeX, cp.probeY+1)- b);				
		}
		// The spread comes from MedianPolish.medianAbsoluteDeviation, not from an average.
		return MedianPolish.medianAbsoluteDeviation(residuals);
	}

	private static double[] smoothedValues(
			AffinityTable model,
			double b, List<CelProbe> probes, CelFile cELFile) {
		double[] psis = model.psiValues(probes);
		// Only odd entries, those paired with (x, y + 1) cells, serve as loess x positions to
		// match ys; the smoother is evaluated at every psi, even and odd, with span 0.2.
		double[] xs = oddElements(psis);
		double[] ys = logIntensities(probes, cELFile, b);
		return LoessSmoother.smoothAt(xs, ys, psis, 0.2);
	}

	private static double[] logIntensities(List<CelProbe> probes,
			CelFile cELFile, double b) {
		double[] ys = new double[probes.size()];
		for(int i=0;i<ys.length;i++) {
			CelProbe cp = probes.get(i);
			ys[i] = Math.log(cELFile.intensityAt(cp.probeX, cp.probeY+1)-b);
		}
		return ys;
	}

	private static double[] oddElements(double[] psi1s) {
		// The result has half the length, rounded down, so an odd-length input drops its last
		// entry.
		double[] result = new double[psi1s.length/2];
		for(int i=0;i<result.length;i++) {
			result[i] = psi1s[2*i+1];
		}
		return result;
	}

	private static double minimumIntensity(List<CelProbe> probes, CelFile cELFile) {
		double result = Double.POSITIVE_INFINITY;
		for(CelProbe cp : probes) {
			result = Math.min(result, Math.min(cELFile.intensityAt(cp.probeX, cp.probeY), cELFile.intensityAt(cp.probeX, cp.probeY+1)));
		}
		return result - 1.0;
	}


	public static void printEstimate(String[] args) {
		// The arguments are R, the normal mean and its standard deviation, in that order.
		double R = Double.parseDouble(args[0]);
		double psi0 = Double.parseDouble(args[1]);
		double psi02 = Double.parseDouble(args[2]);
	
		System.out.println("estimate = " + estimateParameter(R, psi0, psi02));
	}
	
	

	
	// Sums over intensity levels on a geometric grid (60 steps up to 2^16), weighted by normal CDF differences.
	private static double estimateParameter(double R, double psi0, double psi02) {
		double b = 0.5;
		// y0 = 2^(16/60), about 1.203, so the grid points y0^k reach 2^16 at k = 60.
		double y0 = Math.exp(Math.log(Math.pow(2,16)) / 60);
		// With b fixed at 0.5, log(b)/log(y0) is about -3.75, so m0 = max(0, -3) = 0 and the grid
		// starts at 1.
		int m0 = Math.max(0, (int)(Math.floor(Math.log(b)/Math.log(y0))+1));
		// m is the last grid index not above R; e.g. R = 100 gives ln 100 / 0.1848 ≈ 24.9, so m =
		// 24. R below 1 would make m negative.
		int m = (int)Math.floor(Math.log(R)/Math.log(y0));
		
		double[] normalCdfsB = new double[m+1]; 
		normalCdfsB[0] = normalCdf(Math.log(R - Math.pow(y0, m0)), psi0, psi02);
		// The first interval [b, y0^m0] is weighted by the mean of its endpoints' reciprocals
		// times the normal mass between log(R - b) and log(R - y0^m0), and its log midpoint enters
		// logSumC.
		double sumC = (1/b + 1/(Math.pow(y0,m0)))/2 * (normalCdf(Math.log(R - b), psi0, psi02) - normalCdf(Math.log(R - Math.pow(y0,m0)), psi0, psi02));
		double logSumC = sumC * Math.log(b/2+Math.pow(y0, m0)/2);
		for (int k=1;k<=m-m0;k++) {
			normalCdfsB[k] = normalCdf(Math.log(R - Math.pow(y0, m0+k)), psi0,psi02);
			double Ak = (normalCdfsB[k-1] - normalCdfsB[k]);
			// (y0+1)/y0^(m0+k)/2 equals the mean of 1/y0^(m0+k-1) and 1/y0^(m0+k), so each grid
			// interval is weighted like the first and contributes the log of its midpoint.
			double Ck = ((y0+1)/Math.pow(y0, m0+k)/2)* Ak;
			sumC += Ck;
			logSumC += Ck * Math.log(Math.pow(y0, m0+k-1)*(y0+1)/2);
		}
		// The final interval [y0^m, R] takes all remaining probability below log(R - y0^m).
		double lastInterval = 1/2.0*((1/Math.pow(y0,m))+1/R)*normalCdf(Math.log(R - Math.pow(y0, m)), psi0, psi02);
		// The result is the weighted mean of the intervals' log midpoints.
		double result = (logSumC + lastInterval * Math.log(Math.pow(y0, m)/2+R/2))/(sumC + lastInterval);
		return(result);
	}
	
	
	private static double normalCdf(double x, double mu, double sigma) {
		// Probability.normal is the standard normal CDF, so sigma acts as a standard deviation.
		return(Probability.normal((x-mu)/sigma));
	}
}
