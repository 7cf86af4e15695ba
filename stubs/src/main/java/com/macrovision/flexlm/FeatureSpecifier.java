// Stands in for the FlexNet (FLEXlm) Java licence client library: a feature request.
package com.macrovision.flexlm;

/**
 * Names a licensed feature and the version asked for.
 */
public class FeatureSpecifier {

    private final String name;
    private final String version;

    public FeatureSpecifier(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
