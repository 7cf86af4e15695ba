package bd.norvitia.analysis.comparison;

import app.math.datamatrix.Matrix;
import app.bratetix.Attributes;
import app.norvitia.model.Sample;
import app.util.ListUtil;
import app.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared base for comparisons that split samples into two sides using the sign of
 * Comparison.classify.
 */
public abstract class DirectionalComparison implements Comparison {

  protected Pair<Matrix<String, Sample>, Matrix<String, Sample>>
  splitSamplesByDifference(Matrix<String, Sample> dataMatrix, app.bratetix.data.Comparison interpreter) {
    List<Integer> leftIndices = new ArrayList<Integer>();
    List<Integer> rightIndices = new ArrayList<Integer>();
    List<Sample> columns = dataMatrix.columnKeys();
    for (int j = 0; j < columns.size(); j++) {
      // Every column key must be an Attributes, or the cast throws ClassCastException.
      double diff = interpreter.classify((Attributes) columns.get(j));
      // Positive goes left, negative goes right, and zero leaves the sample out of both sides.
      if (diff > 0)
        leftIndices.add(j);
      else if (diff < 0)
        rightIndices.add(j);
    }

    Matrix<String, Sample> leftSamples = dataMatrix.selectColumns(ListUtil.toInts(leftIndices));
    Matrix<String, Sample> rightSamples = dataMatrix.selectColumns(ListUtil.toInts(rightIndices));
    return Pair.of(leftSamples, rightSamples);
  }

}
