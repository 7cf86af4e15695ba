/*
 * Connects the flexlm heartbeat to the application. initHeartbeat receives the Heartbeat object,
 * stores it, applies the intervals and retry limit given at construction and, unless sendHeartbeat
 * mode was chosen, registers this handler for reconnect events. sendHeartbeat, getReconnects and
 * toggleHeartbeatBlocked all use that stored Heartbeat, so they depend on initHeartbeat having
 * run. Only a final reconnect failure affects the application, by setting LicenseHolder's stopped
 * flag; the other events are just logged.
 */
package app.framework.license;

import com.macrovision.flexlm.ConnectionDataAdapter;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.Heartbeat;
import com.macrovision.flexlm.HeartbeatEvent;
import com.macrovision.flexlm.HeartbeatListener;

public class HeartbeatHandler extends ConnectionDataAdapter implements
        HeartbeatListener {

    private Heartbeat heartbeat;
    private int heartbeatInterval;
    private int retryInterval;
    private int retryLimit;
    private boolean useSendHeartbeat;

    /**
     * Creates a handler for a connection
     * 
     * @param heartBeat heartbeat interval
     * @param retry interval to wait before attempting to reconnect
     * @param attempts maximum number of attempts to reconnect
     * @param sendHeartbeat true to use sendHeartbeat instead of doHeartbeat and the listener
     */
    public HeartbeatHandler(int heartBeat, int retry, int attempts,
            boolean sendHeartbeat) {
        heartbeatInterval = heartBeat;
        retryInterval = retry;
        retryLimit = attempts;
        useSendHeartbeat = sendHeartbeat;
    }

    public int sendHeartbeat() {
        // The constructor flag picks sendHeartbeat or doHeartbeat, and the library's int result is
        // passed back unchanged.
        if (useSendHeartbeat) {
            return heartbeat.sendHeartbeat();
        } else {
            return heartbeat.doHeartbeat();
        }
    }

    public int getReconnects(int i) {
        return heartbeat.getReconnects(i);
    }

    /**
     * Inverts the blocked state and returns the new value, so an unblocked heartbeat becomes
     * blocked and true is returned.
     */
    public boolean toggleHeartbeatBlocked() {
        boolean f = heartbeat.isHeartbeatBlocked();
        heartbeat.setHeartbeatBlocked(!f);
        return !f;
    }

    @Override
    /**
     * Prepares the heartbeat with the configured intervals and retry limit.
     */
    public void initHeartbeat(Heartbeat hb) {
        heartbeat = hb;
        try {
            // The superclass is initialised before the listener and the settings are applied; a
            // FlexlmException becomes an unchecked RuntimeException carrying only its message.
            super.initHeartbeat(heartbeat);
            if (!useSendHeartbeat)
                heartbeat.addHeartbeatListener(this);
            heartbeat.setHeartbeatInterval(heartbeatInterval);
            heartbeat.setRetryInterval(retryInterval);
            heartbeat.setRetryLimit(retryLimit);
        } catch (FlexlmException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Called each time a failed license attempts to reconnect.
     */
    @Override
    public void reconnectAttempted(HeartbeatEvent evt) {
        String fn = evt.getFeature().getName();
        System.out.println("reconnectAttempted for License of feature " + fn);
    }

    /**
     * Called when a license has successfully reconnected to the server.
     */
    @Override
    public void reconnectSucceeded(HeartbeatEvent evt) {
        String fn = evt.getFeature().getName();
        System.out.println("reconnectSucceeded for License of feature " + fn);
    }

    /**
     * Called when a connection has failed and cannot be reestablished
     */
    @Override
    public void reconnectFailed(HeartbeatEvent evt) {
        String fn = evt.getFeature().getName();
        System.out.println("reconnectFailed for License of feature " + fn);
        // Sets LicenseHolder's stopped flag, the only handler that changes application state.
        LicenseHolder.setStopped(true);
    }

}
