package stats.math.regression;

import app.util.ArrayUtils;
import app.util.Triple;

import cern.jet.stat.Probability;

import java.util.Arrays;

public class MedianPolish {
  /*
   * scales the median absolute deviation so that it estimates the
   * standard deviation of normally distributed data.
   */
  private static final double normalQuantileFactor =
      1 / Probability.normalInverse(0.75);

  public static double medianAbsoluteDeviation(double[] values) {
    // NaN values are dropped first; if nothing is left, median throws.
    double[] clean = ArrayUtils.dropNaNDoubles(values);
    Arrays.sort(clean);
    double median = median(clean);
    for (int i = 0; i < clean.length; i++) {
      clean[i] = Math.abs(median - clean[i]);
    }
    Arrays.sort(clean);
    // With the factor near 1.4826, a raw median deviation of 2 returns about 2.97.
    double mad = median(clean);
    return mad *
               normalQuantileFactor;
  }

  /**
   * Expects a sorted array. An even length averages the two middle values, so {1, 3, 5, 9} gives
   * 4. An empty array throws ArrayIndexOutOfBoundsException.
   */
  private static double median(double[] a) {
    final int half = a.length / 2;
    if (a.length % 2 == 0) {
      return 0.5 * (a[half - 1] + a[half]);
    } else {
      return a[half];
    }
  }

  /*
   * returns the overall effect, the row effects and the column effects.
   */
  public static Triple<Double, double[], double[]> medianPolish(double[][] table) {
    // Works on a copy so the caller's table is left unchanged; row 0 sets the column count, so a
    // table without rows throws.
    double[][] residuals = copyMatrix(table);
    /*
     * row effects represents the difference in 
     * value of all elements of a row characteristic of that row (relative 
     * to the parent tables's average or another useful reference point chosen by the user)
     */
    double[] rowEffects = new double[residuals.length];
    /*
     * col effects represents the difference in 
     * value of all elements of a column characteristic of that column (relative 
     * to the parent tables's average or another useful reference point chosen by the user)
     */
    double[] colEffects = new double[residuals[0].length];
    /*
     * utility arrays to store the column and row whose median we are currently
     * subtracting.
     */
    double[] rowBuffer = new double[colEffects.length];
    double[] colBuffer = new double[rowEffects.length];
    /* 
     * overall effect
     */
    double dz = 0;

    /*
     * a fixed number of iterations is used rather than a delta to measure convergence
     */
    for (int i = 0; i < 10; i++) {

      /*
       * row-sweep
       */
      for (int rowIndex = 0; rowIndex < rowEffects.length; rowIndex++) {
        getRow(residuals, rowIndex, rowBuffer);
        final double median = medianOfCopy(rowBuffer);
        subtractFromRow(residuals, rowIndex, median);
        rowEffects[rowIndex] = rowEffects[rowIndex] + median;
      }
      /*
       * overall effect of the rows
       */
      final double overallRowEffect = medianOfCopy(rowEffects);
      // Every step moves a median between the residuals, the effects and dz without changing their
      // sum, so table[i][j] stays equal to dz + rowEffects[i] + colEffects[j] + residuals[i][j]
      // throughout.
      dz += overallRowEffect;
      /*
       * subtract overall row effect from the characteristic effects of each row
       */
      subtractInPlace(rowEffects, overallRowEffect);
      /*
       * column-sweep
       */
      for (int colIndex = 0; colIndex < colEffects.length; colIndex++) {
        getColumn(residuals, colIndex, colBuffer);
        final double median = medianOfCopy(colBuffer);
        subtractFromColumn(residuals, colIndex, median);
        colEffects[colIndex] = colEffects[colIndex] + median;
      }
      final double overallColEffect = medianOfCopy(colEffects);
      dz += overallColEffect;
      subtractInPlace(colEffects, overallColEffect);
    }

    return Triple.of(dz, rowEffects, colEffects);
  }

  /**
   * Sorts a clone so the caller's array keeps its order; rowEffects and colEffects rely on this,
   * since each entry belongs to a fixed row or column.
   */
  public static double medianOfCopy(double[] columnCopy) {
    // The assertion only runs with assertions enabled; otherwise an empty array fails inside
    // median.
    assert columnCopy.length > 0;
    double[] cpy = columnCopy.clone();
    Arrays.sort(cpy);
    return median(cpy);
  }

  public static void getColumn(double[][] table, int col, double[] out) {
    for (int i = 0; i < out.length; i++) {
      out[i] = table[i][col];
    }
  }

  public static void getRow(double[][] table, int row, double[] out) {
    System.arraycopy(table[row], 0, out, 0, out.length);
  }

  public static void subtractFromColumn(double[][] table, int col,
      double median) {
    for (int n = 0; n < table.length; n++) {
      table[n][col] -= median;
    }
  }

  public static void subtractFromRow(double[][] table, int row,
      double median) {
    subtractInPlace(table[row], median);
  }

  public static void subtractInPlace(double[] a, double median) {
    for (int i = 0; i < a.length; i++) {
      a[i] -= median;
    }
  }

  private static double[][] copyMatrix(double[][] table) {
    double[][] returned = new double[table.length][table[0].length];
    for (int i = 0; i < table.length; i++) {
      returned[i] = table[i].clone();
    }
    return returned;
  }

  public static void main(String[] args) {
    // For the 4 by 3 table of 1 to 12, the first pass gives overall 6.5, rows -4.5, -1.5, 1.5, 4.5
    // and columns -1, 0, 1. This leaves every residual at zero, so later passes add nothing.
    final Triple<Double, double[], double[]> medianPolish = medianPolish(new double[][] { new double[] { 1, 2, 3 }, new double[] { 4, 5, 6 }, new double[] { 7, 8, 9 }, new double[] { 10, 11, 12 }, });
    System.out.println("first");
    System.out.println(medianPolish.first);
    System.out.println("second");
    for (int i = 0; i < medianPolish.second.length; i++) {
      System.out.println(medianPolish.second[i]);
    }
    System.out.println("third ");
    for (int i = 0; i < medianPolish.third.length; i++) {
      System.out.println(medianPolish.third[i]);
    }
  }

}
