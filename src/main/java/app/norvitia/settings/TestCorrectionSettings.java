/*
 * Stores options for statistical comparisons: a correction method, p-value and value thresholds,
 * and a pooling flag with a pool size. It converts them to and from a flat map for saving. setMap
 * reads each entry through TextMapFile with the current field as the fallback argument, and checks
 * the correction method against the two names in CORRECTION_METHODS. The setters assign values
 * directly, with no range checks.
 */
package app.norvitia.settings;

import app.io.MapHolder;
import app.io.TextMapFile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Settings for statistical comparisons.
 */
public class TestCorrectionSettings implements MapHolder {

  /**
   * Correction methods that are available.
   */
  public static final Set<String> CORRECTION_METHODS = new HashSet<String>(Arrays.asList("None", "FDR (Benjamini Hochberg)"));

  /**
   * Key for multiple test correction method.
   */
  public static final String MULTIPLE_TEST_CORRECTION_KEY = "Multiple Test Correction";

  /**
   * Key for P-value threshold.
   */
  public static final String P_VALUE_THRESHOLD_KEY = "P-Value Threshold";

  /**
   * Key for value threshold.
   */
  public static final String VALUE_THRESHOLD_KEY = "Value Threshold";

  private static final String USE_POOLING_KEY = "Use Pooling";
  private static final String POOL_SIZE_KEY = "Pool Size";

  /**
   * With a null map, setMap changes nothing, so these initial values remain in force.
   */
  private double pValueThreshold = 0.01;
  private double valueThreshold = 0.1;
  private String multipleTestCorrection = "None";
  private boolean usePooling = false;
  private int poolSize = 200;

  @Override
  public Map getMap() {
    // The key constants are the names stored in the map, so changing one means values saved under
    // the old name are no longer read back.
    HashMap map = new HashMap();
    map.put(MULTIPLE_TEST_CORRECTION_KEY, multipleTestCorrection);
    map.put(VALUE_THRESHOLD_KEY, valueThreshold);
    map.put(P_VALUE_THRESHOLD_KEY, pValueThreshold);
    map.put(USE_POOLING_KEY, usePooling);
    map.put(POOL_SIZE_KEY, poolSize);
    return map;
  }

  public int getPoolSize() {
    return poolSize;
  }

  public void setPoolSize(int aPoolSize) {
    poolSize = aPoolSize;
  }

  @Override
  public void setMap(Map aMap) {
    if (aMap != null) {
      multipleTestCorrection =
          TextMapFile.getString(aMap, MULTIPLE_TEST_CORRECTION_KEY, CORRECTION_METHODS, multipleTestCorrection);
      valueThreshold = TextMapFile.getDouble(aMap, VALUE_THRESHOLD_KEY, valueThreshold);
      pValueThreshold = TextMapFile.getDouble(aMap, P_VALUE_THRESHOLD_KEY, pValueThreshold);
      usePooling = TextMapFile.getBoolean(aMap, USE_POOLING_KEY, usePooling);
      // Pool size and the pooling flag are stored separately, so a saved size persists even while
      // pooling is off.
      poolSize = TextMapFile.getInt(aMap, POOL_SIZE_KEY, poolSize);

    }
  }

  /**
   * Returns the P-Value threshold.
   * @return P-Value threshold.
   */
  public double getPValueThreshold() {
    return pValueThreshold;
  }

  public void setPValueThreshold(double param) {
    pValueThreshold = param;
  }

  public void setUsePooling(boolean aUse) {    
      usePooling = aUse;    
  }
  
  public boolean isUsePooling() {
    return usePooling;
  }
  
  /**
   * Returns the threshold for values.
   * @return Value threshold.
   */
  public double getValueThreshold() {
    return valueThreshold;
  }

  public void setValueThreshold(double param) {
    valueThreshold = param;
  }

  /**
   * Returns the multiple test correction method.
   * @return Multiple test correction method.
   */
  public String getMultipleTestCorrection() {
    return multipleTestCorrection;
  }

  public void setMultipleTestCorrection(String aMethod) {
    multipleTestCorrection = aMethod;
  }

}
