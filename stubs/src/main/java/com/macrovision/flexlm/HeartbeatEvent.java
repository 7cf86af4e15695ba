// Stands in for the FlexNet (FLEXlm) Java licence client library: a reconnection event.
package com.macrovision.flexlm;

/**
 * Tells a {@link HeartbeatListener} which licensed feature lost or regained its server.
 */
public class HeartbeatEvent {

    private final Feature feature;

    public HeartbeatEvent(Feature feature) {
        this.feature = feature;
    }

    public Feature getFeature() {
        return feature;
    }
}
