/*
 * Unchecked through DataException, so it propagates without throws clauses.
 */
package app.util;

/**
 * Raised when input data fail a consistency check.
 */
public class DataCheckException extends DataException {

    public DataCheckException(String message) {
        super(message);
    }
}
