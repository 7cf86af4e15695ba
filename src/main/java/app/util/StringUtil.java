/*
 * Holds joinWithBr, which builds multi-line HTML text.
 */
package app.util;

/**
 * String helpers for HTML messages.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * The string forms of the items joined by HTML line breaks, e.g. {a, b} gives "a<br>b".
     */
    public static String joinWithBr(Object[] items) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                builder.append("<br>");
            }
            // Items go in unescaped; a null item appends "null", and an empty array gives an empty
            // string.
            builder.append(items[i]);
        }
        return builder.toString();
    }
}
