// Stands in for the Affymetrix Fusion/Calvin file SDK: an unsigned value out of range.
package affymetrix.calvin.exception;

/**
 * An unsigned value read from a file does not fit the type asked for.
 */
public class UnsignedOutOfLimitsException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsignedOutOfLimitsException(String message) {
        super(message);
    }
}
