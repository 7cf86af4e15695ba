/*
 * Read access to a label and its string attributes, implemented by AbstractAttributes.
 */
package app.bratetix;

import java.util.Map;

public interface Attributes {

    /**
     * How key case is handled depends on the implementing map.
     */
    String getAttribute(String key);

    Map<String, String> getValues();

    String getLabel();
}
