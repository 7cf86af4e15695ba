package app.util;

/**
 * The list and array conversions of ListUtil, under the name its callers use.
 */
public class ArrayUtil extends ListUtil {
}
