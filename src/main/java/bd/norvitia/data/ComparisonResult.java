package bd.norvitia.data;

import app.math.MathUtil;
import app.util.ArrayUtils;
import app.math.datamatrix.Matrix;
import app.bratetix.data.Comparison;
import bd.norvitia.analysis.comparison.TTestComparison;
import bd.norvitia.analysis.comparison.WindowedComparison;
import app.norvitia.model.Sample;

import java.util.Collections;
import java.util.List;

/**
 * Stores the results of t-tests between two sample groups, with
 * optional correction for multiple tests.
 */
public class ComparisonResult {

  public static final String NONE = "None";
  public static final String FDR_BENJAMINI_HOCHBERG = "FDR (Benjamini Hochberg)";

  public static String toDisplayName(String fdrMethod) {
    if (NONE.equals(fdrMethod)) return "P-Value";
    if (FDR_BENJAMINI_HOCHBERG.equals(fdrMethod)) return "Q-Value";
    // Any method other than the two constants is rejected.
    throw new IllegalArgumentException();
  }

  private final Matrix<String, Sample> dataMatrix;
  private List<Comparison> groups;

  // Stores foldChanges[pairIndex][rowIndex] and p[pairIndex][rowIndex]
  private double[][] foldChanges;
  private double[][] rawPValues;
  // Corrected p-values, or null when no correction is applied.
  private double[][] adjustedPValues;
  private boolean correctionApplied;
  private int correctionParam;
  private String correctionName;

  public ComparisonResult(Matrix<String, Sample> dataMatrix, List<Comparison> groups,
                          ComparisonSettings settings) {
    this.dataMatrix = dataMatrix;
    this.groups = Collections.unmodifiableList(groups);
    this.foldChanges = new double[this.groups.size()][this.dataMatrix.rowCount()];
    this.rawPValues = new double[this.groups.size()][this.dataMatrix.rowCount()];

    // Compute the foldChanges and rawPValues
    this.correctionApplied = !settings.isLogTransform();
    updateSettings(settings);
  }

  public boolean updateSettings(ComparisonSettings settings) {
    boolean updated = applyCorrection(settings.isLogTransform(), settings.getPermutations());
    // When the statistics were recomputed, the adjusted values are refreshed even if the method
    // name is unchanged, so they never lag behind rawPValues.
    updated = setCorrection(settings.getCorrectionMethod(), updated);
    return updated;
  }

  private boolean applyCorrection(boolean computePermutations, int newPermutationCount) {
    boolean updated = false;
    if (computePermutations != correctionApplied ||
        (computePermutations && correctionParam != newPermutationCount)) {
      correctionApplied = computePermutations;
      if (correctionApplied) {
        correctionParam = newPermutationCount;
        new WindowedComparison(correctionParam).compare(dataMatrix, groups, foldChanges, rawPValues);
      } else {
        new TTestComparison().compare(dataMatrix, groups, foldChanges, rawPValues);
      }
      updated = true;
    }
    return updated;
  }

  public int getGroupCount() {
    return groups.size();
  }

  public int getColumnCount() {
    // The matrix rows are this result's "columns", so column indices are row indices.
    return dataMatrix.rowCount();
  }

  public List<String> getColumnNames() {
    return dataMatrix.rowKeys();
  }

  public List<Comparison> getGroups() {
    return groups;
  }

  public double getFoldChange(int pair, int column) {
    return foldChanges[pair][column];
  }

  public double getRawPValue(int pair, int column) {
    return rawPValues[pair][column];
  }

  /**
   * Returns the corrected p-value at the given index, or the raw one
   * when no correction is applied.
   */
  public double getPValue(int pair, int column) {
    if (adjustedPValues == null)
      return getRawPValue(pair, column);
    else
      return adjustedPValues[pair][column];
  }

  private boolean setCorrection(String newMethod, boolean warmStart) {
    // A null method throws NullPointerException here.
    if (warmStart || !newMethod.equals(correctionName)) {
      correctionName = newMethod;
      if (correctionName.equals(NONE)) {
        adjustedPValues = null;
      } else if (correctionName.equals(FDR_BENJAMINI_HOCHBERG)) {
        adjustedPValues = computeAdjustedPValues();
      } else throw new IllegalArgumentException();
      return true;
    }
    return false;
  }

  public String getCorrectionName() {
    return correctionName;
  }

  /**
   * Computes the adjusted P-values using Benjamini-Hochberg FDR.
   */
  private double[][] computeAdjustedPValues() {
    double[][] adjusted = new double[rawPValues.length][];
    for (int i = 0; i < adjusted.length; i++) {
      // Rows without a p-value (NaN) are left out of the correction and stay NaN.
      boolean[] tested = ArrayUtils.nonNaNMask(rawPValues[i]);
      adjusted[i] = ArrayUtils.maskDoubles(
          MathUtil.benjaminiHochberg(ArrayUtils.selectDoubles(rawPValues[i], tested)), tested, Double.NaN);
    }
    return adjusted;
  }

  public Matrix<String, Sample> getDataMatrix() {
    return dataMatrix;
  }

  public String getCorrectionDisplayName() {
    return toDisplayName(correctionName);
  }

  /**
   * Classifies the difference at the given index.
   *
   * @return -1 if the given fraction is underexpressed relative to the baseline,
   *         0 if it not significant, and
   *         1 if the given fraction is overexpressed relative to the baseline
   */
  public byte getSignificance(int pair, int column, double foldChangeCutoff, double pValueCutoff) {
    // A NaN p-value fails this test, so the result is 0.
    if (getPValue(pair, column) <= pValueCutoff) {
      double foldChange = getFoldChange(pair, column);
      if (foldChange >= foldChangeCutoff)
        return 1;
      else if (foldChange < -foldChangeCutoff)
        return -1;
    }

    return 0;
  }

}
