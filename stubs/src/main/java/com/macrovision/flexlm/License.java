// Stands in for the FlexNet (FLEXlm) Java licence client library: a licence of one feature.
package com.macrovision.flexlm;

/**
 * A licence of one feature taken from a {@link LicenseSource}.
 */
public class License {

    private final FeatureSpecifier spec;
    private final LicenseSource source;
    private Feature feature;
    private int count;

    public License(FeatureSpecifier spec, LicenseSource source) {
        this.spec = spec;
        this.source = source;
    }

    /**
     * Takes count licences of the feature from the source's server.
     */
    public void checkout(int count) throws FlexlmException {
        if (source == null) {
            throw FlexlmException.cannotConnect("feature " + spec.getName() + " (no license source)");
        }
        source.checkout(this, count);
    }

    /**
     * Returns the licences held to the server; nothing to do when none is held.
     */
    public void checkin() throws FlexlmException {
        if (count == 0) {
            return;
        }
        source.checkin(this);
    }

    /**
     * @return the feature the server granted, null while nothing is checked out
     */
    public Feature getFeature() {
        return feature;
    }

    /**
     * @return the number of licences held
     */
    public int getCount() {
        return count;
    }
}
