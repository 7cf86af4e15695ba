/*
 * Computes each row's fold change and a t-test p-value using a variance pooled from neighbouring
 * rows, where neighbours are rows adjacent in order of row mean. For each group, every row
 * contributes its summed sums of squares and its degrees of freedom. A window then slides over the
 * sorted rows, holding roughly windowSize degrees of freedom around the current row. The pooled
 * sums in that window feed tStatisticPValue.
 */
package bd.norvitia.analysis.comparison;

import app.math.ContingencyTests;
import app.math.DoubleVector;
import app.math.datamatrix.Matrix;
import app.bratetix.data.Comparison;
import app.norvitia.model.Sample;
import app.util.Numbers;
import app.util.Pair;
import app.util.SortUtil;

import java.util.List;

public class WindowedComparison extends DirectionalComparison {

  /**
   * A target total of degrees of freedom (sampleSizes entries) for the window, not a count of
   * rows.
   */
  private int windowSize;

  public WindowedComparison(int windowSize) {
    this.windowSize = windowSize;
  }

  @Override
  public void compare(Matrix<String, Sample> dataMatrix, List<Comparison> groups, double[][] foldChanges,
                      double[][] pValues) {
    // The row order depends only on the matrix, so all groups share it.
    int[] sortedIndices = sortedSampleIndices(dataMatrix);
    for (int j = 0; j < groups.size(); j++) {
      applyFdr(dataMatrix, sortedIndices, groups.get(j), foldChanges[j], pValues[j]);
    }
  }

  private void applyFdr(Matrix<String, Sample> dataMatrix, int[] sortedIndices, Comparison interpreter,
                        double[] foldChanges, double[] pValues) {
    double sumOfVariances = 0, sumOfSampleSizes = 0;
    int startIndex = 0, endIndex = 0;

    Pair<Matrix<String, Sample>, Matrix<String, Sample>> data = splitSamplesByDifference(dataMatrix, interpreter);
    Matrix<String, Sample> leftGroup = data.first;
    Matrix<String, Sample> rightGroup = data.second;

    // Both arrays are indexed by the original row, not by sorted position.
    double[] variances = new double[foldChanges.length];
    double[] sampleSizes = new double[foldChanges.length];
    for (int i = 0; i < foldChanges.length; i++) {
      DoubleVector left = new DoubleVector(leftGroup.getRow(i));
      DoubleVector right = new DoubleVector(rightGroup.getRow(i));
      foldChanges[i] = left.mean - right.mean;
      if (Numbers.isFinite(foldChanges[i])) {
        variances[i] = left.sumOfSquares() + right.sumOfSquares();
        // Degrees of freedom are the left count plus the right count minus 2; for example, 4 and 5
        // values give 7.
        sampleSizes[i] = left.count + right.count - 2;
      } else {
        // Rows with a non-finite fold change add nothing to a window's sums.
        variances[i] = sampleSizes[i] = 0;
      }
    }

    // Fill in initial window from left
    while (sumOfSampleSizes < windowSize && endIndex < sortedIndices.length) {
      int row = sortedIndices[endIndex];
      sumOfVariances += variances[row];
      sumOfSampleSizes += sampleSizes[row];
      endIndex++;
    }

    // Process each point in sorted order
    for (int i = 0; i < sortedIndices.length; i++) {
      // Moves the right end to at least the mirror of startIndex about i; for example, startIndex
      // 3 and i 7 give 11, with endIndex exclusive.
      int newEndIndex = startIndex + (i - startIndex) * 2;

      // Expand the window to the right
      while (endIndex < sortedIndices.length && endIndex < newEndIndex) {
        int row = sortedIndices[endIndex];
        sumOfSampleSizes += sampleSizes[row];
        sumOfVariances += variances[row];
        endIndex++;
      }

      // Trim the left side of the window to fit the window size.
      int row = sortedIndices[startIndex];
      // Despite its name, variance holds the leftmost row's degrees of freedom.
      double variance = sampleSizes[row];
      // A row is dropped only while the remainder still exceeds windowSize. For example, with
      // windowSize 10, a sum of 14 and a leftmost 3, the sum falls to 11; a next leftmost 2 would
      // leave 9, so trimming stops.
      while (sumOfSampleSizes - variance > windowSize) {
        sumOfSampleSizes -= variance;
        sumOfVariances -= variances[row];
        startIndex++;
        row = sortedIndices[startIndex];
        variance = sampleSizes[row];
      }

      int index = sortedIndices[i];
      // A row with a non-finite fold change gets a p-value of 1.
      if (Numbers.isFinite(foldChanges[index]))
        pValues[index] = tStatisticPValue(foldChanges[index], leftGroup.getRow(index).countFinite(),
                                          rightGroup.getRow(index).countFinite(), sumOfVariances, sumOfSampleSizes);
      else
        pValues[index] = 1;
    }
  }

  /**
   * Returns row indices ordered by row mean through floatIndices; the means are narrowed to float
   * first.
   */
  private int[] sortedSampleIndices(Matrix<String, Sample> dataMatrix) {
    float[] sampleVariances = new float[dataMatrix.rowCount()];
    for (int i = 0; i < sampleVariances.length; i++) {
      sampleVariances[i] = (float) dataMatrix.getRow(i).mean();
    }
    return SortUtil.floatIndices(sampleVariances);
  }

  private double tStatisticPValue(double foldChange, int leftSize, int rightSize,
                                  double sumOfVariances, double sumOfSampleSizes) {
    // The pooled variance is the summed sums of squares over the summed degrees of freedom, e.g.
    // 6 / 12 = 0.5.
    double averageVariance = sumOfVariances / sumOfSampleSizes;
    // For example, a fold change of 1, pooled variance 0.5 and 4 values per side give 1 / (0.5 *
    // 0.5) = 4, so t = 2. The window's degrees-of-freedom sum is passed as the test's degrees of
    // freedom.
    double tvalue = Math.sqrt(foldChange * foldChange / (averageVariance * (1.0 / leftSize + 1.0 / rightSize)));
    return ContingencyTests.studentTPValue(sumOfSampleSizes, tvalue);
  }

}
