// Stands in for the Affymetrix Fusion/Calvin file SDK: a named, typed value.
package affymetrix.calvin.parameter;

import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.calvin.utils.UByte;

/**
 * A named value of a file header or of a result metric column, with its type.
 */
public class ParameterNameValue {

    /** The value types of Command Console files. */
    public enum ParameterType {
        Int8Type, UInt8Type, Int16Type, UInt16Type, Int32Type, UInt32Type, FloatType, TextType, AsciiType, UnknownType
    }

    private final String name;
    private final ParameterType type;
    /** A Number for the numeric types, a String for the text ones. */
    private final Object value;

    public ParameterNameValue(String name, ParameterType type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public ParameterType getParameterType() {
        return type;
    }

    /**
     * @throws IllegalStateException when the value is not a number
     */
    public float getValueFloat() {
        if (!(value instanceof Number)) {
            throw new IllegalStateException("Parameter " + name + " of type " + type + " is not a number");
        }
        return ((Number) value).floatValue();
    }

    public UByte getValueUInt8() throws UnsignedOutOfLimitsException {
        if (type != ParameterType.UInt8Type) {
            throw new UnsignedOutOfLimitsException("Parameter " + name + " of type " + type + " is not UInt8");
        }
        int v = ((Number) value).intValue();
        if (v < 0 || v > 255) {
            throw new UnsignedOutOfLimitsException("Parameter " + name + " value " + v + " is out of UInt8 range");
        }
        return new UByte((byte) v);
    }

    public String getValueText() {
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
