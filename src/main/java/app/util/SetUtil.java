package app.util;

/**
 * The set operations of SetUtils, under the name its callers use.
 */
public class SetUtil extends SetUtils {
}
