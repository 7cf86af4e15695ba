/*
 * Holds one account record: a lowercased username, contact fields, a status and terms-of-service
 * value, and a salted password hash. A plain password can be turned into a hash with
 * setPasswordHashFromPassword, which makes a fresh random salt, hex-encodes it and stores the hex
 * SHA digest of the salt followed by the password. The constructors that take a hash and salt
 * store them unchanged. passwordMatches rebuilds the digest from the stored salt, so both paths
 * depend on the same salt-then-password order. The three-argument constructor keeps only a plain
 * password and domain and leaves hash and salt null. Equality and hashing use only the username.
 */
package bd.net;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Represents a blueditor user.
 * 
 */

public class User {

    /**
     * The user's username which must have a unique value.
     */
    public static final String USERNAME = "username";

    /**
     * Real name.
     */
    public static final String REALNAME = "realname";

    /**
     * Password hash.
     */
    public static final String PASSWORDHASH = "passwordhash";
    
    /**
     * Password.
     */
    public static final String PASSWORD = "password";
    
    /**
     * Password Salt.
     */
    public static final String SALT = "salt";

    /**
     * E-mail.
     */
    public static final String EMAIL = "email";

    /**
     * Virtual disk.
     */
    public static final String VIRTUAL_DISK = "virtualdisk";

    /**
     * Admin flag.
     */
    public static final String ADMIN = "admin";

    /**
     * Status.
     */
    public static final String STATUS = "status";

    /**
     * Did the user accept the TOS.
     */
    public static final String ACCEPTED_TOS = "acceptedtos";
    
    /**
     * Organization of the user.
     */
    public static final String ORGANIZATION = "organization";

    /**
     * Status indicating an active user/group in the system.
     */
    public static final int ACTIVE = 0;
    
    /**
     * Status indicating an inactive user/group in the system.
     */
    public static final int INACTIVE = 1;
    
    /**
     * Constructor with a plain text password and a domain.
     * 
     * @param uname String user name.
     * @param pwd String password in plain text.
     * @param domain String domain.
     * 
     */

    public User(String uname, String pwd, String domain) {
        // Lowercasing here makes "Bob" and "bob" equal users under equals and hashCode; a null
        // name throws NullPointerException.
        this.username = uname.toLowerCase();
        // No hash or salt is computed, so passwordMatches returns false for this object until
        // setPasswordHashFromPassword is called.
        this.pwd = pwd;
        this.domain = domain;
    }

    /**
     * Constructor.
     * 
     * @param uname String user name.
     * @param rname String real name.
     * @param passwd String password in plain text.
     * @param em String e-mail.
     * @param vdisk String the user's virtual disk name.
     * @param st int status of the user account.
     */

    public User(String uname, String rname, String passwd, String em, String vdisk, int st) {
        // Delegates with an empty organization; the password is hashed by the seven-argument
        // constructor.
        this(uname, rname, passwd, em, "", vdisk, st);
    }

    /**
     * Constructor.
     * 
     * @param uname String user name.
     * @param rname String real name.
     * @param passwd String password in plain text.
     * @param em String e-mail.
     * @param org String the organization of the user.
     * @param vdisk String the user's virtual disk name.
     * @param st int status of the user account.
     */

    public User(String uname, String rname, String passwd, String em, String org, String vdisk, int st) {
        username = uname.toLowerCase();
        realName = rname;
        email = em;
        organization = org;
        virtualDisk = vdisk;
        status = st;
        // Each call draws a new salt, so two users built with the same password get different
        // hashes.
        setPasswordHashFromPassword(passwd);
    }

    /**
     * Constructor.
     * 
     * @param uname String user name.
     * @param rname String real name.
     * @param passwd String password in plain text.
     * @param em String e-mail.
     */

    public User(String uname, String rname, String passwd, String em) {
        // Delegates with an empty virtual disk and ACTIVE status, which in turn adds an empty
        // organization.
        this(uname, rname, passwd, em, "", ACTIVE);
    }
    
