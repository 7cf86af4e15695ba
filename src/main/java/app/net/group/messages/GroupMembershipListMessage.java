/*
 * Outgoing-only message carrying a map of string keys to string lists under the groups key; the
 * map is stored by reference, so changes made before sending show up in toMap.
 */
package app.net.group.messages;

import bd.net.cn.protocol.Sendable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupMembershipListMessage extends Sendable {
    Map<String, List<String>> groups;

    public GroupMembershipListMessage( Map<String, List<String>> groups, Map<String,String> meta ) {
        super( meta );
        this.groups = groups;
    }

    @Override
    protected Map< String, Object > toMap() {
        final Map< String, Object > map = new HashMap< String, Object >();
        map.put( "groups", groups );
        return map;
    }

    @Override
    protected String type() {
        return "groupAndMembershipList";
    }
}
