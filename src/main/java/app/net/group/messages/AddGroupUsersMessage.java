/*
 * Message naming a group and the users to add to it, kept as flat group and users entries in the
 * content. The decoding constructor reads those two keys and toMap writes them back, so both
 * directions use the same layout.
 */
package app.net.group.messages;

import bd.net.Message;
import bd.net.cn.protocol.Sendable;
import app.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddGroupUsersMessage extends Sendable {
    public static final String ADD_GROUP_USERS_TYPE = "addGroupUsers";
    private String groupName;
    private List<String> users;

    public AddGroupUsersMessage(Message message) {
        super(message);
        final Map< String, Object > map = getContent(message);
        groupName = MapUtils.getString( map, "group" );
        // Copies the decoded list, so in both constructors the message holds its own users list.
        users = new ArrayList< String >( MapUtils.getList( map, "users" ) );
    }

    public AddGroupUsersMessage(String groupName, List<String> users, Map<String,String> meta) {
        super( meta );
        this.groupName = groupName;
        this.users = new ArrayList< String >( users );
    }

    @Override
    protected String type() {
        return ADD_GROUP_USERS_TYPE;
    }

    public String getGroup() {
        return groupName;
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<String> getUsers() {
        return users;
    }

    @Override
    protected Map< String, Object > toMap() {
        Map<String, Object> map = new HashMap< String, Object >();
        map.put( "group", groupName );
        map.put( "users", users );
        return map;
    }
}
