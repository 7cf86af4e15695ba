/*
 * Splits the samples once per group, then for each row and group stores the left mean minus the
 * right mean as the fold change. The p-value comes from DoubleVector.pValue on the two sides. The
 * output arrays must have one entry per group, each as long as the row count.
 */
package bd.norvitia.analysis.comparison;

import app.math.DoubleVector;
import app.math.datamatrix.Matrix;
import app.bratetix.data.Comparison;
import app.norvitia.model.Sample;
import app.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class TTestComparison extends DirectionalComparison {

  @Override
  public void compare(Matrix<String, Sample> dataMatrix, List<Comparison> groups, double[][] foldChanges,
                      double[][] pValues) {
    List<Pair<Matrix<String, Sample>, Matrix<String, Sample>>> splitData = new ArrayList<Pair<Matrix<String, Sample>,
        Matrix<String, Sample>>>();
    // The split depends only on the column keys, so it is done once per group rather than once per
    // row.
    for (Comparison group : groups) {
      splitData.add(splitSamplesByDifference(dataMatrix, group));
    }

    for (int i = 0; i < dataMatrix.rowCount(); i++) {
      for (int j = 0; j < groups.size(); j++) {
        computeRowStatistics(i, splitData.get(j), foldChanges[j], pValues[j]);
      }
    }
  }

  private void computeRowStatistics(int i, Pair<Matrix<String, Sample>, Matrix<String, Sample>> data,
                                    double[] foldChanges, double[] pValues) {
    DoubleVector left = new DoubleVector(data.first.getRow(i));
    DoubleVector right = new DoubleVector(data.second.getRow(i));
    // For example, side means of 5.0 and 3.5 give a fold change of 1.5.
    foldChanges[i] = left.mean - right.mean;
    pValues[i] = left.pValue(right);
  }
}
