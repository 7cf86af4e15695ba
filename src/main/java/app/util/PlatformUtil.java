package app.util;

/**
 * The platform and mouse event tests of MouseUtils, under the name its callers use.
 */
public class PlatformUtil extends MouseUtils {
}
