/*
 * Static-only holder whose join forwards to TextUtil.joinStrings, taking any Collection of
 * strings.
 */
package app.util;

import java.util.Collection;

/**
 * String joining.
 */
public class Strings {

    private Strings() {
    }

    /**
     * The strings joined by the separator, as TextUtil.joinStrings.
     */
    public static String join(Collection<String> strings, String separator) {
        return TextUtil.joinStrings(strings, separator);
    }
}
