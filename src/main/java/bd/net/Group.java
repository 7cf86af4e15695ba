/*
 * Describes a named group with a description, an access type, an owner, a private key and a list
 * of users asking to join. Identity is the name alone: equals, hashCode and compareTo all use only
 * the name, so groups sort and deduplicate by it. The shorter constructors fill in defaults and
 * end in the six-argument one, which normalises nulls.
 */
package bd.net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Group implements Comparable<Group> {
    public static final String ADMIN = "Administrator";

    public static final String NAME            = "name";
    public static final String DESC            = "desc";
    public static final String PRIVATE_KEY     = "pk";
    public static final String TYPE            = "type";
    public static final String OWNER           = "owner";
    public static final String USERS           = "users";
    public static final String USERS_REQUESTING_ACCESS = "users requesting access";

    public static final int ANYONE     = 0;
    public static final int RESTRICTED = 1;
    public static final int PRIVATE    = 2;

    /**
     * Indexed by the access-type constants, so accessLevels[PRIVATE] is "Private".
     */
    public static final String[] accessLevels = { "Anyone", "Restricted", "Private"};

    public final String name;
    public       String description;
    public       int    type;
    public       String owner;
    public       String privateKey;
    public       List<String> usersRequestingAccess;

    /**
     * Example: new Group("g") gets description "", type RESTRICTED, owner "admin" and privateKey
     * "", since only PRIVATE groups get a key.
     */
    public Group(String name) {
        this(name, null);
    }

    public Group(String name, String description) {
        this(name, description, null, RESTRICTED);
    }

    public Group(String name, String description, String owner, Integer type) {
        // A random UUID string becomes the key only when type is PRIVATE; other types get "".
        // Comparing the Integer with PRIVATE unboxes it, so a null type throws
        // NullPointerException here, and only the six-argument constructor defaults a null type to
        // RESTRICTED.
        this(name, description, owner, type, type == PRIVATE ? String.valueOf(UUID.randomUUID()) : "", null);
    }

    public Group(String name, String description, String owner, Integer type, String privateKey, List<String> usersRequestingAccess) {
        this.name        = name;
        this.description = (description != null) ? description : "";
        this.type        = (type        == null) ? RESTRICTED : type;
        // A null or empty owner becomes "admin".
        this.owner       = (owner       == null  || "".equals(owner)) ? "admin" : owner;
        this.privateKey  = privateKey;
        // The request list is copied, so later changes to the caller's list do not reach the
        // group.
        this.usersRequestingAccess = usersRequestingAccess != null ? new ArrayList(usersRequestingAccess)  : new ArrayList();
    }


    public int hashCode() {
        return name.hashCode();
    }


    public boolean equals(Object obj) {
        if (obj instanceof Group) return ((Group) obj).name.equals(name);
        return false;
    }

    public String toString() {
        return "Group(" + name + ", " + description + ')';
    }



    public int compareTo(Group o) {
        return name.compareTo(o.name);
    }
}
