// Stands in for the FlexNet (FLEXlm) Java licence client library: connection callbacks.
package com.macrovision.flexlm;

/**
 * Receives the heartbeat of a licence source once it has connected to its server.
 */
public class ConnectionDataAdapter {

    private Heartbeat heartbeat;

    public void initHeartbeat(Heartbeat hb) throws FlexlmException {
        heartbeat = hb;
    }
}
