/*
 * Joins the read and write domain interfaces into one remote type and holds shared string
 * constants.
 */
package bd.net;

import java.rmi.Remote;

public interface DomainInterface extends ReadDomainInterface, WriteDomainInterface, Remote {
    public static final String DOMAIN = "domain";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String CLIENT_BUILD = "build";
    /**
     * DEMO_NOT_PERMITTED ends in a space and DEMO_NOT_CREATE_GROUP starts in lower case, so joined
     * they read as one sentence.
     */
    public static final String DEMO_NOT_PERMITTED = "Demo user is not permitted ";
    public static final String DEMO_NOT_JOIN = "Demo user can not request to join a group.";
    public static final String DEMO_NOT_CREATE_GROUP = "to create a group.";
}