    /**
     * Constructor.
     * @param uname the username
     * @param rname the realname
     * @param ph the hashed password
     * @param salt the salt for hash
     * @param em String e-mail.
     * @param vd String virtual disk.
     * @param status int status.
     * @param tosStatus int the TOS status indicating whether the user accepted the TOS.
     */
    
    public User(String uname, String rname, String ph, String salt, String em, String vd, int status, int tosStatus) {
        // Delegates with an empty organization; nothing is hashed on this path.
        this(uname, rname, ph, salt, em, vd, status, tosStatus, "");
    }
    
    /**
     * Constructor.
     * @param uname the username
     * @param rname the realname
     * @param ph the hashed password
     * @param salt the salt for hash
     * @param em String e-mail.
     * @param vd String virtual disk.
     * @param status int status.
     * @param tosStatus int Terms of Service status.
     * @param org String organization of the user.
     */
    
    public User(String uname, String rname, String ph, String salt, String em, String vd, int status, int tosStatus, String org) {
        username = uname.toLowerCase();
        realName = rname;
        email = em;
        virtualDisk = vd;
        // The salt must be the same hex text that was used when ph was computed, because
        // passwordMatches prepends it to each candidate.
        this.salt = salt;
        passwordHash = ph;
        this.status = status;
        this.tosStatus = tosStatus;
        organization = org;
    }
    
    /**
     * Password setter given a password in plain text.
     * 
     * @param passwd String password in plain text.
     */
    public void setPasswordHashFromPassword(String passwd) {
        // 20 random bytes become a 40-character lowercase hex salt through toHex.
        byte[] saltBytes = new byte[20];
        RANDOM.nextBytes(saltBytes);
        salt = toHex(saltBytes);
        // The digest input is the hex salt text followed by the password, e.g. salt "0a1b…" and
        // password "pw" hash the string "0a1b…pw".
        passwordHash = computeHash(salt + passwd);
    }
    
    /**
     * Sets the password in plain text.
     * 
     * @param passwd String password in plain text.
     */
    
    public void setPlainTextPassword(String passwd) {
        // Only the plain-text field changes; hash and salt stay the same, so passwordMatches keeps
        // checking the previous password.
        pwd = passwd;
    }

    /**
     * Returns whether the DEMO user is represented.
     */
    
    public boolean isDemo() {
        // The comparison ignores case, although constructors have already lowercased the stored
        // name.
        return "DEMO".equalsIgnoreCase(username);
    }
    
