// Stands in for the FlexNet (FLEXlm) Java licence client library: reconnection callbacks.
package com.macrovision.flexlm;

/**
 * Told when a heartbeat finds a licence's server gone and tries to reconnect.
 */
public interface HeartbeatListener {

    void reconnectAttempted(HeartbeatEvent evt);

    void reconnectSucceeded(HeartbeatEvent evt);

    void reconnectFailed(HeartbeatEvent evt);
}
