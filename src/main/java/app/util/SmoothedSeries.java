/*
 * The constructor smooths a series once, and the getters only read the stored results. fit
 * subtracts a running median from each point and takes a scale of those deviations from madSigma.
 * It clips each deviation to plus or minus sigma4 times that scale, then adds it back to the
 * median.
 */
package app.util;

/** 
 * Robust series smoothing using the MAD estimator. 
 */
public class SmoothedSeries {

    private final double threshold;

    private final int window;
    
    private double[] smoothed = null;
    
    private double scale;
    
    public SmoothedSeries(double[] stats, double sigma4, int halfwindow) {
        this.threshold = sigma4;
        this.window = halfwindow;
        fit(stats, sigma4, halfwindow);
    }

    private void fit(double[] residual, double sigma4, int halfwindow) {
        // clip deviations from the running median to sigma4 * scale
        double[] smooth = ArrayStats.runningMedian(residual, halfwindow);
        // delta has the same length as the input, and smoothed keeps that length too.
        double[] delta = new double[residual.length];
        for(int i = 0; i < residual.length; i++) {
            delta[i] = residual[i] - smooth[i];
        }
        this.scale = ArrayStats.madSigma(delta);
        
        // For example, sigma4 4 and scale 0.5 give 2, so a point 5 above its median is stored as
        // median plus 2.
        double thr = sigma4 * scale;
        // truncate if necessary
        double[] t = delta;
        for(int i = 0; i < delta.length; i++) {
            if (t[i] < -thr) {
                t[i] = -thr;
            } else if (t[i] > thr) {
                t[i] = thr;
            }
        }
        
        smoothed = new double[delta.length];
        for(int i = 0; i < delta.length; i++) {
            smoothed[i] = smooth[i] + t[i];
        }        
    }

    public double getThreshold() {
        return threshold;
    }

    public int getWindow() {
        return window;
    }
    
    public double[] getSmoothed() {
        return smoothed;
    }
    
    public double getScale() {
        return scale;
    }

}
