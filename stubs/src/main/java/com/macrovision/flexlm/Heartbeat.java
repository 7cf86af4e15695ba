// Stands in for the FlexNet (FLEXlm) Java licence client library: the keep-alive of a source.
package com.macrovision.flexlm;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the licences of a source alive by contacting its server. With no server to reach, every
 * beat is a failed reconnect for each licence still held.
 */
public class Heartbeat {

    private final LicenseSource source;
    private final List<HeartbeatListener> listeners = new ArrayList<HeartbeatListener>();
    private final List<Long> reconnectTimes = new ArrayList<Long>();
    private int heartbeatInterval;
    private int retryInterval;
    private int retryLimit;
    private int failedRetries;
    private boolean blocked;

    Heartbeat(LicenseSource source) {
        this.source = source;
    }

    public void addHeartbeatListener(HeartbeatListener listener) {
        listeners.add(listener);
    }

    public void setHeartbeatInterval(int seconds) throws FlexlmException {
        heartbeatInterval = positive(seconds, "heartbeat interval");
    }

    public void setRetryInterval(int seconds) throws FlexlmException {
        retryInterval = positive(seconds, "retry interval");
    }

    public void setRetryLimit(int attempts) throws FlexlmException {
        retryLimit = positive(attempts, "retry limit");
    }

    private static int positive(int value, String what) throws FlexlmException {
        if (value <= 0) {
            throw new FlexlmException(FlexlmConstants.LM_BADPARAM, 0, "Invalid " + what + ": " + value);
        }
        return value;
    }

    public boolean isHeartbeatBlocked() {
        return blocked;
    }

    public void setHeartbeatBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     * Contacts the server once, without telling the listeners.
     *
     * @return the number of licences that could not be reconnected
     */
    public int sendHeartbeat() {
        return beat(false);
    }

    /**
     * Contacts the server once and tells the listeners of each reconnect attempt, and of the
     * failure once the retry limit is passed.
     *
     * @return the number of licences that could not be reconnected
     */
    public int doHeartbeat() {
        return beat(true);
    }

    private int beat(boolean notify) {
        if (blocked) {
            return 0;
        }
        // Nothing here ever adds to the source's checked-out list, so every beat returns 0 at the
        // empty check below, and no reconnect time is recorded and no listener is called. The
        // FlexNet library's heartbeat instead contacts the licence server for the licences still
        // held.
        List<License> held = source.getCheckedOut();
        if (held.isEmpty()) {
            return 0;
        }
        reconnectTimes.add(System.currentTimeMillis());
        failedRetries++;
        for (License license : held) {
            if (notify) {
                HeartbeatEvent evt = new HeartbeatEvent(license.getFeature());
                for (HeartbeatListener l : listeners) {
                    l.reconnectAttempted(evt);
                    if (failedRetries > retryLimit) {
                        l.reconnectFailed(evt);
                    }
                }
            }
        }
        return held.size();
    }

    /**
     * @return the reconnect attempts made within the last given number of minutes
     */
    public int getReconnects(int minutes) {
        long since = System.currentTimeMillis() - minutes * 60000L;
        int n = 0;
        for (long t : reconnectTimes) {
            if (t >= since) {
                n++;
            }
        }
        return n;
    }
}
