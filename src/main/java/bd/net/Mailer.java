/*
 * Sends plain-text mail over SMTP with STARTTLS, optionally logging in with a fixed user name and
 * password. A Mailer keeps its server, sender and authenticator for life. setOnBehalfOf adds state
 * that prefixes every later message body. getDbAdminMailer builds an instance from the admin
 * credentials in DbMailCredentials, and each send builds a fresh message and hands it to
 * Transport.send.
 */
package bd.net;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Mailer {
    private final String smtpServer;
    private final String sender;
    private final Authenticator authenticator;

    private String onBehalfOf = null;

    /**
     * Manual demonstration: sends one message directly, then one after setting an on-behalf-of
     * address, printing a line after each.
     */
    public static void main(String[] args) throws Exception {
        try {
            Mailer mailer = new Mailer("smtp.office365.com", "dbadmin@mail.example", getAuthenticator("dbadmin@mail.example", "putPasswordHere"));
            mailer.send("recipient@mail.example", "Directly from dbAdmin", "Hi from db admin!");
            System.err.println("Message 1 sent");
            mailer.setOnBehalfOf("colleague@mail.example");
            mailer.send("recipient@mail.example", "On behalf Colleague", "Hi on behalf of Colleague!");
            System.err.println("on behalf sent");
        } catch (AddressException e) {
            e.printStackTrace();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }

    public Mailer(String smtpServer, String sender, Authenticator authenticator) {
        this.smtpServer = smtpServer;
        this.sender = sender;
        this.authenticator = authenticator;
    }

    /**
     * DbMailCredentials.createAdminCredentials must have run first; otherwise the credentials are
     * null and this throws NullPointerException.
     */
    public static Mailer getDbAdminMailer() {
        DbMailCredentials credentials = DbMailCredentials.getAdminCredentials();
        return new Mailer(credentials.emailServer, credentials.emailAddress, getAuthenticator(credentials.emailAddress, credentials.emailPassword));
    }

    /**
     * Stays in effect for every later send on this instance; null turns the prefix off.
     */
    public void setOnBehalfOf(String onBehalfOf) {
        this.onBehalfOf = onBehalfOf;
    }

    public void send(String recipient, String subject, String body) throws AddressException, MessagingException {
        send(new String[] { recipient }, subject, body);
    }

    public void send(String[] recipients, String subject, String body) throws AddressException, MessagingException {

        // System properties act as defaults, so settings given at JVM start apply unless
        // overridden here. The connection timeout is 500 milliseconds.
        Properties properties = new Properties(System.getProperties());
        properties.setProperty("mail.smtp.host", smtpServer);
        properties.setProperty("mail.smtp.connectiontimeout", "500");
        properties.put("mail.smtp.starttls.enable","true");

        Session session = null;
        // With an authenticator, a new Session is made and SMTP login is enabled. Without one, the
        // JVM-wide default Session is used, which keeps the properties from its first creation and
        // ignores later ones.
        if (authenticator != null) {
            properties.setProperty("mail.smtp.auth", "true");
            session = Session.getInstance(properties, authenticator);
        } else {
            session = Session.getDefaultInstance(properties);
        }

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sender));
        addRecipients(message, recipients);
        message.setSubject(subject);
        // With onBehalfOf set to x, the body becomes "On behalf of mailto:x", a newline, then the
        // original text.
        message.setText(onBehalfOf == null ? body : "On behalf of mailto:" + onBehalfOf + "\n" + body);
        Transport.send(message);
    }

    /**
     * Each address is trimmed and added as a To recipient. One malformed address throws
     * AddressException before anything is sent.
     */
    private void addRecipients(MimeMessage message, String[] recipients) throws MessagingException {
        for (String recipient : recipients) {
            message.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(recipient.trim()));
        }
    }


    public static Authenticator getAuthenticator(String username, String password) {
        return new LocalAuthenticator(username, password);
    }


    /**
     * Returns the same credentials on every request, whichever server asks.
     */
    private static class LocalAuthenticator extends Authenticator {

        private PasswordAuthentication authentication;

        public LocalAuthenticator(String username, String password) {
            authentication = new PasswordAuthentication(username, password);
        }

        public PasswordAuthentication getPasswordAuthentication() {
            return authentication;
        }
    }
}
