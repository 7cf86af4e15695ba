/*
 * Base for protocol messages. Each subclass supplies a type name and a content map, and toMessage
 * merges them with the extra info entries into one Message. Incoming messages are read back
 * through getContent, which returns the "content" entry.
 */
package bd.net.cn.protocol;

import bd.net.Message;
import app.util.MapUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class Sendable {

    protected final Map<String, String> additionalInfo;

    /**
     * Instantiate a new message.
     *
     * @param additionalInfo additional info to send with the msg
     */
    public Sendable(Map<String, String> additionalInfo) {
        if (additionalInfo == null) {
            this.additionalInfo = new HashMap<String, String>(0);
        } else {
            this.additionalInfo = additionalInfo;
        }
    }

    protected Sendable(Message m) {
        // Extra info is not read from the message, so the map starts empty.
        additionalInfo = new HashMap<String, String>();
    }


    protected abstract Map<String, Object> toMap();

    protected abstract String type();

    protected static Map<String, Object> getContent(Message message) {
        return MapUtils.getStringMap(message.entries, "content");
    }

    public String getInfo(String request) {
        return additionalInfo.get(request);
    }

    public Message toMessage() {
        Map<String, Object> entries = new HashMap<String, Object>();
        // Extra info goes in first, so an extra entry named "type" or "content" is overwritten by
        // the fixed entries below.
        entries.putAll(additionalInfo);
        entries.put("type", type());
        entries.put("content", toMap());
        return new Message(entries);
    }


}
