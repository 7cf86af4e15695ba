/*
 * Checked exception whose cause is an S3ServiceException or an IOException. The no-argument
 * constructor is private, so outside code must supply one of these. simpleCauseString returns a
 * fixed user-facing message.
 */
package bd.net;

import java.io.IOException;

import org.jets3t.service.S3ServiceException;

public class ServiceException extends Exception {
    private ServiceException() {}

    public ServiceException(S3ServiceException e) {
        super(e);
    }

    public ServiceException(IOException e) {
        super(e);
    }

    public static String simpleCauseString() {
        return " Connection to the Amazon Cloud broken.";
    }
}
