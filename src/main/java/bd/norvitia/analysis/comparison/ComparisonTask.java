/*
 * Runs a comparison in the background by wrapping the project's sample matrix in a SubMatrix
 * limited by the given sample indices and handing it to ComparisonResult with default settings.
 * The ComparisonResult constructor performs all the statistics, so doWork returns a ready result.
 * The result is null when there are no comparisons or when a UiException is thrown. onFinished
 * does nothing.
 */
package bd.norvitia.analysis.comparison;

import app.math.datamatrix.Matrix;
import app.math.datamatrix.SubMatrix;
import app.bratetix.data.Comparison;
import app.norvitia.Project;
import bd.norvitia.data.ComparisonResult;
import bd.norvitia.data.ComparisonSettings;
import app.norvitia.model.Sample;
import app.ui.BackgroundTask;
import app.ui.InputField;
import app.ui.ProgressHandler;
import app.ui.UiException;

import java.util.ArrayList;
import java.util.List;

public class ComparisonTask extends BackgroundTask<ComparisonResult, Comparison> {

  private Project experiment;
  private int[] sampleIndices;
  private List<Comparison> comparisons;

  public ComparisonTask(Project experiment, List<Comparison> comparisons, int[] sampleIndices) {
    this.experiment = experiment;
    // The task keeps its own copy, so later changes to the caller's list do not affect a running
    // analysis.
    this.comparisons = new ArrayList<Comparison>(comparisons);
    this.sampleIndices = sampleIndices;
  }

  private ComparisonResult runAnalysis(InputField handler)
      throws UiException {
    Matrix<String, Sample> dataMatrix = experiment.getModel().getSampleMap();
    return new ComparisonResult(new SubMatrix<String, Sample>(dataMatrix, sampleIndices, null), comparisons,
                                new ComparisonSettings());
  }

  @Override
  protected ComparisonResult doWork(ProgressHandler handler) {
    ComparisonResult result = null;
    // With an empty comparison list the model is never read and the result stays null.
    if (comparisons.size() > 0) {
      handler.setMessage("Analyzing Data");
      try {
        // The progress handler must also be an InputField, or this cast throws ClassCastException.
        result = runAnalysis((InputField) handler);
      } catch (UiException e) {
        result = null;
      }
    }
    return result;
  }

  @Override
  protected void onFinished(boolean success) {
  }


}
