package app.util;

/**
 * The list conversions of ListUtil, under the name its callers use.
 */
public class Lists extends ListUtil {
}
