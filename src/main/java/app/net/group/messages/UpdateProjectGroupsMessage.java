/*
 * Carries a list of projects plus two lists of group names to allow and deny, with type
 * "updateProjectGroups". The lists travel under the keys "projects", "allows" and "denys". The tag
 * constructor takes the group names as sets and copies them into lists. The Message constructor
 * reads all three lists back from the content under the same keys that toMap writes.
 */
package app.net.group.messages;

import bd.net.Message;
import bd.net.cn.protocol.Sendable;
import app.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateProjectGroupsMessage extends Sendable {
    public final static String UPDATE_PROJECT_GROUPS_TYPE = "updateProjectGroups";
    private final static String PROJECTS_KEY = "projects";
    private final static String ALLOWS_KEY = "allows";
    private final static String DENYS_KEY = "denys";
    public final List<String> projects;
    public final List<String> allows;
    public final List<String> denys;
    
    /**
     * projects is kept as given, while allows and denys are copied from sets. This means they hold
     * no duplicates and follow the set's iteration order. A null set would throw.
     */
    public UpdateProjectGroupsMessage(List<String> projects, Set<String> allows, Set<String> denys, Map<String, String> tags) {
        super(tags);
        this.projects = projects;
        this.allows = new ArrayList<String>(allows);
        this.denys = new ArrayList<String>(denys);;
    }

    public UpdateProjectGroupsMessage(Message message) {
        super(message);
        Map<String, java.lang.Object> contents = getContent(message);
        // Lists received from the content are taken as they are, so any duplicates there are not
        // removed, unlike with the sets in the other constructor.
        this.projects = MapUtils.getList(contents, PROJECTS_KEY);
        this.allows = MapUtils.getList(contents, ALLOWS_KEY);
        this.denys = MapUtils.getList(contents, DENYS_KEY);
    }
    
    @Override
    protected Map<String, java.lang.Object> toMap() {
        Map<String, java.lang.Object> result = new HashMap<String, java.lang.Object>();
        result.put(PROJECTS_KEY, projects);
        result.put(ALLOWS_KEY, allows);
        result.put(DENYS_KEY, denys);
        return result;
    }

    @Override
    protected String type() {
        return UPDATE_PROJECT_GROUPS_TYPE;
    }

}
