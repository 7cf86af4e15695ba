/*
 * Runs one sample through a fixed pipeline and writes the result back to its ArrayStore. A
 * subclass supplies ids, values and flags through getValues. Flagged spots are then filtered
 * unless disabled, probes matching the array's control names are removed, the optional transform
 * and base-2 log are applied, and finalTransform summarizes the values. Filters and transforms are
 * injected by setters. The control filter and an IdentityNormalizer final step are created by the
 * constructor, so those two fields start out non-null. The descriptor from the latest
 * processSample call stays readable through getArrayDescriptor.
 */
package bd.norvitia.process;

import app.framework.Stopwatch;
import bd.bratetix.operations.Corrector;
import bd.bratetix.operations.SpotFilter;
import bd.bratetix.operations.Summarizer;
import app.norvitia.ArrayStore;
import bd.norvitia.operations.ArrayNormalizer;
import bd.norvitia.operations.IdentityNormalizer;
import bd.norvitia.operations.Operation;
import bd.norvitia.operations.PatternFilter;
import app.ui.InputField;
import app.util.ArrayUtils;
import app.util.Pair;
import app.util.Triple;

import java.util.Map;

public abstract class AbstractSingleProcess extends MultiSampleProcess {

  protected SpotFilter flaggedSpotFilter;
  protected ArrayNormalizer transform;
  protected PatternFilter controlSpotRemover;
  protected Corrector normalizer;
  protected Summarizer finalTransform;

  private static final double LOG2 = Math.log(2);
  private ArrayStore arrayDescriptor;
  private boolean logTransform = true;
  protected boolean flaggedSpotsRemoved;

  protected AbstractSingleProcess() {
    controlSpotRemover = new PatternFilter();
    finalTransform = new IdentityNormalizer();
  }

  public void setNormalizer(Corrector normalizer) {
    this.normalizer = normalizer;
  }

  public void setTransform(ArrayNormalizer transform) {
    this.transform = transform;
  }

  public void setFinalTransform(Summarizer finalTransform) {
    this.finalTransform = finalTransform;
  }

  @Override
  protected Operation getOperation() {
    return transform;
  }

  @Override
  protected void processSample(Map<String, String> columnMap, ArrayStore arrayDescriptor,
      InputField progress) {
    this.arrayDescriptor = arrayDescriptor;
    Stopwatch stopwatch = new Stopwatch("Single...runSingle() ");
    stopwatch.setEnabled(false);
    // The triple is ordered (ids, values, flags); the flags in result.third are read only by the
    // flagged-spot filter below.
    Triple<String[], double[], String[]> result = getValues(arrayDescriptor, columnMap);
    stopwatch.printElapsedMillis("getValues done ");
    recordSamples(arrayDescriptor.getManufacturerArrayType(), result.first);
    stopwatch.printElapsedMillis("validateProbes done ");
    Pair<String[], double[]> filtered;
    // The filter is skipped when flaggedSpotsRemoved is set or no filter was injected, and ids and
    // values then pass through unchanged.
    if (flaggedSpotsRemoved || flaggedSpotFilter == null) {
      filtered = Pair.of(result.first, result.second);
    } else {
      filtered =
          flaggedSpotFilter.filterSingle(result.first, result.third, result.second, true);
      stopwatch.printElapsedMillis("removeFlaggedSpotes executed ");
    }
    String[] ids = arrayDescriptor.getControlNames();
    // With no control names the pattern filter is not run. The patterns set for an earlier sample
    // stay on the shared remover but are not applied.
    if (ids.length > 0) {
      controlSpotRemover.setPatterns(ids);
      filtered = controlSpotRemover.removeMatchingValues(filtered.first, filtered.second, false);
      stopwatch.printElapsedMillis("removeControlSpots done ");
    }
    if (transform != null) {
      filtered = transform.normalize(filtered.first, filtered.second);
    }
    if (logTransform) {
      // This overwrites filtered.second. A value of zero becomes -Infinity and a negative value
      // becomes NaN.
      logInPlace(filtered.second);
      stopwatch.printElapsedMillis("logInPlace done ");
    }
    Pair<String[], double[]> summarized =
        finalTransform.summarize(filtered.first, filtered.second);
    String[] summarizedIds = summarized.first;
    // Summarized values are narrowed from double to float before being stored.
    float[] summarizedValues = ArrayUtils.toFloats(summarized.second);
    arrayDescriptor.writeProbeValuesSingle(summarizedIds, summarizedValues);
    stopwatch.printFinished();
  }

  protected abstract Triple<String[], double[], String[]> getValues(ArrayStore arrayDescriptor,
      Map<String, String> columnMap);

  public void setFlaggedSpotFilter(SpotFilter filter) {
    this.flaggedSpotFilter = filter;
  }

  private void logInPlace(double[] array) {
    int len = array.length;
    for (int i = 0; i < len; i++) {
      // Base-2 log by change of base: 8 gives ln 8 / ln 2 = 3.
      array[i] = Math.log(array[i]) / LOG2;
    }
  }

  public ArrayStore getArrayDescriptor() {
    return arrayDescriptor;
  }

  public void setLogTransform(boolean logTransform) {
    this.logTransform = logTransform;
  }
}
