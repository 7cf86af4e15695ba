/*
 * Carries one user's fields as a string-keyed map. The map is either built locally with tags or
 * read back from a received Message under the "user" key. toMap wraps the map under that same key,
 * so both directions agree. toUser turns the map into a User from its username, realname, password
 * and email entries.
 */
package app.net.group.messages;

import bd.net.Message;
import bd.net.User;
import bd.net.cn.protocol.Sendable;
import app.util.MapUtils;

import java.util.HashMap;
import java.util.Map;

public class AddUserMessage extends Sendable {
  public static final String ADD_USER_TYPE = "addUser";
  private Map<String, java.lang.Object> user;
  private final static String USER_KEY = "user";

  /**
   * The map is stored as given, not copied, so later changes made by the caller show up in this
   * message.
   */
  public AddUserMessage(Map<String, java.lang.Object> user, Map<String, String> t) {
    super(t);
    this.user = user;
  }

  public AddUserMessage(Message message) {
    super(message);
    this.user = MapUtils.getStringMap(getContent(message), USER_KEY);
  }
  
  /**
   * Only these four keys are read; any other entries in the user map are ignored when building the
   * User.
   */
  public User toUser() {
    String username = MapUtils.getString(user, "username");
    String realname = MapUtils.getString(user, "realname");
    String password = MapUtils.getString(user, "password");
    String email = MapUtils.getString(user, "email");
    return new User(username, realname, password, email);
  }

  public Map<String, java.lang.Object> getUser() {
    return user;
  }

  @Override
  protected Map<String, java.lang.Object> toMap() {
    Map<String, java.lang.Object> result = new HashMap<String, java.lang.Object>();
    result.put(USER_KEY, user);
    return result;
  }

  @Override
  protected String type() {
    return ADD_USER_TYPE;
  }
}
