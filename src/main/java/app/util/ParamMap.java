/*
 * String-to-string HashMap with typed put helpers that store each number's toString form; a null
 * value is skipped, leaving any earlier entry for that key in place.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;

/** A class for saving and converting values to strings */
public class ParamMap extends HashMap<String, String> {

  public void putInteger(String key, Integer value) {
    if (value != null) {
      this.put(key, Integer.toString(value));
    }
  }
  
  public void putDouble(String key, Double value) {
    if (value != null) {
      this.put(key, Double.toString(value));
    }
  }
  
  public void putFloat(String key, Float value) {
    if (value != null) {
      this.put(key, Float.toString(value));
    }
  }
  
  public void putLong(String key, Long value) {
    if (value != null) {
      this.put(key, Long.toString(value));
    }
  }
  
  /**
   * Returns a separate HashMap copy, so later puts here don't change it.
   */
  public Map<String,String> toMap() {
    return new HashMap<String, String>(this);
  }
}
