/*
 * Mutable holder for comparison options: cutoffs, correction method name, a pooling flag stored as
 * logTransform, and a pool size stored as permutations. ComparisonResult reads the flag and the
 * size together; when logTransform is true, it runs WindowedComparison with permutations as the
 * window size, and otherwise it runs a plain t-test.
 */
package bd.norvitia.data;

import app.norvitia.settings.AppSettings;
import app.norvitia.settings.TestCorrectionSettings;

public class ComparisonSettings {

  // set to the default values.
  public ComparisonSettings() {
    // The no-argument constructor copies the application-wide defaults.
    TestCorrectionSettings settings = AppSettings.getInstance().getComparisonsSettings();
    this.pValueCutoff = settings.getPValueThreshold();
    this.foldChangeCutoff = settings.getValueThreshold();
    // ComparisonResult accepts only its NONE and FDR_BENJAMINI_HOCHBERG strings here; any other
    // value makes it throw IllegalArgumentException.
    this.correctionMethod = settings.getMultipleTestCorrection();
    // The pooling setting is stored as logTransform, and that flag selects the windowed
    // comparison.
    this.logTransform = settings.isUsePooling();
    this.permutations = settings.getPoolSize();
  }

  /**
   * Values are stored without validation.
   */
  public ComparisonSettings(double pValueCutoff, double foldChangeCutoff,
                            String correctionMethod, boolean logTransform, int permutations) {
    this.pValueCutoff = pValueCutoff;
    this.foldChangeCutoff = foldChangeCutoff;
    this.correctionMethod = correctionMethod;
    this.logTransform = logTransform;
    this.permutations = permutations;
  }

  public double getPValueCutoff() {
    return pValueCutoff;
  }

  public double getFoldChangeCutoff() {
    return foldChangeCutoff;
  }

  public void setPValueCutoff(double pValueCutoff) {
    this.pValueCutoff = pValueCutoff;
  }

  public void setFoldChangeCutoff(double foldChangeCutoff) {
    this.foldChangeCutoff = foldChangeCutoff;
  }

  public String getCorrectionMethod() {
    return correctionMethod;
  }

  public void setCorrectionMethod(String correctionMethod) {
    this.correctionMethod = correctionMethod;
  }

  public boolean isLogTransform() {
    return logTransform;
  }

  public void setLogTransform(boolean logTransform) {
    this.logTransform = logTransform;
  }

  public int getPermutations() {
    return permutations;
  }

  public void setPermutations(int permutations) {
    this.permutations = permutations;
  }

  private double pValueCutoff;
  private double foldChangeCutoff;
  private String correctionMethod;
  private boolean logTransform;
  private int permutations;
}
