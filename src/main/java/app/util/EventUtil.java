package app.util;

/**
 * The mouse event tests of MouseUtils, under the name its callers use.
 */
public class EventUtil extends MouseUtils {
}
