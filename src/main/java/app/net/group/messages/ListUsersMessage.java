/*
 * Names one group under the "groupName" key with type "listUsers". The tag constructor takes the
 * name directly, and the Message constructor reads it from the content under the same key that
 * toMap writes.
 */
package app.net.group.messages;

import bd.net.Message;
import bd.net.cn.protocol.Sendable;
import app.util.MapUtils;

import java.util.HashMap;
import java.util.Map;

public class ListUsersMessage extends Sendable {
	public static final String LIST_USERS_TYPE = "listUsers";
	private String groupName;
	private final static String GROUP_NAME_KEY = "groupName";

	/**
	 * Tags come first here, unlike every other message in this package that takes more than tags.
	 */
	public ListUsersMessage(Map<String, String> tags, String groupName) {
		super(tags);
		this.groupName = groupName;
	}

	public ListUsersMessage(Message message) {
		super(message);
		this.groupName = MapUtils.getString(getContent(message), GROUP_NAME_KEY);
	}

	public String getGroupName() {
		return groupName;
	}

	@Override
	protected Map<String, java.lang.Object> toMap() {
		Map<String, java.lang.Object> result = new HashMap<String, java.lang.Object>();
		result.put(GROUP_NAME_KEY, groupName);
		return result;
	}

	@Override
	protected String type() {
		return LIST_USERS_TYPE;
	}

}
