/*
 * Requests the group list, carrying only tags and the type "listGroups" with no content.
 */
package app.net.group.messages;

import bd.net.cn.protocol.Sendable;

import java.util.Map;

public class ListGroupsMessage extends Sendable {
    public static final String LIST_GROUPS_TYPE = "listGroups";  

    public ListGroupsMessage(Map<String, String> tags) {
        super(tags);
    }

    @Override
    protected Map<String, java.lang.Object> toMap() {
        // Returns null rather than an empty map, unlike OwnedProjectsMessage, which also has no
        // fields.
        return null;
    }

    @Override
    protected String type() {
        return LIST_GROUPS_TYPE;
    }
}
