/*
 * Carries a list of groups with type "groupList", sent as plain names under the "groups" key. Both
 * constructors turn names into Group objects, and toMap turns them back into names through
 * group.name. As a result, only the name of each group travels in the message.
 */
package app.net.group.messages;

import bd.net.Group;
import bd.net.Message;
import bd.net.cn.protocol.Sendable;
import app.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupListMessage extends Sendable {
    List<Group> groups;
    
    /**
     * Each name becomes a new Group; for ["a", "b"] the list holds two Groups named "a" and "b".
     */
    public GroupListMessage(List<String> groups, Map<String, String> tags) {
        super(tags);
        this.groups = new ArrayList<Group>(groups.size());
        for(String groupName : groups) {
            this.groups.add(new Group(groupName));
        }
    }
    
    public GroupListMessage(Message message) {
        super(message);
        groups = new ArrayList<Group>();
        // Missing content or a missing "groups" list leaves groups empty rather than null. Each
        // element is converted with toString, so a null element would throw.
        if (getContent(message) != null && MapUtils.getList(getContent(message), "groups") != null) {
            for (java.lang.Object name : MapUtils.getList(getContent(message), "groups")) {
                groups.add(new Group(name.toString()));
            }
        }
    }

    @Override
    protected Map<String, java.lang.Object> toMap() {
        // Pre-sized to the group count, since exactly one name is added per Group.
        List<String> groupStrs = new ArrayList<String>(groups.size());
        for(Group group : groups) {
            groupStrs.add(group.name);
        }
        
        Map<String, java.lang.Object> result = new HashMap<String, java.lang.Object>();
        result.put("groups", groupStrs);
        
        return result;
    }

    public List<Group> getGroups() {
        return groups;
    }
    
    @Override
    protected String type() {
        return "groupList";
    }

}
