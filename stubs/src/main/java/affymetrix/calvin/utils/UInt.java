// Stands in for the Affymetrix Fusion/Calvin file SDK: an unsigned 32-bit value.
package affymetrix.calvin.utils;

/**
 * An unsigned 32-bit integer as stored in a file, 0 to 4294967295.
 */
public final class UInt {

    private final long value;

    public UInt(int stored) {
        value = stored & 0xffffffffL;
    }

    public long toLong() {
        return value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
