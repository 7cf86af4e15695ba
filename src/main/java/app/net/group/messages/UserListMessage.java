/*
 * Sends a list of users, each a string-to-string map, under the "users" key with type "userList".
 * Only a tag constructor exists, so this class builds the message but has no way to read one back.
 */
package app.net.group.messages;

import bd.net.cn.protocol.Sendable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserListMessage extends Sendable {
    List<Map<String, String>> users;
    
    public UserListMessage(List<Map<String, String>> users, Map<String, String> tags) {
        super(tags);
        // The list is stored as given, not copied.
        this.users = users;
    }
    
    @Override
    protected Map<String, java.lang.Object> toMap() {
        Map<String, java.lang.Object> result = new HashMap<String, java.lang.Object>();
        result.put("users", users);
        return result;
    }

    @Override
    protected String type() {
        return "userList";
    }

}
