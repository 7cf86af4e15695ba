/*
 * Opens the user's mail client with a prefilled subject and body and no recipient. On macOS it
 * builds a mailto string by hand and passes it to the open command; elsewhere it uses the Desktop
 * mail action with a URI that escapes itself. An IOException from either launch is shown in a
 * message dialog, while an unsupported desktop or a bad URI raises AppException.
 */
package app.ui;

import app.util.AppException;
import app.util.OsUtils;

import java.awt.Desktop;
import java.awt.Dialog;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JOptionPane;

public class MailSender {

    private final static String MAIL_ERROR = "Failed to launch default email client";
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static void sendMail(Dialog mainDialog, String subject, String body) {
        try {
            if (OsUtils.isMac()) {
                String command = "mailto:";
                command += "?subject="+urlEncode(subject);
                // Line separators become CRLF escapes after encoding; with a newline separator, x,
                // newline, y becomes x%0D%0Ay.
                command += "&body="+urlEncode(body).replaceAll(LINE_SEPARATOR, "%0D%0A");
                // pass the address as a single argument so it can't be split into extra options
                Runtime.getRuntime().exec(new String[]{"open", command});
            } else {
                if (Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    if (desktop.isSupported(Desktop.Action.MAIL)) {
                        try {
                            // On this path the URI constructor escapes characters that are illegal in a URI.
                            URI uriMailTo = new URI("mailto", "?subject=" + subject +
                                    "&body=" + body.replaceAll(LINE_SEPARATOR, "\r\n"), null);
                            desktop.mail(uriMailTo);
                        } catch (URISyntaxException e1) {
                            System.err.println("Mailing failed");
                            e1.printStackTrace();
                            throw new AppException("Failed to launch mail client.\nPlease, contact Examplecorp for support");
                        }
                    } else throw new AppException("Desktop doesn't support mailto.\nPlease, contact Examplecorp for support");
                } else throw new AppException("Desktop doesn't support mailto.\nPlease, contact Examplecorp for support");

            }} catch(IOException e1) {
                JOptionPane.showMessageDialog(null, MAIL_ERROR+":"+LINE_SEPARATOR + e1.getLocalizedMessage());
            }
    }

    /**
     * Escapes only Unicode space separators, as % and the char value in hex, so a b becomes a%20b;
     * every other character passes through, and null yields an empty string.
     */
    private static String urlEncode(String s) {
        StringBuilder result = new StringBuilder();
        if (s != null) {
            for (int i=0;i<s.length();i++) {
        char c = s.charAt(i);
        if (Character.isSpaceChar(c)) {
            result.append(String.format("%%%02X",(int)c));
        }
        else result.append(c);
        }
        }
        return result.toString();
    }

}
