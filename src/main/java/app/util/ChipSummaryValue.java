/*
 * Holds a metric's raw text with a target type and converts it on every read. getValue parses the
 * text again on each call, while asString returns the text unchanged.
 */
package app.util;

/**
 * A chip summary metric held as its text together with the type it stands for. getValue parses
 * the text as Integer, Float or Double when that is the type, and gives the text itself otherwise.
 * Missing text, or numeric text that does not parse, gives null.
 */
public class ChipSummaryValue {
    private final String text;
    private final Class valueType;

    public ChipSummaryValue(String text, Class valueType) {
        this.text = text;
        this.valueType = valueType;
    }

    public Object getValue() {
        if (text == null) {
            return null;
        }
        try {
            if (valueType == Integer.class) {
                // The text is trimmed before parsing, so " 42 " with Integer.class gives 42. "4.2"
                // with Integer.class throws and gives null.
                return Integer.valueOf(text.trim());
            } else if (valueType == Float.class) {
                return Float.valueOf(text.trim());
            } else if (valueType == Double.class) {
                return Double.valueOf(text.trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Any other type, including a null type, returns the text untrimmed.
        return text;
    }

    /**
     * The text as given, or the empty string when it is missing.
     */
    public String asString() {
        return text == null ? "" : text;
    }
}
