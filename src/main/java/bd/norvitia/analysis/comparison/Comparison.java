/*
 * Contract for filling caller-allocated arrays, indexed as [group][row], with one fold change and
 * one p-value for each row of the sample matrix and each group.
 */
package bd.norvitia.analysis.comparison;

import app.math.datamatrix.Matrix;
import app.norvitia.model.Sample;

import java.util.List;

public interface Comparison {
  public void compare(Matrix<String, Sample> dataMatrix, List<app.bratetix.data.Comparison> groups, double[][] foldChanges,
                      double[][] pValues);
}
