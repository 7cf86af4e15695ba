/*
 * Payload-free request of type memberGroups: only the meta map passed to the superclass goes with
 * it, and toMap returns a new empty map on each call.
 */
package app.net.group.messages;

import bd.net.cn.protocol.Sendable;

import java.util.HashMap;
import java.util.Map;

public class MemberGroupsMessage extends Sendable {

    public static final String MEMBER_GROUPS_TYPE = "memberGroups";

    public MemberGroupsMessage(Map<String,String> meta) {
        super(meta);
    }

    @Override
    protected Map< String, Object > toMap() {
        return new HashMap< String, Object >();
    }

    @Override
    protected String type() {
        return MEMBER_GROUPS_TYPE;
    }
}
