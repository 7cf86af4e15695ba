/*
 * Unchecked because DataException extends RuntimeException, so callers need not declare it.
 */
package app.util;

/**
 * Raised for a column whose values cannot be read.
 */
public class ColumnFormatException extends DataException {

    public ColumnFormatException(String message) {
        super(message);
    }
}