    /**
     * Computes the password digest using SHA1 digest.
     */
    private static String computeHash(String passwd) {
        try {
            // The standard JCA providers map "SHA" to SHA-1, giving 20 bytes and so 40 hex
            // characters; getBytes uses the platform default charset, so non-ASCII passwords hash
            // according to that charset.
            MessageDigest digest = MessageDigest.getInstance("SHA");
            digest.update(passwd.getBytes());
            byte[] digestBytes = digest.digest();
            return toHex(digestBytes);
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is wrapped unchecked, so constructors and passwordMatches
            // declare none.
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts bytes to a lowercase hexadecimal string.
     */
    private static String toHex(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255, e.g. byte -1 gives "ff" instead
            // of "ffffffff".
            String s = Integer.toHexString(0xFF & bytes[i]);
            // A single digit is padded so every byte takes two characters, e.g. byte 10 gives "a"
            // and becomes "0a".
            if (s.length() == 1) {
                s = '0' + s;
            }
            buffer.append(s);
        }
        return buffer.toString();
    }

    /**
     * Random source for password salts.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Checks to see if a password matches.
     */
    public boolean passwordMatches(String passwd) {
        // A null stored hash or null candidate returns false instead of throwing; otherwise the
        // candidate is hashed with the stored salt exactly as in setPasswordHashFromPassword.
        return (passwordHash != null && passwd != null) && passwordHash.equals(computeHash(salt + passwd));
    }

    /**
     * Gets the user's real name.
     */

    public String getRealName() {
        return realName;
    }

    /**
     * Sets the user's real name.
     */

    public void setRealName(String name) {
        realName = name;
    }

    /**
     * Gets the user's e-mail.
     */

    public String getEmail() {
        return email;
    }

    /**
     * Sets the user's e-mail.
     */

    public void setEmail(String em) {
        email = em;
    }

    /**
     * Sets the virtual disk to which the user has access.
     */

    public void setVirtualDisk(String vd) {
        virtualDisk = vd;
    }

    /**
     * Gets the user's name.
     */

    public String getUserName() {
        return username;
    }
    
    /**
     * Gets the cleartext user password.
     */

    public String getPassword() {
        // Non-null only after the three-argument constructor or setPlainTextPassword; the hashing
        // constructors never store the plain password.
        return pwd;
    }

    /**
     * Gets the user's password hash.
     */
    public String getPasswordHash() {
        return passwordHash;
    }
    
    /**
     * Gets the user's password salt.
     */
    public String getSalt() {
        return salt;
    }

    /**
     * Gets the user's domain.
     */

    public String getDomain() {
        // Only the three-argument constructor sets the domain; every other constructor leaves it
        // null.
        return domain;
    }

    /**
     * Gets the virtual disk to which the user has access to.
     */

    public String getVirtualDisk() {
        return virtualDisk;
    }
    
    /**
     * Gets the user's current status.
     */

    public int getStatus() {
        return status;
    }

    /**
     * Sets the user's current status.
     */
    public void setStatus(int st) {
        // No range check is made; ACTIVE is 0 and INACTIVE is 1.
        status = st;
    }

    /**
     * Gets the user's Terms of Service status.
     */
    public int getTOSStatus() {
        return tosStatus;
    }

    /**
     * Sets the user's Terms of Service status.
     */
    public void setTOSStatus(int status) {
        tosStatus = status;
    }
    
    /**
     * Gets the user's organization.
     */
    public String getOrganization() {
        return organization;
    }
    
    /**
     * Sets the user's organization.
     */
    public void setOrganization(String org) {
        organization = org;
    }

    /**
     * Two users are equal when their usernames are equal.
     */

    @Override
    public boolean equals(Object u) {
        if (u instanceof User) {
            User user = (User) u;
            // The comparison is case-sensitive on the stored names, but constructors lowercase
            // both sides, so names differing only in case are equal.
            return (username != null && username.equals(user.username));
        } else {
            return false;
        }
    }
    
    /**
     * Returns the hashcode value for this user.  This implementation
     * uses the username's hashcode to provide a uniform hash.
     * @see User#equals(Object)
     * @see java.util.List#contains(Object)
     */
    @Override
    public int hashCode() {
        // Derived from the username alone, matching equals, so users that are equal share a hash
        // bucket.
        return username == null ? 0 : username.hashCode();
    }

    /**
     * Returns the username.
     */

    @Override
    public String toString() {
        // Returns only the username, so lists of users print as their usernames.
        return username;
    }

    /**
     * user's username.
     */
    private String username;

    /**
     * user's real name.
     */
    private String realName;

    /**
     * user's e-mail.
     */
    private String email;

    /**
     * user's plain text password.
     */
    private String pwd;

    /**
     * user's hashed password.
     */
    private String passwordHash;
    
    /**
     * user's hashed password salt.
     */
    private String salt;
    
    /**
     * user's associated domain.
     */

    private String domain;

    /**
     * user's associated virtual disk.
     */
    private String virtualDisk;

    /**
     * user's organization.
     */
    private String organization;

    /**
     * status of the user account.
     */
    private int status;
    
    /**
     * Terms of Service status of the user account.
     */
    private int tosStatus;
}
