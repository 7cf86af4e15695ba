/*
 * Holds one mail server, address and password as immutable fields. It also keeps a process-wide
 * admin instance that can be set only once, plus three string key constants.
 */
package bd.net;

public class DbMailCredentials {
    public static final String ADMIN_EMAIL_SERVER   = "admin.email.server";
    public static final String ADMIN_EMAL_ADDRESS   = "admin.emal.adress";
    public static final String ADMIN_EMAIL_PASSWORD = "admin.email.password";

    public final String emailServer;
    public final String emailAddress;
    public final String emailPassword;

    /**
     * Null until createAdminCredentials runs; Mailer.getDbAdminMailer reads it without a null
     * check, so creation must happen first.
     */
    private static DbMailCredentials adminCredentials;

    /**
     * Throws on a second call or on any null argument. The error text shows the server and address
     * but masks a present password as "***".
     */
    public static void createAdminCredentials(String serv, String addr, String password) {
        if (adminCredentials != null) throw new RuntimeException("Admin credentials already initialized");
        if (serv == null || addr == null || password == null) throw new RuntimeException("svr:" + serv + " addr:" + addr + " pwd:" + (password == null ? null : "***"));
        adminCredentials = new DbMailCredentials(serv, addr, password);
    }

    public static DbMailCredentials getAdminCredentials() {
        return adminCredentials;
    }

    public DbMailCredentials(String emailServer, String emailAddress, String emailPassword) {
        this.emailServer = emailServer;
        this.emailAddress = emailAddress;
        this.emailPassword = emailPassword;
    }

}
