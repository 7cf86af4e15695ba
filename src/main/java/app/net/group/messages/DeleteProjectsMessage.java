/*
 * Carries a list of project IDs under the "projectIDs" key with type "deleteProjects". The tag
 * constructor copies the caller's list, the Message constructor reads the list from the content,
 * and toMap writes it back under the same key.
 */
package app.net.group.messages;

import bd.net.Message;
import bd.net.cn.protocol.Sendable;
import app.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeleteProjectsMessage extends Sendable {
    public static final String DELETE_PROJECTS_TYPE = "deleteProjects";
    List<String> projectIds;

    public DeleteProjectsMessage(List<String> projectIds, Map<String, String> tags) {
        super(tags);
        // Copying keeps later changes to the caller's list out of this message; a null list would
        // throw a NullPointerException here.
        this.projectIds = new ArrayList<String>(projectIds);
    }

    public DeleteProjectsMessage(Message message) {
        super(message);
        // Unlike the other constructor, this keeps the list from the content as it is, without
        // copying.
        this.projectIds = MapUtils.getList(getContent(message), "projectIDs");
    }

    public List<String> getProjectIds() {
        return projectIds;
    }

    @Override
    protected Map<String, java.lang.Object> toMap() {
        Map<String, java.lang.Object> result = new HashMap<String, java.lang.Object>();
        result.put("projectIDs", projectIds);
        return result;
    }

    @Override
    protected String type() {
        return DELETE_PROJECTS_TYPE;
    }
}
