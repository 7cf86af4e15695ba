// Stands in for the FlexNet (FLEXlm) Java licence client library: a server's usage report.
package com.macrovision.flexlm;

/**
 * The features a server reports for a feature request.
 */
public class FeatureUsage {

    private final Feature[] features;

    public FeatureUsage(Feature[] features) {
        this.features = features;
    }

    public Feature[] getFeatures() {
        return features;
    }
}
