package app.bratetix;

import java.util.Map;

public interface Attributes2 {

    /**
     * How key case is handled depends on the implementing map.
     */
    java.lang.String getAttribute(java.lang.String key);

    Map<java.lang.String, java.lang.String> getValues();

    java.lang.String getLabel();
}
