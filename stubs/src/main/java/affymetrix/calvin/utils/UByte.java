// Stands in for the Affymetrix Fusion/Calvin file SDK: an unsigned 8-bit value.
package affymetrix.calvin.utils;

/**
 * An unsigned byte as stored in a file, 0 to 255.
 */
public final class UByte {

    private final short value;

    public UByte(byte stored) {
        value = (short) (stored & 0xff);
    }

    public short toShort() {
        return value;
    }

    @Override
    public String toString() {
        return Short.toString(value);
    }
}
