/*
 * Message carrying a new group's name and user list, built either locally or from a received
 * message. Both values live in one map that sits nested under the group key in the content, and
 * toMap sends that same map back under the same key.
 */
package app.net.group.messages;

import bd.net.Message;
import bd.net.cn.protocol.Sendable;
import app.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddGroupMessage extends Sendable {
    public static final String ADD_GROUP_TYPE = "addGroup";
    private Map<String,Object> group;

    private static final String GROUP_KEY = "group";

    public AddGroupMessage(String name, List<String> users, Map<String,String> meta) {
        super( meta );
        group = new HashMap< String, Object >();
        group.put( "name", name );
        // Users are copied, so later changes to the caller's list are not sent.
        group.put( "users", new ArrayList< String >( users ) );
    }

    public AddGroupMessage(Message message) {
        super( message );
        group = MapUtils.getStringMap( getContent( message ), GROUP_KEY );
    }

    public String getName() {
        return MapUtils.getString( group, "name" );
    }

    public List<String> getUsers() {
        return MapUtils.getList( group, "users" );
    }

    /**
     * Returns the internal map itself, so changes made through it change what toMap sends.
     */
    public Map< String, Object > getGroupMap() {
        return group;
    }

    @Override
    protected Map< String, Object > toMap() {
        final Map< String, Object > map = new HashMap< String, Object >();
        map.put( GROUP_KEY, group );
        return map;
    }

    @Override
    protected String type() {
        return "addGroup";
    }
}
