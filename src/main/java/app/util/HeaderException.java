/*
 * A checked exception that holds only a message and sits outside the DataException hierarchy.
 */
package app.util;

/**
 * Checked exception for a table header that lacks or misplaces expected columns.
 */
public class HeaderException extends Exception {

    public HeaderException(String message) {
        super(message);
    }
}
