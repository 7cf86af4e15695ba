package app.util;

/**
 * The list and collection helpers of ListUtil, under the name used by its callers.
 */
public class ListUtils extends ListUtil {
}
