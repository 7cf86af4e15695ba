/*
 * Requests owned projects, carrying only tags and the type "ownedProjects".
 */
package app.net.group.messages;

import bd.net.cn.protocol.Sendable;

import java.util.HashMap;
import java.util.Map;

public class OwnedProjectsMessage extends Sendable {
    public static final String OWNED_PROJECTS_TYPE = "ownedProjects";

    public OwnedProjectsMessage(Map<String, String> tags) {
        super(tags);
    }

    @Override
    protected Map<String, java.lang.Object> toMap() {
        // An empty map rather than null, unlike ListGroupsMessage, and a new one on every call.
        return new HashMap<String, java.lang.Object>();
    }

    @Override
    protected String type() {
        return OWNED_PROJECTS_TYPE;
    }
}
