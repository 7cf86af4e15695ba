/*
 * Builds a mailto URI from a subject and a body and asks java.awt.Desktop to open it in the
 * default mail program. Any failure is shown in a dialog instead of reaching the caller.
 */
package app.ui;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Hands a message to the desktop's mail program, which opens it for the user to address and send.
 */
public class MailUtils {

    private MailUtils() {
    }

    /**
     * Opens a new mail with the subject and body filled in. When no mail program can be started,
     * an error is shown over the owner.
     */
    public static void sendMail(JDialog owner, String subject, String body) {
        try {
            URI uri = createMailto(subject, body);
            // A missing Desktop or missing mail support is turned into an IOException, so it
            // shares the one error dialog with failures of mail itself.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
                throw new IOException("No mail program is available on this computer.");
            }
            Desktop.getDesktop().mail(uri);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(owner, "Unable to open the mail program:\n" + e.getMessage(),
                    "Email", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * A mailto URI without a recipient, e.g. "mailto:?subject=Sample%20ids&body=a%0Ab".
     */
    static URI createMailto(String subject, String body) {
        return URI.create("mailto:?subject=" + encode(subject) + "&body=" + encode(body));
    }

    private static String encode(String text) {
        try {
            // URLEncoder encodes for forms, where a space is '+'; a mailto URI needs %20.
            return URLEncoder.encode(text == null ? "" : text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
